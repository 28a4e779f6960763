package it.garnotix.myapplication.transactions;

/**
 * Sync started by the user from the sync button.
 */
public class SendTransactionsFromSyncFields extends SendTransactionsTaskFields {

    /**
     * This send carries only its action and no extra data.
     */
    public SendTransactionsFromSyncFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_SYNC_BUTTON);
    }
}
