/*
 * Holds the wallet id, access packet string and timestamp for one backup request, read back
 * through package-private getters.
 */
package it.garnotix.self_db.backup_on_file;

public class BackupAccessPacketsOperationParameters extends BackupManagerOperationParameters{

    private final int walletId;

    private final String accessPacket;

    private final long timeStamp;

    public BackupAccessPacketsOperationParameters(int walletId,
                                                  String accessPacket,
                                                  long timeStamp) {
        // Fixes the operation type as BACKUP_ACCESS_PACKET, so a dispatcher switching on that type
        // can safely cast to this class.
        super(BackupManagerOperation.BACKUP_ACCESS_PACKET);
        this.walletId = walletId;
        this.accessPacket = accessPacket;
        this.timeStamp = timeStamp;
    }

    int getWalletId() {
        return walletId;
    }

    String getAccessPacket() {
        return accessPacket;
    }

    long getTimeStamp() {
        return timeStamp;
    }
}
