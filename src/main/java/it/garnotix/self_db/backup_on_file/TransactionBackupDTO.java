package it.garnotix.self_db.backup_on_file;

/**
 * One entry of the backup file's "allTransactions" array, read by Gson; the field names are the
 * JSON keys BackupManager.convertToJSON writes.
 */
class TransactionBackupDTO {

    /**
     * Gson leaves missing keys at their defaults, so an entry without walletId reads as wallet 0.
     */
    private int walletId;

    private String accessPacket;

    private long timeStamp;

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
