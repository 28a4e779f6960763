package it.garnotix.myapplication.transactions;

/**
 * Sync started by tapping a free-drinks promotion notification: it carries the notification's
 * wallet.
 */
public class TappedFreeDrinksNotificationFields extends SendTransactionsTaskFields {

    private final long tappedNotificationWalletId;

    /**
     * Only the wallet is carried. Unlike the bonus fields, there is no recharge id to look up.
     */
    public TappedFreeDrinksNotificationFields(long tappedNotificationWalletId) {
        super(SendTransactionsTaskAction.TAPPED_SOCIAL_DRINKS_NOTIFICATION);
        this.tappedNotificationWalletId = tappedNotificationWalletId;
    }

    public long getTappedNotificationWalletId() {
        return tappedNotificationWalletId;
    }
}
