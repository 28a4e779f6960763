package it.garnotix.myapplication.main_activity;

/**
 * What MainActivity does when the running scan stops.
 */
public interface StopScanListener {
    /**
     * Runs after the scan has stopped. Each implementation decides what follows.
     */
    void scannerStopped();
}
