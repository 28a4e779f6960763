/*
 * Drives BLEChannel against a simulated VendingMachine under Robolectric, with the real
 * BLEConnectionService bound through the shadow application. setUp enables the adapter, wires the
 * service binder, starts the machine advertising and takes the shared channel for a
 * RecordingListener. Each test then sets the known access packets and scans, so DeviceManager
 * holds device 7, and checks either the pairing, the preliminary check paths or a full connect,
 * write and purchase. The listener records every callback in plain fields, and it chains the
 * waiting connection onto the scan stop. tearDown resets the shared channel and the device
 * registry so the next test starts empty.
 */
package it.garnotix.ble.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devices.VendingMachine;
import it.garnotix.ble.core.access_packet.AccessPacketParser63;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.ConstantsBLE;

/** Scanning for the machine stand-in and buying at it, through BLEChannel and BLEConnectionService. */
@RunWith(RobolectricTestRunner.class)
public class BLEChannelTest {

    /**
     * 126 hex digits, so 63 bytes, the length AccessPacketParser63 reads; the tests slice it at
     * fixed offsets, so changing a part's width moves the first 20 digits and digits 24 to 29 that
     * they replace.
     */
    private static final String PACKET_63 = "0A" + "002A" + "000001" + "0007" + "45" + "000010" + "000064" + "A8"
            + "03E8" + "0000" + "0000" + "00" + "00" + "00" + "0000" + "0000" + "0000"
            + "000000000000" + "000000000000" + "0000" + "0000" + "0123456789ABCDEF0123456789ABCDEF";

    /**
     * Robolectric's application, used both to bind the service and to unbind it in tearDown.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * A fresh listener per test instance, so recorded flags never carry over between tests.
     */
    private final RecordingListener listener = new RecordingListener();
    private BLEChannel channel;
    private VendingMachine machine;

    @Before
    public void setUp() {
        // Scanning needs an enabled adapter; Robolectric's default adapter starts disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Creates the service through its lifecycle, and then makes bindService from the
        // application hand its binder back to the channel.
        BLEConnectionService service = Robolectric.setupService(BLEConnectionService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BLEConnectionService.class), service.onBind(new Intent()));
        // The device the scan finds: it advertises the firmware 10 service UUID, which the channel
        // scans for, and the name "nfcBar".
        machine = new VendingMachine("00:11:22:33:44:55", "nfcBar", ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID,
                42, 1, 5, 7, 1);
        // Without advertising, the scan returns nothing and DeviceManager has no device 7.
        machine.advertise();
        // The channel is a shared instance, so tearDown must reset it, or the next test would get
        // this one's listener.
        channel = BLEChannel.getSharedInstance(listener);
    }

    @After
    public void tearDown() {
        // Unbinds the service and drops the shared channel, so the next getSharedInstance builds a
        // new one.
        channel.unbindBLEServiceAndResetBLEChannelInstance(application);
        // DeviceManager is a singleton too; without this, device 7 and its pairing would leak into
        // the next test.
        DeviceManager.getInstance().deleteAllDevices();
    }

    @Test
    public void scanFindsTheMachineAndPairsItWithTheWalletOfItsLocationAndMerchant() {
        Map<String, AccessPacketsSet> known = new HashMap<>();
        // The key under which the channel looks up this machine, holding wallet 3 and PACKET_63 as
        // the third argument, with no later reply.
        known.put("5.42", new AccessPacketsSet(3, null, PACKET_63, null));
        channel.setKnownAccessPackets(known);
        channel.bindBLEService(application);
        // The bind callback is posted to the main looper; idling delivers it, which sets
        // listener.bound.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.bound);

        // The result is checked right after this call with no idling, so the scan reports the
        // advertiser before it returns.
        channel.createScannerIfNeededAndStartScanning(10000);

        assertEquals(1, listener.scanResults.size());
        Device device = DeviceManager.getInstance().getDevice(7);
        // The advertised name "nfcBar" gives the readable name "Bar" and marks the device as NFC,
        // as the next line checks.
        assertEquals("Bar", device.getReadableName());
        assertTrue(device.isNfcDevice());
        assertTrue(device.isPairedToAUserWallet());
        assertEquals(3, device.getPairedAccessPacketSet().getWalletId());
        assertEquals(PACKET_63, device.getPairedAccessPacket());
        // Passes because the device is paired and has no stored later reply, unlike the cases in
        // the next test.
        assertTrue(channel.performPreliminaryDeviceCheck(device));
        // The timed stop ends the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(listener.scanStopped);
    }

    @Test
    public void preliminaryCheckSendsUnpairedErrorAndOutdatedPacketsToTheirOwnPaths() {
        Map<String, AccessPacketsSet> known = new HashMap<>();
        // An empty map leaves device 7 unpaired, so the check asks for wallet activation.
        channel.setKnownAccessPackets(known);
        channel.createScannerIfNeededAndStartScanning(10000);
        Device device = DeviceManager.getInstance().getDevice(7);
        assertFalse(channel.performPreliminaryDeviceCheck(device));
        // The listener joins machine id, location code, policy mask and merchant id in hex with
        // spaces.
        assertEquals("0007 05 01 002A", listener.activationRequest);

        // Replacing the first 20 hex digits of PACKET_63 with F makes the channel report an error
        // packet; the check still returns false.
        device.setPairedAccessPacketSet(new AccessPacketsSet(3, null, "FFFFFFFFFFFFFFFFFFFF" + PACKET_63.substring(20), null));
        // Marks the device paired, which stays so for the last case, so only the stored packets
        // differ there.
        device.setIsPaired(true);
        assertFalse(channel.performPreliminaryDeviceCheck(device));
        assertTrue(listener.errorPacket);

        // A reply already stored for a later transaction makes the 63-byte packet, the one firmware 10 uses, stale.
        String laterReply = PACKET_63.substring(0, 24) + "000065" + PACKET_63.substring(30);
        device.setPairedAccessPacketSet(new AccessPacketsSet(3, null, PACKET_63, laterReply));
        assertFalse(channel.performPreliminaryDeviceCheck(device));
        assertTrue(listener.invalidPacket);
    }

    @Test
    public void connectionWritesThePairedPacketAndReportsThePurchaseAnswer() {
        Map<String, AccessPacketsSet> known = new HashMap<>();
        known.put("5.42", new AccessPacketsSet(3, null, PACKET_63, null));
        channel.setKnownAccessPackets(known);
        channel.bindBLEService(application);
        shadowOf(Looper.getMainLooper()).idle();
        channel.createScannerIfNeededAndStartScanning(10000);
        Device device = DeviceManager.getInstance().getDevice(7);

        // The scan is still running: the connection starts once it has stopped.
        channel.executeBleConnection(device);
        assertTrue(listener.scanStopped);
        // Lets the delayed connection steps run: 300 ms of posted work first, then anything posted
        // after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(device, listener.connectedDevice);
        // The channel wrote the paired packet to the machine, so the connection found it paired.
        assertEquals(PACKET_63, machine.getAcceptedPacket());

        // Buys item 3 for 120; the machine answers over the characteristic, and the channel passes
        // the sent packet and the answer to onTransactionResponseAvailable.
        machine.purchase(3, 120);

        assertEquals(PACKET_63, listener.oldPacket);
        // The builder picks the parser from the packet; the cast throws if the answer isn't the
        // 63-byte form.
        AccessPacketParser63 answer = (AccessPacketParser63) new AccessPacketParserBuilder(listener.newPacket).build();
        assertEquals(1, answer.getTransactionType());
        assertEquals(101, answer.getTransactionId());
        assertEquals(3, answer.getItemCode());
        assertEquals(120, answer.getCorrectedPrice());
        assertEquals(880, answer.getBalance());
        assertEquals(4, answer.getPacketNumber());

        // Disconnecting fires onGattDisconnected, which sets the flag checked next.
        channel.unsubscribeFromBLECharacteristicsAndDisconnect();
        assertTrue(listener.disconnected);
    }

    /** Records what BLEChannel reports; starts the waiting connection when the scan stops. */
    private static class RecordingListener implements BLEChannelListener {
        /**
         * Set once by their callbacks and never reset; each test reads them right after the call
         * that should set them.
         */
        boolean bound, scanStopped, errorPacket, invalidPacket, disconnected;
        String activationRequest, oldPacket, newPacket;
        Device connectedDevice;
        final List<ScanResult> scanResults = new ArrayList<>();
        /**
         * A no-op until waitStopScanToStartConnection replaces it, so scan stops outside a
         * connection do nothing more.
         */
        Runnable onScanStop = () -> { };

        @Override public void onScanFailed(int errorCode) { }
        @Override public void onScanResultFound(ScanResult scanResult) { scanResults.add(scanResult); }
        @Override public void onScanStopped() { scanStopped = true; onScanStop.run(); }
        @Override public void onBleServiceBind() { bound = true; }
        @Override public void onBleServiceUnbind() { }
        @Override public void indexOutOfBoundExceptionThrown() { }
        @Override public void selectedDeviceNeedsWalletActivation(String hexMachineId, String hexLocationCode, String hexPolicyMask, String hexMerchantId) {
            activationRequest = hexMachineId + " " + hexLocationCode + " " + hexPolicyMask + " " + hexMerchantId;
        }
        /**
         * Returns a fresh empty map; these tests give known packets to the channel through
         * setKnownAccessPackets.
         */
        @Override public Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds() { return new HashMap<>(); }
        @Override public void infoRequired(int machineId) { }
        /**
         * Reports the network as available so no check stops on it.
         */
        @Override public boolean safelyCheckWifiOrDataEnabled() { return true; }
        @Override public void notifyMachineNotEnabled() { }
        @Override public void invalidAccessPacketFound() { invalidPacket = true; }
        @Override public void errorPacketFound() { errorPacket = true; }
        @Override public void perCentDiscountExpired(long locationCode, long merchantId) { }
        @Override public void policyMaskActivationRequired() { }
        @Override public void onConnectionStarted() { }
        @Override public void waitStopScanToStartConnection(BLEConnectionService service, Device device) {
            onScanStop = () -> service.connect(device);
        }
        @Override public void onGattConnected(Device device) { connectedDevice = device; }
        @Override public void onTransactionResponseAvailable(String oldPacket, String packet) {
            this.oldPacket = oldPacket;
            newPacket = packet;
        }
        @Override public void onGattDisconnected() { disconnected = true; }
        @Override public void onGattConnectionError() { }
    }
}
