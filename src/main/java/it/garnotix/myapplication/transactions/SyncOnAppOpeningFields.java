package it.garnotix.myapplication.transactions;

/**
 * Sync started when the main screen opens.
 */
public class SyncOnAppOpeningFields extends SendTransactionsTaskFields {

    /**
     * This sync carries only its action and no extra data.
     */
    public SyncOnAppOpeningFields() {
        super(SendTransactionsTaskAction.SYNC_ON_APP_OPENING);
    }
}
