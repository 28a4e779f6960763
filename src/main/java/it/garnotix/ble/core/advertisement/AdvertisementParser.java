package it.garnotix.ble.core.advertisement;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

/**
 * Dati che la macchinetta annuncia nel primo blocco "manufacturer specific data" del
 * pacchetto-annuncio: merchant id (2 bytes), policy e location code (1 byte: i due bit alti sono
 * la policy, i sei bassi il location code, come nei pacchetti di accesso), machine id (2 bytes) e
 * tipo di macchina (1 byte). Un annuncio senza quel blocco dà tutti i campi a 0.
 */
public class AdvertisementParser {

    private static final int ADVERTISED_DATA_LENGTH = 6;
    private static final int POLICY_SHIFT_RIGHT = 6;
    private static final int LOCATION_CODE_MASK = 0x3f;

    /**
     * Zero-filled, so a missing or short block reads every field as 0.
     */
    private final byte[] advertisedData = new byte[ADVERTISED_DATA_LENGTH];

    public AdvertisementParser(ScanRecord scanRecord) {
        SparseArray<byte[]> manufacturerData = (scanRecord == null) ? null : scanRecord.getManufacturerSpecificData();
        // Only the block at index 0 is read. A block shorter than six bytes is ignored entirely,
        // and bytes past the sixth are ignored.
        if (manufacturerData != null && manufacturerData.size() > 0 && manufacturerData.valueAt(0).length >= ADVERTISED_DATA_LENGTH) {
            System.arraycopy(manufacturerData.valueAt(0), 0, advertisedData, 0, ADVERTISED_DATA_LENGTH);
        }
    }

    public int getMerchantId() {
        return readUnsigned(0, 2);
    }

    public int getPolicy() {
        // The byte is 0 to 255, so policy is 0 to 3. E.g. 0xC5 gives policy 3 and location code 5.
        return readUnsigned(2, 1) >> POLICY_SHIFT_RIGHT;
    }

    public int getLocationCode() {
        return readUnsigned(2, 1) & LOCATION_CODE_MASK;
    }

    public int getMachineId() {
        return readUnsigned(3, 2);
    }

    public int getMachineType() {
        return readUnsigned(5, 1);
    }

    private int readUnsigned(int offset, int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            // Big-endian. The 0xFF mask stops sign extension, e.g. {0x01, 0x2C} reads as 300.
            value = (value << 8) | (advertisedData[i] & 0xFF);
        }
        return value;
    }
}
