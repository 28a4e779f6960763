package it.garnotix.myapplication.transactions;

/**
 * Send started by the main screen, for example after a machine disconnects.
 */
public class SendTransactionsFromMainFields extends SendTransactionsTaskFields {

    /**
     * This send carries only its action and no extra data.
     */
    public SendTransactionsFromMainFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_MAIN);
    }
}
