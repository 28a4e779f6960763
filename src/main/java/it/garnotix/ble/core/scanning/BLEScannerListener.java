/*
 * Callbacks a scanner sends its owner: each result, the stop, and failures.
 */
package it.garnotix.ble.core.scanning;

import android.bluetooth.le.ScanResult;

public interface BLEScannerListener {
    void scanResultFound(ScanResult scanResult);

    void scannerStopped();

    void scanFailed(int errorCode);
}
