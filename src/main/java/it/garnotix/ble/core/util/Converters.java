package it.garnotix.ble.core.util;

public class Converters {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex characters per byte, e.g. "0AFF" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last character, e.g. "0AF" gives {0x0A}. A non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex, two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes sign extension, so (byte) 0xFF gives "FF".
            hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}
