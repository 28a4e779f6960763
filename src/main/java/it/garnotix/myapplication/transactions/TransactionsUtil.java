package it.garnotix.myapplication.transactions;

import android.content.Context;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

/**
 * Helpers shared by the screens and the service that sync transactions: the foreground-service
 * notification channel, and the recharges a sync response carries.
 */
public final class TransactionsUtil {

    private TransactionsUtil() {
    }

    /**
     * This id must stay stable between releases. Android identifies a channel by its id, so a
     * changed value creates a separate channel.
     */
    public static String getNotificationChannelId(Context context) {
        return Util.createSafeAppNameWithProductFlavor(context) + "SyncChannel";
    }

    public static String getNotificationReadableDescription(Context context) {
        return context.getString(R.string.foreground_sync_notification_description);
    }

    /**
     * Stores the recharges of a sync response. Operator recharges and refunds (types 1 and 2) are
     * already in the balance the server returned: each becomes a transaction of the list and a
     * used notification, shown in an alert when showAlerts is set. P2P credits (type 3) still have
     * to be redeemed from the notification list, so each of a locally known wallet becomes an
     * unused notification, once.
     * A tapped bonus (tappedRechargeId not 0) missing from the list was redeemed earlier.
     */
    public static void manageRechargeResponseList(Context context, DBManager dbManager, TransactionsResponseWithRechargeListDTO response, long tappedRechargeId, boolean showAlerts) {
        WalletInfo walletInfo = response.getWalletInfo();
        // The wallet may be unknown locally. Then merchantName is null and type 3 entries are
        // skipped, but types 1 and 2 are still stored from walletInfo.
        Wallet wallet = dbManager.findWalletById(walletInfo.getAccountNumber());
        String merchantName = (wallet == null) ? null : wallet.getName();
        boolean tappedRechargeFound = false;

        for (RechargeResponse rechargeResponse : response.getRechargeResponseList()) {
            // The id may be null, and then it is never compared. Comparing a Long with a long
            // unboxes it, so the test is numeric, not by reference.
            Long rechargeId = rechargeResponse.getRechargeId();
            if (rechargeId != null && rechargeId == tappedRechargeId)
                tappedRechargeFound = true;

            switch (rechargeResponse.getType()) {
                case 1:
                case 2:
                    long amount = rechargeResponse.getAmount();
                    long timestamp = getTimestamp(rechargeResponse);
                    int transactionType = (rechargeResponse.getType() == 1)
                            ? SelfBlueTransactionType.RICARICA_DA_GESTORE.getValue()
                            : SelfBlueTransactionType.RIMBORSO_DA_GESTORE.getValue();
                    // The transaction carries the balance from walletInfo and the response's V2
                    // packet, so every stored recharge repeats the same post-sync values.
                    Transazione transaction = new Transazione(-1, walletInfo.getAccountNumber(), transactionType, 0,
                            timestamp, walletInfo.getMerchantId(), 0, amount, 0L, walletInfo.getLocationCode(),
                            0, walletInfo.getBalance(), "", response.getDevicePacketV2(), 0L);
                    dbManager.insertTempTransaction(transaction);

                    // The 0, 1 pair stores the notification unread and used, as
                    // manageBonusAlreadyRedeemed does. saveUnknownNotification passes 0, 0
                    // instead.
                    FirebaseNotification notification = new FirebaseNotification("", rechargeResponse.getMessage(),
                            rechargeResponse.getType(), amount, 0, 1, merchantName, (long) walletInfo.getAccountNumber(),
                            String.valueOf(timestamp), rechargeId, (long) walletInfo.getMerchantId());
                    dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(notification);

                    // When showAlerts is true, the context must be an ActivityWithDialogs, or the
                    // cast throws ClassCastException. There is one alert per type 1 or 2 entry.
                    if (showAlerts)
                        ((ActivityWithDialogs) context).showAlertDialog(rechargeResponse.getMessage(), context.getString(android.R.string.ok), null);
                    break;
                case 3:
                    // Lookup by recharge id keeps repeated syncs from storing the same P2P credit
                    // twice. Credits of a wallet not known locally are not stored.
                    if (wallet != null && dbManager.findNotificationByRechargeId(rechargeId) == null)
                        saveUnknownNotification(context, dbManager, rechargeResponse, rechargeId, wallet);
                    break;
                default:
                    break;
            }
        }

        // This check runs only after the whole list has been seen. A tapped id matching any entry,
        // of any type, counts as found.
        if (tappedRechargeId != 0 && !tappedRechargeFound) {
            // If the tapped bonus has no local notification, nothing is changed and no alert is
            // shown.
            FirebaseNotification tappedNotification = dbManager.findNotificationByRechargeId(tappedRechargeId);
            if (tappedNotification != null)
                manageBonusAlreadyRedeemed(context, dbManager, tappedNotification, showAlerts);
        }
    }

    /**
     * The tapped bonus is not in the sync response because it was already redeemed: its
     * notification is closed as used, with the message saying so.
     */
    public static void manageBonusAlreadyRedeemed(Context context, DBManager dbManager, FirebaseNotification notification, boolean showAlert) {
        String message = context.getString(R.string.firebase_recharge_used);
        // This replaces the merchant's own message with the already-redeemed text.
        notification.setMerchantMessage(message);
        notification.setRead(0);
        notification.setUsed(1);
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(notification);

        // When showAlert is true, the context must be an ActivityWithDialogs, or the cast throws.
        if (showAlert)
            ((ActivityWithDialogs) context).showAlertDialog(message, context.getString(android.R.string.ok), null);
    }

    /**
     * Stores, unread and unused, the notification of a recharge the app has not heard of yet, so
     * that it can be redeemed from the notification list.
     */
    public static void saveUnknownNotification(Context context, DBManager dbManager, RechargeResponse rechargeResponse, Long rechargeId, Wallet wallet) {
        // The name and merchant id come from the local wallet, not from walletInfo, so the caller
        // must pass a non-null wallet.
        FirebaseNotification notification = new FirebaseNotification("", rechargeResponse.getMessage(),
                rechargeResponse.getType(), rechargeResponse.getAmount(), 0, 0, wallet.getName(), Long.valueOf(wallet.getId()),
                String.valueOf(getTimestamp(rechargeResponse)), rechargeId, wallet.getMerchantId());
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(notification);
    }

    /**
     * A missing server timestamp falls back to the device clock, as in P2PRedeemTask.
     */
    private static long getTimestamp(RechargeResponse rechargeResponse) {
        Long creationDate = rechargeResponse.getCreationDate();
        // A present creation date is unboxed as-is. Only a null one takes the device clock.
        return creationDate != null ? creationDate : System.currentTimeMillis();
    }
}
