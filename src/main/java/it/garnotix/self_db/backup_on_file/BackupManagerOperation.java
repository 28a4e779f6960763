/*
 * Operation kinds BackupManager dispatches on; the others fail until INITIALIZE completes.
 */
package it.garnotix.self_db.backup_on_file;

public enum BackupManagerOperation {
    INITIALIZE,
    BACKUP_ACCESS_PACKET,
    READ_ALL_ACCESS_PACKETS,
    DELETE_ALL_ACCESS_PACKETS
}
