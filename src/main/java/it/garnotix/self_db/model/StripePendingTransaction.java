/*
 * Carries a Stripe recharge that has been started but not yet settled: the user, wallet, payment
 * id and its status, the amount and a creation time, all fixed once built.
 */
package it.garnotix.self_db.model;

public class StripePendingTransaction {
    private final int userId;
    private final int walletId;
    private final String paymentId;
    private final String paymentStatus;
    private final int rechargeAmount;
    private final long creationDate;

    /**
     * The primary key is not kept; SQLite assigns it on insert.
     */
    public StripePendingTransaction(int id, int userId, int walletId, String paymentId, String paymentStatus,
                                    int rechargeAmount, long creationDate) {
        // The id argument is dropped, so an instance carries no key back to its stored row; only
        // its payment id and wallet identify it.
        this.userId = userId;
        this.walletId = walletId;
        this.paymentId = paymentId;
        this.paymentStatus = paymentStatus;
        this.rechargeAmount = rechargeAmount;
        this.creationDate = creationDate;
    }

    public int getUserId() {
        return userId;
    }

    public int getWalletId() {
        return walletId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public int getRechargeAmount() {
        return rechargeAmount;
    }

    public long getCreationDate() {
        return creationDate;
    }
}
