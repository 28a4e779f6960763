/*
 * Parameters for READ_ALL_ACCESS_PACKETS: the wallet whose backed-up access packets are returned;
 * only code in the backup package can read the id.
 */
package it.garnotix.self_db.backup_on_file;

public class ReadAllAccessPacketsOperationParameters extends BackupManagerOperationParameters {

    private final int walletId;

    public ReadAllAccessPacketsOperationParameters(int walletId) {
        super(BackupManagerOperation.READ_ALL_ACCESS_PACKETS);
        this.walletId = walletId;
    }

    int getWalletId() {
        return walletId;
    }
}
