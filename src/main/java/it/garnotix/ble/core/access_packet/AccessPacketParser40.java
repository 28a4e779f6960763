/*
 * Decodes the 80-character hex form of a 40-byte access packet by cutting fixed character ranges
 * and parsing each one base 16, at two characters per byte. The constructor classifies the string
 * through AccessPacketParserBuilder.getPacketType and keeps it only when the type is
 * LENGTH_40_BYTES, so every getter can rely on the length. Members that have no field in this
 * layout return a fixed 0 or false, and getCorrectedPrice falls back to the item price.
 */
package it.garnotix.ble.core.access_packet;

@SuppressWarnings("unused")
public class AccessPacketParser40 implements AccessPacketParser{

    /**
     * Byte 3 packs three fields: bit 7 is the account-enabled flag, bits 3 to 6 the packet number
     * and bits 0 to 2 the transaction type. Byte 19 holds the policy in bits 6 to 7 and the
     * location in bits 0 to 5.
     */
    private static final int PACKET_NUMBER_MASK = 0x78;
    private static final int ACCOUNT_ENABLED_SHIFT_RIGHT = 7;
    private static final int PACKET_NUMBER_SHIFT_RIGHT = 3;
    private static final int TRANSACTION_TYPE_MASK = 0x07;
    private static final int POLICY_SHIFT_RIGHT = 6;
    private static final int LOCATION_CODE_MASK = 0x3f;
    private String accessPacket;

    /**
     * An error packet, one that starts with twenty F characters, is classified
     * ERROR_PACKET_40_BYTES and is rejected here like any other wrong type; the message gives the
     * length in bytes as characters divided by two.
     */
    AccessPacketParser40(String accessPacket) throws IllegalArgumentException {
        AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(accessPacket);
        if (packetType == AccessPacketType.LENGTH_40_BYTES) {
            this.accessPacket = accessPacket;
        } else {
            throw new IllegalArgumentException("Pacchetto di tipo sbagliato: " +
                    packetType + " lungo "+ (accessPacket.length() / 2) + " bytes");
        }
    }

    @Override
    public int getAccountId() {
        // Characters 0 to 6 are three bytes, giving 0 to 16777215; a non-hex character makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(accessPacket.substring(0, 6), 16);
    }

    @Override
    public int getAccountEnabled() {
        return Integer.parseInt(accessPacket.substring(6, 8), 16) >> ACCOUNT_ENABLED_SHIFT_RIGHT;
    }

    @Override
    public int getPacketNumber() {
        // Example: byte 0xAB masked with 0x78 gives 0x28, and shifting right by 3 gives packet
        // number 5; the same byte gives account-enabled 1 and transaction type 3.
        return (Integer.parseInt(accessPacket.substring(6, 8), 16)
                & PACKET_NUMBER_MASK) >> PACKET_NUMBER_SHIFT_RIGHT;
    }

    @Override
    public int getTransactionType() {
        return Integer.parseInt(accessPacket.substring(6, 8), 16) & TRANSACTION_TYPE_MASK;
    }

    @Override
    public int getTransactionId() {
        return Integer.parseInt(accessPacket.substring(8, 14), 16);
    }

    @Override
    public int getPromotionValue() {
        return Integer.parseInt(accessPacket.substring(14, 16), 16);
    }

    @Override
    public int getDeviceId() {
        return Integer.parseInt(accessPacket.substring(16, 22), 16);
    }

    @Override
    public int getMerchantId() {
        return Integer.parseInt(accessPacket.substring(22, 26), 16);
    }

    @Override
    public int getItemCode() {
        return Integer.parseInt(accessPacket.substring(26, 30), 16);
    }

    @Override
    public int getItemPrice() {
        return Integer.parseInt(accessPacket.substring(30, 34), 16);
    }

    @Override
    public int getMachineID() {
        return Integer.parseInt(accessPacket.substring(34, 38), 16);
    }

    @Override
    public int getPolicy() {
        return Integer.parseInt(accessPacket.substring(38, 40), 16) >> POLICY_SHIFT_RIGHT;
    }

    @Override
    public int getLocationCode() {
        return Integer.parseInt(accessPacket.substring(38, 40), 16) & LOCATION_CODE_MASK;
    }

    @Override
    public String getEncryptedHashCode() {
        // Returns the last 16 bytes, characters 48 to 80, as raw hex text without parsing them.
        return accessPacket.substring(48, 80);
    }

    @Deprecated
    @Override
    public int getCorrectedPrice() {
        return getItemPrice();
    }

    @Deprecated
    @Override
    public int getPromotionCounter() {
        //Non implementato
        return 0;
    }

    @Deprecated
    @Override
    public int getPromotionItem() {
        //Non implementato
        return 0;
    }

    @Deprecated
    @Override
    public int getPromotionMachine() {
        //Non implementato
        return 0;
    }

    @Deprecated
    @Override
    public int getPromotionType() {
        //Non implementato
        return 0;
    }

    @Override
    public int getReservedByte() {
        //Non implementato
        return 0;
    }

    @Deprecated
    @Override
    public boolean hasFreeDrinksPromotion() {
        //Non implementato
        return false;
    }

    @Deprecated
    @Override
    public boolean hasFullyUsedPerCentPromotion() {
        //Non implementato
        return false;
    }

    @Deprecated
    @Override
    public boolean hasPerCentPromotion() {
        //Non implementato
        return false;
    }

    @Deprecated
    @Override
    public boolean hasUnfinishedFreeDrinksPromotion() {
        //Non implementato
        return false;
    }
}
