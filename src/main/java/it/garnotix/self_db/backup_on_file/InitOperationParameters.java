/*
 * Parameters for INITIALIZE, which BackupManager needs completed before any other operation; they
 * carry the app name and the backup file name, readable only by code in the backup package.
 */
package it.garnotix.self_db.backup_on_file;

public class InitOperationParameters extends BackupManagerOperationParameters {

    private final String safeAppName;

    private final String backupFileName;

    public InitOperationParameters(String safeAppName, String backupFileName) {
        super(BackupManagerOperation.INITIALIZE);
        this.safeAppName = safeAppName;
        this.backupFileName = backupFileName;
    }

    String getSafeAppName() {
        return safeAppName;
    }

    String getBackupFileName() {
        return backupFileName;
    }
}
