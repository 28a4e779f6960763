/*
 * Back-end stand-in (test code): writes a wallet's access packets as the wallet service would, laid
 * out exactly as ble.core.access_packet.AccessPacketParser40 and AccessPacketParser63 read them
 * (40 bytes = 80 hex characters, 63 bytes = 126), and reads the packets the app sends back.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Packets {
    /**
     * The transactions a packet allows before the next sync: every packet the back end issues
     * carries the full count (the flags' four bits); the machine takes one off per transaction.
     */
    private static final int REMAINING_TRANSACTIONS = 0x0F;

    private Packets() {}

    /** 40 bytes: account, flags, transaction, promotion, device, merchant, item, price, machine, policy/location, hash. */
    static String packet40(Store.Wallet w) {
        String body = hex(w.id, 3) + hex(flags(w), 1) + hex(w.transactionId, 3) + hex(w.promotionValue, 1)
                + hex(w.deviceId, 3) + hex(w.merchantId, 2) + hex(w.lastItemCode, 2) + hex(w.lastItemPrice, 2)
                + hex(w.machineId, 2) + hex(policyLocation(w), 1) + hex(Math.max(w.balance, 0), 4);
        return body + hash(body);
    }

    /** 63 bytes: firmware, merchant, device, machine, policy/location, account, transaction, flags, balance, item, price, promotion, dates, reserved, hash. */
    static String packet63(Store.Wallet w) {
        String date = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(new Date());
        String body = hex(1, 1) + hex(w.merchantId, 2) + hex(w.deviceId, 3) + hex(w.machineId, 2)
                + hex(policyLocation(w), 1) + hex(w.id, 3) + hex(w.transactionId, 3) + hex(flags(w), 1)
                + hex(Math.min(Math.max(w.balance, 0), 0xFFFF), 2) + hex(w.lastItemCode, 2) + hex(w.lastItemPrice, 2)
                + hex(w.promotionType, 1) + hex(w.promotionCounter, 1) + hex(w.promotionValue, 1)
                + hex(w.promotionPrice, 2) + hex(w.machineId, 2) + hex(w.promotionItem, 2)
                + date + date + hex(0, 2) + hex(0, 2);
        return body + hash(body);
    }

    /** Packet sent to a wallet that the back end no longer honours (the app then logs in again). */
    static String errorPacket(int hexLength) {
        return "F".repeat(hexLength);
    }

    /** Reads an int field of a hex packet the app sent; -1 when the packet is too short or not hex. */
    static int field(String packet, int from, int to) {
        try {
            return Integer.parseInt(packet.substring(from, to), 16);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int flags(Store.Wallet w) {
        return ((w.enabled ? 1 : 0) << 7) | (REMAINING_TRANSACTIONS << 3) | (w.lastTransactionType & 0x07);
    }

    private static int policyLocation(Store.Wallet w) {
        return ((w.policy & 0x03) << 6) | ((int) w.locationCode & 0x3F);
    }

    private static String hex(long value, int bytes) {
        String s = Long.toHexString(value & ((1L << (8 * bytes)) - 1)).toUpperCase(Locale.ROOT);
        return "0".repeat(2 * bytes - s.length()) + s;
    }

    private static String hash(String body) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("backend-stand-in:" + body).getBytes(StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) sb.append(String.format("%02X", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
