package it.garnotix.self_db;

/**
 * Marks the foreground service's context: DBManager lets only that context close the database
 * while the service runs.
 */
public interface SelfBlueForegroundService {
}
