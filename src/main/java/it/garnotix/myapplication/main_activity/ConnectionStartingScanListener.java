package it.garnotix.myapplication.main_activity;

import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;

/**
 * A connection was requested during a scan: it starts once the scan has stopped.
 */
public class ConnectionStartingScanListener implements StopScanListener {

    private final BLEConnectionService service;
    private final Device device;

    public ConnectionStartingScanListener(BLEConnectionService service, Device device) {
        this.service = service;
        this.device = device;
    }

    /**
     * Connects only now, so the connection never overlaps a running scan.
     */
    @Override
    public void scannerStopped() {
        service.connect(device);
    }
}
