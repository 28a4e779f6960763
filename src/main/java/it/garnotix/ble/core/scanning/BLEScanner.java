package it.garnotix.ble.core.scanning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_11_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_7_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_8_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_9_ADVERTISED_SERVICE_UUID;

public class BLEScanner {

    private static final String LOG_TAG = "BLEScanner";
    // This class is singleton, except in the case where it is cleared:
    private static BLEScanner instance;

    private BLEScanner(BLEScannerListener listener, BluetoothAdapter bluetoothAdapter) {
        // A weak reference, so the scanner does not keep the listener alive. Once the listener is
        // collected, results and stop/failure events are silently dropped.
        delegateWeakReference = new WeakReference<>(listener);
        mBluetoothLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        // new Handler() binds to the Looper of the creating thread, so the delayed stop runs on
        // that thread. Creating it on a thread without a Looper throws.
        mHandler = new Handler();
    }

    /**
     * Listener and adapter are used only on the first call. Later calls return the existing
     * instance and ignore their arguments until resetInstance clears it.
     */
    public static synchronized BLEScanner getInstance(BLEScannerListener listener, BluetoothAdapter bluetoothAdapter) {
        if (instance == null) {
            instance = new BLEScanner(listener, bluetoothAdapter);
        }
        return instance;
    }

    private final WeakReference<BLEScannerListener> delegateWeakReference;

    private boolean scanIsOngoing = false;
    public boolean scanIsOngoing() {
        return scanIsOngoing;
    }

    private final Handler mHandler;

    private final BluetoothLeScanner mBluetoothLEScanner;
    private final ScanCallback mScanCallback = new SelfBlueScanCallback();

    /**
     * Each call posts its own timed stop. A second call before the first ends registers the same
     * callback again; onScanFailed then only logs SCAN_FAILED_ALREADY_STARTED and leaves
     * scanIsOngoing true.
     */
    public void startScanning(final int scanPeriodMilliseconds){
        scanIsOngoing = true;

        // 1) Select the scan mode:
        // It is suggested to use SCAN_MODE_LOW_LATENCY when the scanning is in the foreground, or
        // SCAN_MODE_LOW_POWER when the scanning is in the background.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();


        // 2) Create scan filters for scanning only the SelfBlue devices:
        List<ScanFilter> scanFilters = new ArrayList<>();

        // Create a firmware 7 filter object:
        final ParcelUuid qrIsoFimi_ParcelUuid = ParcelUuid.fromString(    FIRMWARE_7_ADVERTISED_SERVICE_UUID);
        // Scan filters are alternatives: a device passes if it advertises any one of these service
        // UUIDs.
        ScanFilter.Builder qrIsoFimiScanFilterBuilder = new ScanFilter.Builder();
        qrIsoFimiScanFilterBuilder.setServiceUuid(qrIsoFimi_ParcelUuid);
        ScanFilter qrIsoFimiScanFilter = qrIsoFimiScanFilterBuilder.build();
        // Add the new filter to the List "scanFilters":
        scanFilters.add(qrIsoFimiScanFilter);

        // Create a firmware 8 filter object:
        final ParcelUuid qrIsoNew_ParcelUuid = ParcelUuid.fromString(      FIRMWARE_8_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder qrIsoNewScanFilterBuilder = new ScanFilter.Builder();
        qrIsoNewScanFilterBuilder.setServiceUuid(qrIsoNew_ParcelUuid);
        ScanFilter qrIsoNewScanFilter = qrIsoNewScanFilterBuilder.build();
        // Add the new filter to the List "scanFilters":
        scanFilters.add(qrIsoNewScanFilter);

        // Create a firmware 9 filter object:
        final ParcelUuid qr_ParcelUuid = ParcelUuid.fromString(            FIRMWARE_9_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder qrScanFilterBuilder = new ScanFilter.Builder();
        qrScanFilterBuilder.setServiceUuid(qr_ParcelUuid);
        ScanFilter qrScanFilter = qrScanFilterBuilder.build();
        // Add the new filter to the List "scanFilters":
        scanFilters.add(qrScanFilter);

        // Create a firmware 10 filter object:
        final ParcelUuid qrDiscover_ParcelUuid = ParcelUuid.fromString(    FIRMWARE_10_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder qrDiscoverScanFilterBuilder = new ScanFilter.Builder();
        qrDiscoverScanFilterBuilder.setServiceUuid(qrDiscover_ParcelUuid);
        ScanFilter qrDiscoverScanFilter = qrDiscoverScanFilterBuilder.build();
        // Add the new filter to the List "scanFilters":
        scanFilters.add(qrDiscoverScanFilter);

        // Create a firmware 10 (speak) filter object:
        final ParcelUuid qrDiscoverSpeak_ParcelUuid = ParcelUuid.fromString(FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK);
        ScanFilter.Builder qrDiscoverScanFilterBuilderSpeak = new ScanFilter.Builder();
        qrDiscoverScanFilterBuilderSpeak.setServiceUuid(qrDiscoverSpeak_ParcelUuid);
        ScanFilter qrDiscoverScanFilterSpeak = qrDiscoverScanFilterBuilderSpeak.build();
        // Add the new filter to the List "scanFilters":
        scanFilters.add(qrDiscoverScanFilterSpeak);

        // Create a firmware 11 filter object:
        final ParcelUuid qrFirmware11_ParcelUuid = ParcelUuid.fromString(FIRMWARE_11_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder qrFirmware11ScanFilterBuilder = new ScanFilter.Builder();
        qrFirmware11ScanFilterBuilder.setServiceUuid(qrFirmware11_ParcelUuid);
        ScanFilter qrFirmware11ScanFilter = qrFirmware11ScanFilterBuilder.build();
        // Add the new filter to the List "scanFilters":
        scanFilters.add(qrFirmware11ScanFilter);

        Log.d(LOG_TAG, "Settato filtro");

        // 3) The Scanner ends in STOP mode:
        // Stops scanning after a length of time:
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanning();
            }
        }, scanPeriodMilliseconds);

        // 4) START SCANNING:
        // Starts scanning:
        mBluetoothLEScanner.startScan(scanFilters, scanSettings, mScanCallback); // new filters and new scanSettings
    }

    public void stopScanning(){
        Log.d(LOG_TAG, "stopScanning");
        try {
            // Stopping when Bluetooth is off can throw IllegalStateException. It is logged, and
            // cleanup and the listener notification still happen.
            mBluetoothLEScanner.stopScan(mScanCallback);
        }
        catch (IllegalStateException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        // Removes all queued callbacks, including the timed stop, so a manual stop does not fire a
        // second scannerStopped later.
        mHandler.removeCallbacksAndMessages(null);
        scanIsOngoing = false;

        BLEScannerListener delegate = delegateWeakReference.get();
        // The listener is told on every stop, whether timed or manual.
        if (delegate != null) delegate.scannerStopped();
    }

    /**
     * Stops any ongoing scan and clears the singleton instance,
     * so that the next getInstance call creates a new one.
     */
    public void resetInstance() {
        // Unlike stopScanning, this neither clears scanIsOngoing nor notifies the listener. It
        // only stops the scan and drops the singleton.
        if (mBluetoothLEScanner != null) {
            try {
                mBluetoothLEScanner.stopScan(mScanCallback);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Errore: in resetInstance(): "+e.getMessage());
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        // This object stays usable by anyone still holding it, but getInstance will now build a
        // new one.
        instance = null;
    }

    class SelfBlueScanCallback extends ScanCallback {

        private void foundNewResult(final ScanResult scanResult) {
            BLEScannerListener delegate = delegateWeakReference.get();
            if (delegate != null) delegate.scanResultFound(scanResult);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            switch (callbackType) {
                // Only CALLBACK_TYPE_ALL_MATCHES results reach the listener; first-match and
                // match-lost callbacks are only logged.
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    foundNewResult(result);
                    break;
                default:
                    Log.i(LOG_TAG, "onScanResult, callbackType: " + callbackType);
                    break;
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> scanResultList) {
            for (final ScanResult scanResult:scanResultList) {
                foundNewResult(scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            BLEScannerListener delegate = delegateWeakReference.get();

            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    Log.i(LOG_TAG, "Scan failed already started");
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    Log.e(LOG_TAG, "Scan failed, error code: " + errorCode);

                    // Only hard failures clear the flag and notify the listener; an
                    // already-started scan keeps running.
                    scanIsOngoing = false;
                    if (delegate != null) {
                        delegate.scanFailed(errorCode);
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "onScanFailed, unexpected errorCode: " + errorCode);

                    scanIsOngoing = false;
                    if (delegate != null) {
                        delegate.scanFailed(errorCode);
                    }
                    break;
            }
        }
    }

}
