package it.garnotix.ble.core.access_packet;

/**
 * Classification of a hex-encoded access packet, see AccessPacketParserBuilder.getPacketType.
 */
public enum AccessPacketType {
    /**
     * In BLEChannel only LENGTH_40_BYTES and LENGTH_63_BYTES pass the preliminary check.
     */
    NULL,
    DEFAULT_PACKET_63_BYTES,
    ERROR_PACKET_40_BYTES,
    ERROR_PACKET_63_BYTES,
    LENGTH_40_BYTES,
    LENGTH_63_BYTES,
    EMPTY,
    WRONG_LENGTH
}
