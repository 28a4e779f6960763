package it.garnotix.self_db.backup_on_file;

/**
 * Thrown by BackupManager when an operation on the backup comes before INITIALIZE has completed.
 * Unchecked: callers may catch it or let it through.
 */
public class BackupManagerNotInitializedException extends RuntimeException {
}
