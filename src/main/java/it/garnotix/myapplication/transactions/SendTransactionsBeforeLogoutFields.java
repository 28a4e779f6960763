package it.garnotix.myapplication.transactions;

/**
 * Send that runs before the logout task.
 */
public class SendTransactionsBeforeLogoutFields extends SendTransactionsTaskFields {

    /**
     * This send carries only its action and no extra data.
     */
    public SendTransactionsBeforeLogoutFields() {
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_BEFORE_LOGOUT);
    }
}
