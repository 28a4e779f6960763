package it.garnotix.ble.core;

import android.bluetooth.le.ScanResult;

import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;

import java.util.Map;

/**
 * Callback di BLEChannel verso l'interfaccia: scansione, bind del servizio, controllo preliminare
 * del dispositivo e connessione GATT.
 */
public interface BLEChannelListener {

    // Scansione
    void onScanFailed(int errorCode);

    void onScanResultFound(ScanResult scanResult);

    void onScanStopped();

    // Servizio BLE
    void onBleServiceBind();

    void onBleServiceUnbind();

    // Dispositivi
    void indexOutOfBoundExceptionThrown();

    /**
     * All four arguments are upper-case hex: machine and merchant ids have four digits, location
     * code and policy two.
     */
    void selectedDeviceNeedsWalletActivation(String hexMachineId, String hexLocationCode, String hexPolicyMask, String hexMerchantId);

    /**
     * @return i pacchetti di accesso dei wallet, con chiave "locationCode.merchantId"
     */
    Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds();

    void infoRequired(int machineId);

    /**
     * Used only to decide whether the wallet activation prompt is shown.
     */
    boolean safelyCheckWifiOrDataEnabled();

    void notifyMachineNotEnabled();

    void invalidAccessPacketFound();

    void errorPacketFound();

    /**
     * Raw decoded values from the advertisement, not hex strings.
     */
    void perCentDiscountExpired(long locationCode, long merchantId);

    void policyMaskActivationRequired();

    // Connessione
    void onConnectionStarted();

    /**
     * Called while a scan is running; the connection is expected to start from onScanStopped.
     */
    void waitStopScanToStartConnection(BLEConnectionService service, Device device);

    void onGattConnected(Device device);

    /**
     * oldPacket may be null.
     */
    void onTransactionResponseAvailable(String oldPacket, String packet);

    void onGattDisconnected();

    void onGattConnectionError();
}
