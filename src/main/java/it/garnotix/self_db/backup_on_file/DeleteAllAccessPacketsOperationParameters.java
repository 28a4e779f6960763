/*
 * Parameters for DELETE_ALL_ACCESS_PACKETS: the wallet whose backed-up access packets are removed;
 * only code in the backup package can read the id.
 */
package it.garnotix.self_db.backup_on_file;

public class DeleteAllAccessPacketsOperationParameters extends BackupManagerOperationParameters {

    private final int walletId;

    public DeleteAllAccessPacketsOperationParameters(int walletId) {
        super(BackupManagerOperation.DELETE_ALL_ACCESS_PACKETS);
        this.walletId = walletId;
    }

    int getWalletId() {
        return walletId;
    }
}
