package it.garnotix.self_db.backup_on_file;

/**
 * What BackupManager.performOperationForWallet receives; the operation type tells it which
 * subclass to cast to.
 */
public abstract class BackupManagerOperationParameters {

    private final BackupManagerOperation operationType;

    /**
     * Package-private, so subclasses can only be declared in this package, and each one fixes its
     * own operation type.
     */
    BackupManagerOperationParameters(BackupManagerOperation operationType) {
        this.operationType = operationType;
    }

    BackupManagerOperation getOperationType() {
        return operationType;
    }
}
