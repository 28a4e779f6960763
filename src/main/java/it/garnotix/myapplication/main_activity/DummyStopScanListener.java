package it.garnotix.myapplication.main_activity;

/**
 * Nothing waits for the scan to stop.
 */
public class DummyStopScanListener implements StopScanListener {
    /**
     * Empty on purpose: a stopped scan leads to no further action.
     */
    @Override
    public void scannerStopped() {
    }
}
