package it.garnotix.myapplication.transactions;

/**
 * Send run by ForegroundSyncService while the app is in the background.
 */
public class SendTransactionsFromForegroundTaskFields extends SendTransactionsTaskFields {

    /**
     * This send carries only its action and no extra data.
     */
    public SendTransactionsFromForegroundTaskFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE);
    }
}
