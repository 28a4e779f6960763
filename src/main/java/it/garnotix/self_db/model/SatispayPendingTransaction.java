package it.garnotix.self_db.model;

/**
 * The row's own id and its wallet are dropped.
 */
public class SatispayPendingTransaction {
    private final String chargeId;
    private final long rechargeAmount;

    /**
     * Only the charge id and the amount are kept: the caller already knows the wallet it asked
     * for.
     */
    public SatispayPendingTransaction(int id, int walletId, String chargeId, long rechargeAmount) {
        this.chargeId = chargeId;
        // This amount is a long, while the Stripe pending row keeps an int.
        this.rechargeAmount = rechargeAmount;
    }

    public String getChargeId() {
        return chargeId;
    }

    public long getRechargeAmount() {
        return rechargeAmount;
    }
}
