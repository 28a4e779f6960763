package it.garnotix.myapplication.transactions;

/**
 * Send of the access packets kept in the backup file, run at login.
 */
public class SendBackupTransactionsTaskFields extends SendTransactionsTaskFields {

    /**
     * Carries only the action, with no data of its own.
     */
    public SendBackupTransactionsTaskFields() {
        super(SendTransactionsTaskAction.SEND_BACKUP_TRANSACTIONS);
    }
}
