/*
 * Send-transactions fields for the tapped-bonus trigger, carrying the wallet and recharge ids of
 * the tapped notification.
 */
package it.garnotix.myapplication.transactions;

/**
 * Sync started by tapping a bonus notification: it carries the notification's wallet and
 * recharge.
 */
public class TappedBonusNotificationFields extends SendTransactionsTaskFields {

    /**
     * Both ids are fixed at construction and only read back through the getters.
     */
    private final long tappedNotificationWalletId;
    private final long tappedNotificationRechargeId;

    public TappedBonusNotificationFields(long tappedNotificationWalletId, long tappedNotificationRechargeId) {
        super(SendTransactionsTaskAction.TAPPED_BONUS_NOTIFICATION);
        this.tappedNotificationWalletId = tappedNotificationWalletId;
        this.tappedNotificationRechargeId = tappedNotificationRechargeId;
    }

    public long getTappedNotificationWalletId() {
        return tappedNotificationWalletId;
    }

    public long getTappedNotificationRechargeId() {
        return tappedNotificationRechargeId;
    }
}
