package it.garnotix.ble.core.access_packet;

/**
 * Pacchetti di accesso di un wallet: quello da 40 bytes, quello da 63 bytes e l'ultimo pacchetto
 * ricevuto da una macchinetta (null se il wallet non ha transazioni locali).
 */
public class AccessPacketsSet {

    private final int walletId;
    private final String accessPacket40bytes;
    private final String accessPacket63bytes;
    /**
     * Null when the wallet has no local transaction; then no packet is ever outdated.
     */
    private final String lastPacket;

    public AccessPacketsSet(int walletId, String accessPacket40bytes, String accessPacket63bytes, String lastPacket) {
        this.walletId = walletId;
        this.accessPacket40bytes = accessPacket40bytes;
        this.accessPacket63bytes = accessPacket63bytes;
        this.lastPacket = lastPacket;
    }

    public int getWalletId() {
        return walletId;
    }
    public String getAccessPacket40bytes() {
        return accessPacket40bytes;
    }
    public String getAccessPacket63bytes() {
        return accessPacket63bytes;
    }

    public boolean accessPacket40bytesIsOutdated() {
        return isOutdated(accessPacket40bytes);
    }
    public boolean accessPacket63bytesIsOutdated() {
        return isOutdated(accessPacket63bytes);
    }

    /**
     * Un pacchetto è scaduto quando una macchinetta ha già risposto con una transazione successiva
     * alla sua: la macchinetta lo rifiuterebbe finché il server non ne fornisce uno nuovo.
     */
    private boolean isOutdated(String accessPacket) {
        if (lastPacket == null) {
            return false;
        }
        AccessPacketParser lastPacketParser = new AccessPacketParserBuilder(lastPacket).build();
        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(accessPacket).build();
        // An unreadable packet is not treated as outdated.
        if (lastPacketParser == null || accessPacketParser == null) {
            return false;
        }
        // Strictly greater, so a last transaction id of 12 leaves packet 12 current, while 13
        // makes it outdated.
        return lastPacketParser.getTransactionId() > accessPacketParser.getTransactionId();
    }
}
