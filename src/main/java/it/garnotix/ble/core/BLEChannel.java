/*
 * Connects the UI listener to Bluetooth LE through one shared instance. That instance holds the
 * adapter, creates the scanner on first use and binds BLEConnectionService, registering itself on
 * the service's binder as observer. Each new scan result becomes a Device in DeviceManager's list
 * and is paired with the wallet access packets whose "locationCode.merchantId" key matches its
 * advertisement. performPreliminaryDeviceCheck uses the flags that pairing sets, and
 * executeBleConnection then connects at once or waits for the scan to stop. Scanner and service
 * events are forwarded to a weakly held listener, and are dropped if it has been collected; the
 * bind must succeed before the connection calls can reach the service.
 */
package it.garnotix.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.connection.BLEConnectionServiceListener;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.scanning.BLEScanner;
import it.garnotix.ble.core.scanning.BLEScannerListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Punto di accesso dell'interfaccia al BLE: possiede lo scanner, fa il bind di
 * BLEConnectionService, abbina i dispositivi trovati ai pacchetti di accesso noti e inoltra al
 * listener gli eventi di scanner e servizio.
 */
public class BLEChannel implements BLEScannerListener, BLEConnectionServiceListener {

    private static final String LOG_TAG = "BLEChannel";
    /**
     * The single instance returned by getSharedInstance.
     * unbindBLEServiceAndResetBLEChannelInstance clears it, so the next call looks up the adapter
     * again and builds a new channel.
     */
    private static BLEChannel sharedInstance;

    /**
     * Held weakly so the channel does not keep the listener alive. Every use reads it with get()
     * and skips the callback when it returns null.
     */
    private WeakReference<BLEChannelListener> listenerWeakReference;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Null until the first createScannerIfNeededAndStartScanning. executeBleConnection treats null
     * as no scan running.
     */
    private BLEScanner bleScanner;
    /**
     * Set only while the service is connected. The methods that talk to it log an error and return
     * when it is null.
     */
    private BLEConnectionService bleConnectionService;
    /**
     * True from a successful bindService until an unbind or a disconnection; bindBLEService checks
     * it to avoid binding twice.
     */
    private boolean serviceBound = false;
    // Chiave: "locationCode.merchantId"
    private Map<String, AccessPacketsSet> knownAccessPackets;

    /**
     * bindService and unbindService must receive this same ServiceConnection object, which is why
     * it is a single field.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BLEConnectionService.SelfBlueBLEServiceBinder binder = (BLEConnectionService.SelfBlueBLEServiceBinder) service;
            bleConnectionService = binder.getService();
            binder.setServiceObserver(BLEChannel.this);
            BLEChannelListener listener = listenerWeakReference.get();
            if (listener != null) listener.onBleServiceBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleConnectionService = null;
            serviceBound = false;
            BLEChannelListener listener = listenerWeakReference.get();
            if (listener != null) listener.onBleServiceUnbind();
        }
    };

    private BLEChannel(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Throws IllegalStateException when the device has no Bluetooth adapter. Each call makes the
     * given listener the one that receives the events.
     */
    public static synchronized BLEChannel getSharedInstance(BLEChannelListener listener) {
        if (sharedInstance == null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                throw new IllegalStateException("Bluetooth adapter non disponibile");
            }
            sharedInstance = new BLEChannel(bluetoothAdapter);
        }
        sharedInstance.listenerWeakReference = new WeakReference<>(listener);
        return sharedInstance;
    }

    public boolean bLEAdapterIsEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * A second call while the service is bound does nothing; onBleServiceBind follows the first.
     */
    public void bindBLEService(Context context) {
        if (serviceBound) return;
        Intent intent = new Intent(context, BLEConnectionService.class);
        // The application context is used so the binding is not tied to the caller's lifetime, and
        // unbinding goes through the same context. bindService returns false when the service
        // cannot be bound.
        serviceBound = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!serviceBound) {
            throw new IllegalStateException("bind di BLEConnectionService fallito");
        }
    }

    public void unbindBLEServiceAndResetBLEChannelInstance(Context context) {
        if (serviceBound) {
            context.getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
        // The service is cleared here as well, because onServiceDisconnected is not called on an
        // explicit unbind.
        bleConnectionService = null;
        if (bleScanner != null) {
            bleScanner.resetInstance();
        }
        // Callers holding this object keep its adapter but no longer have a service. They need
        // getSharedInstance for a new channel.
        sharedInstance = null;
    }

    /** Devices already listed are paired again, with these packets. */
    public void setKnownAccessPackets(Map<String, AccessPacketsSet> knownAccessPackets) {
        this.knownAccessPackets = knownAccessPackets;
        // This pass also recomputes each listed device's enabled and authorized flags from the new
        // packets. Devices are visited in the list's order.
        for (Device device : DeviceManager.getInstance().getAllDevices()) {
            pairWithKnownAccessPackets(device);
        }
    }

    public void createScannerIfNeededAndStartScanning(int scanPeriodMilliseconds) {
        if (bleScanner == null) {
            // The scanner receives this channel as its BLEScannerListener, so its events come back
            // to scanResultFound, scannerStopped and scanFailed.
            bleScanner = BLEScanner.getInstance(this, bluetoothAdapter);
        }
        bleScanner.startScanning(scanPeriodMilliseconds);
    }

    /**
     * Checks, in this order, pairing, the access packet, its freshness, the machine and policy
     * flags and an exhausted percent promotion. On the first failure the listener is told why and
     * false is returned.
     */
    public boolean performPreliminaryDeviceCheck(Device device) {
        BLEChannelListener listener = listenerWeakReference.get();
        // With no listener there is no one to report a failure to, so the check fails silently.
        if (listener == null) return false;
        AdvertisementParser advertisementParser = device.getAdvertisementParser();

        if (!device.isPairedToAUserWallet()) {
            if (listener.safelyCheckWifiOrDataEnabled()) {
                // The ids are sent as zero-padded upper-case hex. For example, machine 26,
                // location 5, policy 2 and merchant 300 give "001A", "05", "02" and "012C". The
                // listener hears about this only when network access is available, but the check
                // fails either way.
                listener.selectedDeviceNeedsWalletActivation(
                        String.format("%04X", advertisementParser.getMachineId()),
                        String.format("%02X", advertisementParser.getLocationCode()),
                        String.format("%02X", advertisementParser.getPolicy()),
                        String.format("%04X", advertisementParser.getMerchantId()));
            }
            return false;
        }

        // Only the two plain lengths pass. Error packets get their own callback, and anything else
        // (null, empty, wrong length or the default 63-byte packet) is reported as invalid.
        switch (AccessPacketParserBuilder.getPacketType(device.getPairedAccessPacket())) {
            case LENGTH_40_BYTES:
            case LENGTH_63_BYTES:
                break;
            case ERROR_PACKET_40_BYTES:
            case ERROR_PACKET_63_BYTES:
                listener.errorPacketFound();
                return false;
            default:
                listener.invalidAccessPacketFound();
                return false;
        }

        // An outdated packet set is reported with the same invalidAccessPacketFound callback as a
        // malformed packet.
        if (device.accessPacketSetNeedsToBeUpdated()) {
            listener.invalidAccessPacketFound();
            return false;
        }
        // The enabled and authorized flags were written by pairWithKnownAccessPackets, from the
        // packet's account flag and policy.
        if (!device.isEnabled()) {
            listener.notifyMachineNotEnabled();
            return false;
        }
        if (!device.isAuthorized()) {
            listener.policyMaskActivationRequired();
            return false;
        }
        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(device.getPairedAccessPacket()).build();
        if (accessPacketParser.hasFullyUsedPerCentPromotion()) {
            // The location code and merchant id sent here come from the advertisement, not from
            // the packet.
            listener.perCentDiscountExpired(advertisementParser.getLocationCode(), advertisementParser.getMerchantId());
            return false;
        }
        return true;
    }

    /**
     * While a scan runs, the connection waits for it to stop: the listener starts it from its
     * stop-scan callback.
     */
    public void executeBleConnection(Device device) {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener == null) return;
        // Without a bound service the listener gets the same callback as a GATT connection
        // failure.
        if (bleConnectionService == null) {
            Log.e(LOG_TAG, "Errore: bleConnectionService == null in executeBleConnection()");
            listener.onGattConnectionError();
            return;
        }
        if (bleScanner != null && bleScanner.scanIsOngoing()) {
            // The listener is told to wait before stopScanning is called, so it already holds the
            // service and device when onScanStopped arrives.
            listener.waitStopScanToStartConnection(bleConnectionService, device);
            bleScanner.stopScanning();
        } else {
            // onConnectionStarted is sent before connect, so the listener sees it ahead of any
            // GATT callback.
            listener.onConnectionStarted();
            bleConnectionService.connect(device);
        }
    }

    public void writeSelectionPacket(String selectionPacket) {
        // When no service is bound, this method and the disconnect below only log; the listener is
        // not told.
        if (bleConnectionService == null) {
            Log.e(LOG_TAG, "Errore: bleConnectionService == null in writeSelectionPacket()");
            return;
        }
        bleConnectionService.writeSelectionOnConnectedDevice(selectionPacket);
    }

    public void unsubscribeFromBLECharacteristicsAndDisconnect() {
        if (bleConnectionService == null) {
            Log.e(LOG_TAG, "Errore: bleConnectionService == null in unsubscribeFromBLECharacteristicsAndDisconnect()");
            return;
        }
        bleConnectionService.unsubscribeFromBLECharacteristicsAndDisconnect();
    }

    //region BLEScannerListener

    /**
     * A device already in the list is ignored: it is paired again when the known packets change. A
     * new one is paired with the access packets of the wallet with its location code and merchant
     * id, if any.
     */
    @Override
    public void scanResultFound(ScanResult scanResult) {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener == null) return;
        ScanRecord scanRecord = scanResult.getScanRecord();
        // Results without advertised service UUIDs are dropped. Only the first UUID is stored on
        // the Device.
        if (scanRecord == null || scanRecord.getServiceUuids() == null || scanRecord.getServiceUuids().isEmpty()) {
            Log.e(LOG_TAG, "Errore: scan result senza servizi annunciati");
            return;
        }
        String advertisedServiceUUID = scanRecord.getServiceUuids().get(0).toString();
        AdvertisementParser advertisementParser = new AdvertisementParser(scanRecord);
        Device device = DeviceManager.getInstance().addDevice(scanResult.getDevice(), advertisedServiceUUID, advertisementParser);
        // A null here means the MAC address is already listed, so onScanResultFound fires once per
        // address.
        if (device == null) return;

        // If setKnownAccessPackets has not been called, the map is fetched from the listener on
        // the first new device, because pairing needs a non-null map.
        if (knownAccessPackets == null) {
            knownAccessPackets = listener.getKnownLocationCodesAndMerchantIds();
        }
        pairWithKnownAccessPackets(device);
        listener.onScanResultFound(scanResult);
    }

    private void pairWithKnownAccessPackets(Device device) {
        AdvertisementParser advertisementParser = device.getAdvertisementParser();
        // The key joins the decimal location code and merchant id with a dot, so location 5 and
        // merchant 300 give "5.300".
        AccessPacketsSet accessPacketsSet = knownAccessPackets.get(advertisementParser.getLocationCode() + "." + advertisementParser.getMerchantId());
        // The device is set enabled before the lookup, so an unpaired device is never left
        // disabled by an earlier pairing.
        device.setEnabled(true);
        if (accessPacketsSet != null) {
            device.setPairedAccessPacketSet(accessPacketsSet);
            device.setIsPaired(true);
            AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(device.getPairedAccessPacket()).build();
            // Un pacchetto illeggibile lascia i flag a true: il controllo preliminare lo segnala.
            if (accessPacketParser != null) {
                // The device is enabled when the packet's account flag is 1. It is authorized when
                // the packet's policy equals the two-bit policy the machine advertises.
                device.setEnabled(accessPacketParser.getAccountEnabled() == 1);
                device.setAuthorized(accessPacketParser.getPolicy() == advertisementParser.getPolicy());
            }
        } else {
            // With isPaired false, the preliminary check stops at its first step.
            device.setIsPaired(false);
        }
    }

    /**
     * The callbacks below only forward to the listener under "on"-prefixed names, and drop the
     * event when the listener has been collected.
     */
    @Override
    public void scannerStopped() {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener != null) listener.onScanStopped();
    }

    @Override
    public void scanFailed(int errorCode) {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener != null) listener.onScanFailed(errorCode);
    }
    //endregion

    //region BLEConnectionServiceListener
    @Override
    public void gattConnected(Device device) {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener != null) listener.onGattConnected(device);
    }

    @Override
    public void gattDisconnected() {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener != null) listener.onGattDisconnected();
    }

    @Override
    public void gattConnectionError() {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener != null) listener.onGattConnectionError();
    }

    /**
     * pairedAccessPacket may be null and is passed through as the listener's old packet.
     */
    @Override
    public void responsePacketAvailable(String pairedAccessPacket, String responsePacket) {
        BLEChannelListener listener = listenerWeakReference.get();
        if (listener != null) listener.onTransactionResponseAvailable(pairedAccessPacket, responsePacket);
    }
    //endregion
}
