package it.garnotix.self_db.backup_on_file;

import java.util.List;

/**
 * The decrypted backup file, read by Gson; the field names are the JSON keys
 * BackupManager.convertToJSON writes.
 */
class BackupFileDTO {

    /**
     * Gson leaves this null when the file has no allTransactions key.
     */
    private List<TransactionBackupDTO> allTransactions;

    List<TransactionBackupDTO> getAllTransactions() {
        return allTransactions;
    }
}
