/*
 * Shared BLE constants: the advertised service UUIDs drive both the scan filters and the
 * access-packet size, and the name prefixes drive how device names are shown.
 */
package it.garnotix.ble.core.util;

public class ConstantsBLE {

    public static final long MERCHANT_ID_AQVAGOLD = 0x00AD; // 0x000000AD = 173 in decimale.

    public static final long DEC_DISABLED = 0x10000000; // 0x10000000 = 268435456 in decimale.

    public static final String APP_NAME = "app_name";
    public static final String UNCONFIGURED_SELFBLUE_DEVICE_NAME = "SELFBLUE 2.0";

    // These are the UUIDs of the different BLE services that could be advertised by the Selfblue Machines:
    public static final String FIRMWARE_7_ADVERTISED_SERVICE_UUID = "15cee831-f3b1-4713-af20-d6dbdd4c37aa";
    /**
     * BLEScanner builds one scan filter per firmware UUID, so a device advertising none of the six
     * is never reported; Device falls back to the 40-byte packet for any UUID its switches do not
     * list.
     */
    public static final String FIRMWARE_8_ADVERTISED_SERVICE_UUID = "65a7daed-c24e-4e5f-b9a1-55ad1092a0ea";
    public static final String FIRMWARE_9_ADVERTISED_SERVICE_UUID = "c986c85b-ea8e-4dcc-9681-063e53173a64";
    /**
     * Firmware 10, its speak variant and 11 select the 63-byte access packet in Device, but only
     * the two firmware 10 UUIDs count as extended-packet firmware.
     */
    public static final String FIRMWARE_10_ADVERTISED_SERVICE_UUID = "61638842-bb05-4a55-9d72-c5b88ae8d29c";
    public static final String FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK = "46b33cf9-bcd9-4b0a-b6b0-8656b00a2072";
    public static final String FIRMWARE_11_ADVERTISED_SERVICE_UUID = "7d1b149f-78a0-4bf2-9b4e-5d59813b6038";

    // Same value as FIRMWARE_7_ADVERTISED_SERVICE_UUID
    public static final String USER_SERVICE_UUID = "15cee831-f3b1-4713-af20-d6dbdd4c37aa";

    public static final String CHARACTERISTIC_CREDIT_INDICATE_UUID = "ff627610-3e4b-4187-80c6-552cb3232350";
    public static final String CHARACTERISTIC_SELECTION_INDICATE_UUID = "467cc72b-e592-40f6-813d-374a42540d51";
    public static final String CHARACTERISTIC_ERROR_INDICATE_UUID = "256c62bc-dedd-4c5c-b32c-cd9ba6c8c51b";
    public static final String CHARACTERISTIC_CREDIT_UUID = "9d8f30d6-3a7e-4129-8847-ad22118ad16c";

    public static final int DEFAULT_SCAN_PERIOD_MILLISECONDS = 10000;

    public static final int MAX_CONNECTION_ATTEMPTS = 3; // numero massimo di tentativi di connessione ad un device

    public static final int DEFAULT_SCALE_FACTOR = 1;

    /**
     * Both prefixes are three characters, matching substring(3) in Device.getReadableName; for
     * example "nfcBar" reads as "Bar". Matching is a case-sensitive startsWith.
     */
    public static final String NFC_FRIENDLY_NAME_PREFIX = "nfc";
    public static final String TRITECH_FRIENDLY_NAME_PREFIX = "th9";

    public static final String DEFAULT_EXTENDED_PACKET = "Default packet 63 bytes";
}
