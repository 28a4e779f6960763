package it.garnotix.myapplication.transactions;

/**
 * Why a send-transactions queue was started. SendTransactionsManager picks the wallets to send by
 * it, and the responder picks what to do with the answers.
 */
public enum SendTransactionsTaskAction {
    /**
     * Each fields subclass passes exactly one of these constants to its super constructor.
     */
    SYNC_ON_APP_OPENING,
    SEND_TRANSACTIONS_FROM_SYNC_BUTTON,
    SEND_TRANSACTIONS_FROM_MAIN,
    SEND_TRANSACTIONS_BEFORE_LOGOUT,
    SEND_BACKUP_TRANSACTIONS,
    SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE,
    INVALID_PACKET_FOUND,
    PERCENT_PROMOTION_DEACTIVATION,
    PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION,
    /**
     * The two tapped values come with fields that carry the notification's ids.
     */
    TAPPED_BONUS_NOTIFICATION,
    TAPPED_SOCIAL_DRINKS_NOTIFICATION
}
