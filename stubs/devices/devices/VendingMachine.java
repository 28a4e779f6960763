/*
 * Stand-in for a vending machine's Bluetooth LE peripheral, run through Robolectric's Bluetooth
 * shadows. It advertises one of ConstantsBLE's service UUIDs with its merchant id, policy and
 * location code, machine id and machine type in the manufacturer data that AdvertisementParser
 * reads; it serves the user service with the credit, selection and indicate characteristics; it
 * accepts the access packet written on the credit characteristic only if it is of the layout of its
 * firmware (63 bytes for firmware 10 and 11, 40 bytes otherwise) and names its merchant and location;
 * and on a purchase, cash insertion, refund or recycle it answers on the credit indicate
 * characteristic with the next access packet, computed from the last one as the machine does.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

import it.garnotix.ble.core.util.ConstantsBLE;

public class VendingMachine {

    public static final int PURCHASE = 0x01;
    public static final int CASH = 0x02;
    public static final int REFUND = 0x03;
    public static final int RECYCLE = 0x06;

    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int COMPANY_ID = 0xFFFF;

    private final BluetoothDevice bluetoothDevice;
    private final String advertisedServiceUuid;
    private final int merchantId;
    private final int policyAndLocation;
    private final int machineId;
    private final int machineType;
    private final String name;
    private final BluetoothGattService userService;
    private final BluetoothGattCharacteristic creditIndicate;
    private BluetoothGatt gatt;
    /** Hex access packet the machine currently holds for the connected user, or null. */
    private String currentPacket;

    public VendingMachine(String address, String name, String advertisedServiceUuid, int merchantId,
                          int policy, int locationCode, int machineId, int machineType) {
        this.name = name;
        this.advertisedServiceUuid = advertisedServiceUuid;
        this.merchantId = merchantId;
        this.policyAndLocation = (policy << 6) | locationCode;
        this.machineId = machineId;
        this.machineType = machineType;
        bluetoothDevice = ShadowBluetoothDevice.newInstance(address);
        shadowOf(bluetoothDevice).setName(name);

        userService = new BluetoothGattService(UUID.fromString(ConstantsBLE.USER_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        userService.addCharacteristic(new CreditWriteCharacteristic());
        userService.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(ConstantsBLE.CHARACTERISTIC_SELECTION_INDICATE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        creditIndicate = indicateCharacteristic(ConstantsBLE.CHARACTERISTIC_CREDIT_INDICATE_UUID);
        userService.addCharacteristic(creditIndicate);
        userService.addCharacteristic(indicateCharacteristic(ConstantsBLE.CHARACTERISTIC_ERROR_INDICATE_UUID));

        // Each GATT client the app opens finds the user service; the link comes up a moment
        // later, as a real peripheral's does.
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(userService);
            for (BluetoothGattCharacteristic characteristic : userService.getCharacteristics()) {
                shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            }
            new Handler(Looper.getMainLooper()).post(
                    () -> shadowOf(newGatt).notifyConnection(bluetoothDevice.getAddress()));
        });
    }

    /** Makes the machine visible to the next scan started on the default adapter. */
    public void advertise() {
        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes());
        // The RSSI is fixed at -60 here, whereas a real peripheral's signal varies from scan to
        // scan.
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord, -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(scanResult);
    }

    public String getAcceptedPacket() {
        return currentPacket;
    }

    /** Without enough credit on a 63-byte packet the machine does not vend and sends nothing. */
    public void purchase(int itemCode, int price) {
        if (currentPacket != null && currentPacket.length() == 126
                && Integer.parseInt(currentPacket.substring(32, 36), 16) < price) {
            return;
        }
        answer(PURCHASE, itemCode, price);
    }

    public void insertCash(int amount) {
        answer(CASH, 0, amount);
    }

    public void refund(int amount) {
        answer(REFUND, 0, amount);
    }

    public void recycle(int credit) {
        answer(RECYCLE, 0, credit);
    }

    private void answer(int transactionType, int itemCode, int price) {
        if (currentPacket == null) {
            throw new IllegalStateException("no access packet accepted by the machine");
        }
        currentPacket = nextPacket(currentPacket, transactionType, itemCode, price);
        byte[] value = hexToBytes(currentPacket);
        creditIndicate.setValue(value);
        // The indication goes out whether or not the app enabled indications through the CCCD. A
        // real peripheral indicates only after that descriptor write.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, creditIndicate, value);
    }

    /**
     * Next packet from the given one: transaction id + 1, one remaining transaction less, the new
     * transaction type, item and price, and on 63 bytes the balance (and the recycle counter).
     */
    static String nextPacket(String packet, int transactionType, int itemCode, int price) {
        StringBuilder next = new StringBuilder(packet);
        boolean extended = packet.length() == 126;
        int flagsAt = extended ? 30 : 6;
        int flags = Integer.parseInt(packet.substring(flagsAt, flagsAt + 2), 16);
        int packetNumber = Math.max(((flags & 0x78) >> 3) - 1, 0);
        put(next, flagsAt, 2, (flags & 0x80) | (packetNumber << 3) | transactionType);
        int transactionIdAt = extended ? 24 : 8;
        put(next, transactionIdAt, 6, Integer.parseInt(packet.substring(transactionIdAt, transactionIdAt + 6), 16) + 1);
        put(next, extended ? 36 : 26, 4, itemCode);
        put(next, extended ? 40 : 30, 4, price);
        if (extended) {
            int balance = Integer.parseInt(packet.substring(32, 36), 16);
            put(next, 32, 4, transactionType == PURCHASE ? balance - price : balance + price);
            // The price actually charged: no promotion applies here.
            put(next, 50, 4, price);
            if (transactionType == RECYCLE) {
                put(next, 90, 4, Integer.parseInt(packet.substring(90, 94), 16) + 1);
            }
        }
        return next.toString();
    }

    private static void put(StringBuilder packet, int at, int length, int value) {
        packet.replace(at, at + length, String.format("%0" + length + "X", value));
    }

    private boolean firmwareUsesExtendedPacket() {
        return advertisedServiceUuid.equals(ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID)
                || advertisedServiceUuid.equals(ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK)
                || advertisedServiceUuid.equals(ConstantsBLE.FIRMWARE_11_ADVERTISED_SERVICE_UUID);
    }

    /** Merchant id and location code as the packet of the machine's layout carries them. */
    private boolean namesThisMachine(String packet) {
        if (firmwareUsesExtendedPacket()) {
            return packet.length() == 126
                    && Integer.parseInt(packet.substring(2, 6), 16) == merchantId
                    && (Integer.parseInt(packet.substring(16, 18), 16) & 0x3F) == (policyAndLocation & 0x3F);
        }
        return packet.length() == 80
                && Integer.parseInt(packet.substring(22, 26), 16) == merchantId
                && (Integer.parseInt(packet.substring(38, 40), 16) & 0x3F) == (policyAndLocation & 0x3F);
    }

    private byte[] scanRecordBytes() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        UUID uuid = UUID.fromString(advertisedServiceUuid);
        ByteBuffer uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuidBytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        record.write(17);
        record.write(0x07);
        record.write(uuidBytes.array(), 0, 16);
        byte[] data = {(byte) COMPANY_ID, (byte) (COMPANY_ID >> 8), (byte) (merchantId >> 8), (byte) merchantId,
                (byte) policyAndLocation, (byte) (machineId >> 8), (byte) machineId, (byte) machineType};
        record.write(data.length + 1);
        record.write(0xFF);
        record.write(data, 0, data.length);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    private static BluetoothGattCharacteristic indicateCharacteristic(String uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * The credit characteristic: the value the app writes is the access packet it offers. The
     * machine keeps it if it is for this machine, and otherwise drops the link.
     */
    private class CreditWriteCharacteristic extends BluetoothGattCharacteristic {
        CreditWriteCharacteristic() {
            super(UUID.fromString(ConstantsBLE.CHARACTERISTIC_CREDIT_UUID),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            String packet = bytesToHex(value);
            if (namesThisMachine(packet)) {
                currentPacket = packet;
            } else {
                currentPacket = null;
                BluetoothGatt connectedGatt = gatt;
                new Handler(Looper.getMainLooper()).post(
                        () -> shadowOf(connectedGatt).notifyDisconnection(bluetoothDevice.getAddress()));
            }
            return super.setValue(value);
        }
    }
}
