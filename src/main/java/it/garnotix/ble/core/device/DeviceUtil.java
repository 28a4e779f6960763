package it.garnotix.ble.core.device;

import static it.garnotix.ble.core.util.ConstantsBLE.NFC_FRIENDLY_NAME_PREFIX;
import static it.garnotix.ble.core.util.ConstantsBLE.TRITECH_FRIENDLY_NAME_PREFIX;

public class DeviceUtil {

    /**
     * @return True se il friendly name della macchinetta inizia con il prefisso "nfc", false se è null.
     */
    static boolean hasNfcPrefix(String friendlyName) {
        // startsWith is case-sensitive, so "NFC..." does not match.
        if (friendlyName != null) {
            return friendlyName.startsWith(NFC_FRIENDLY_NAME_PREFIX);
        } else {
            return false;
        }
    }
    /**
     * @return True se il friendly name della macchinetta inizia con il prefisso "th9", false se è null.
     */
    public static boolean hasTritechPrefix(String friendlyName) {
        // Case-sensitive like hasNfcPrefix; null returns false instead of throwing.
        if (friendlyName != null) {
            return friendlyName.startsWith(TRITECH_FRIENDLY_NAME_PREFIX);
        } else {
            return false;
        }
    }
}
