/*
 * Chooses the parser for an access packet from the length of its hex string. getPacketType sorts
 * the string into an AccessPacketType, and build creates AccessPacketParser40 or
 * AccessPacketParser63 for the two valid types, logging and returning null for every other type.
 * Both parser constructors call getPacketType again, so it remains the single rule for which
 * strings each layout accepts.
 */
package it.garnotix.ble.core.access_packet;

import android.util.Log;

public class AccessPacketParserBuilder {
    private static final String ERROR_PACKET_PREFIX = "FFFFFFFFFFFFFFFFFFFF";
    /**
     * Lengths are counted in hex characters, two per byte: 80 for 40 bytes and 126 for 63 bytes.
     */
    private static final int ACCESS_PACKET_LENGTH_40_BYTES = 80;
    private static final int ACCESS_PACKET_LENGTH_63_BYTES = 126;
    private static final String LOG_TAG = "AccessPackParsBuilder";
    private final String accessPacket;


    public AccessPacketParserBuilder(String accessPacket){
        this.accessPacket = accessPacket;
    }
    public AccessPacketParser build(){
        AccessPacketParser parserToReturn;
        switch (getPacketType(accessPacket)){
            case LENGTH_40_BYTES:
                parserToReturn = new AccessPacketParser40(accessPacket);
                break;
            case LENGTH_63_BYTES:
                parserToReturn = new AccessPacketParser63(accessPacket);
                break;
            // Callers must handle null from build: null input ends here, while the empty,
            // wrong-length, error and default-packet types end in the default branch.
            case NULL:
                Log.e(LOG_TAG, "Errore: pacchetto di tipo "+ getPacketType(this.accessPacket));
                parserToReturn = null;
                break;
            default:
                Log.e(LOG_TAG, "Errore: pacchetto di tipo "+ getPacketType(this.accessPacket)
                        +" lungo "+ accessPacket.length() +" bytes");
                parserToReturn = null;
                break;
        }
        return parserToReturn;
    }
    public static AccessPacketType getPacketType(String accessPacket){
        AccessPacketType typeToReturn;
        if(accessPacket == null) {
            typeToReturn = AccessPacketType.NULL;
        } else if(accessPacket.equals("Default packet 63 bytes")) {
            typeToReturn = AccessPacketType.DEFAULT_PACKET_63_BYTES;
        } else
            switch (accessPacket.length()) {
                case ACCESS_PACKET_LENGTH_40_BYTES:
                    // A string of valid length that begins with twenty F characters is an error
                    // packet, not a parsable one.
                    if (accessPacket.startsWith(ERROR_PACKET_PREFIX)) {
                        typeToReturn = AccessPacketType.ERROR_PACKET_40_BYTES;
                    } else {
                        typeToReturn = AccessPacketType.LENGTH_40_BYTES;
                    }
                    break;
                case ACCESS_PACKET_LENGTH_63_BYTES:
                    if (accessPacket.startsWith(ERROR_PACKET_PREFIX)) {
                        typeToReturn = AccessPacketType.ERROR_PACKET_63_BYTES;
                    } else {
                        typeToReturn = AccessPacketType.LENGTH_63_BYTES;
                    }
                    break;
                case 0:
                    typeToReturn = AccessPacketType.EMPTY;
                    break;
                default:
                    typeToReturn = AccessPacketType.WRONG_LENGTH;
                    break;
            }
            return typeToReturn;
    }
}
