package it.garnotix.myapplication.notifications.p2pbonus;

import it.garnotix.myapplication.dto.P2PDTO;

/**
 * A screen that redeems received P2P credit and is told the outcome by P2PRedeemTask.
 */
public interface P2PBonusRedeemer {
    /**
     * WalletChoiceFragment calls this with the wallet id picked from its list and the recharge id
     * from its arguments.
     */
    void redeemP2PBonusFor(String walletId, String firebaseRechargeId);
    void P2PRedeemTaskFailedWithException(Exception e);
    void P2PRedeemTaskFailedWithHttpStatusCode(int statusCode);
    void P2PRedeemTaskFailedWithError(P2PDTO result);
    /**
     * @param message the text of the stored notification, or null when nothing was stored
     */
    void P2PRedeemTaskCompletedWithResult(String message);
}
