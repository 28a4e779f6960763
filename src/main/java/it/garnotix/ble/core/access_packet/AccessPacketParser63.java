/*
 * Decodes the 126-character hex form of a 63-byte access packet. Besides the fields it shares with
 * the 40-byte form, this layout carries balance, promotion and timestamp fields, in a different
 * order. As in the 40-byte parser, the constructor accepts only strings that getPacketType
 * classifies as LENGTH_63_BYTES, and each getter parses a fixed slice base 16. The promotion
 * predicates and getCorrectedPrice are built on top of the raw getters.
 */
package it.garnotix.ble.core.access_packet;

@SuppressWarnings("unused")
public class AccessPacketParser63 implements AccessPacketParser{

    private static final int PACKET_NUMBER_MASK = 0x78;
    private static final int ACCOUNT_ENABLED_SHIFT_RIGHT = 7;
    private static final int PACKET_NUMBER_SHIFT_RIGHT = 3;
    private static final int TRANSACTION_TYPE_MASK = 0x07;
    private static final int POLICY_SHIFT_RIGHT = 6;
    private static final int LOCATION_CODE_MASK = 0x3f;
    private final String accessPacket;

    /**
     * A 126-character error packet, one that starts with twenty F characters, is classified
     * ERROR_PACKET_63_BYTES and rejected.
     */
    AccessPacketParser63(String accessPacket) throws IllegalArgumentException {
        AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(accessPacket);
        if (packetType == AccessPacketType.LENGTH_63_BYTES) {
            this.accessPacket = accessPacket;
        } else {
            throw new IllegalArgumentException("Pacchetto di tipo sbagliato: " +
                    packetType + " lungo "+ (accessPacket.length() / 2) + " bytes");
        }
    }

    public int getFirmwareVersion() {
        return Integer.parseInt(accessPacket.substring(0,2),16);
    }

    @Override
    public int getMerchantId() {
        return Integer.parseInt(accessPacket.substring(2,6),16);
    }

    @Override
    public int getDeviceId() {
        return Integer.parseInt(accessPacket.substring(6,12),16);
    }

    @Override
    public int getMachineID() {
        return Integer.parseInt(accessPacket.substring(12, 16), 16);
    }

    @Override
    public int getPolicy() {
        // Byte 8 holds the policy in its top two bits (0 to 3) and the location code in the low
        // six bits (0 to 63); 0xC5 gives policy 3 and location 5.
        return Integer.parseInt(accessPacket.substring(16, 18), 16) >> POLICY_SHIFT_RIGHT;
    }

    @Override
    public int getLocationCode() {
        return Integer.parseInt(accessPacket.substring(16, 18), 16) & LOCATION_CODE_MASK;
    }

    @Override
    public int getAccountId() {
        return Integer.parseInt(accessPacket.substring(18, 24), 16);
    }

    @Override
    public int getTransactionId() {
        return Integer.parseInt(accessPacket.substring(24, 30), 16);
    }

    @Override
    public int getAccountEnabled() {
        // Byte 15 uses the same bit layout as byte 3 of the 40-byte form: bit 7 is the enabled
        // flag, bits 3 to 6 the packet number and bits 0 to 2 the transaction type, so the type is
        // always 0 to 7.
        return Integer.parseInt(accessPacket.substring(30, 32), 16) >> ACCOUNT_ENABLED_SHIFT_RIGHT;
    }

    @Override
    public int getPacketNumber() {
        return (Integer.parseInt(accessPacket.substring(30, 32), 16) & PACKET_NUMBER_MASK)>>
                PACKET_NUMBER_SHIFT_RIGHT;
    }

    @Override
    public int getTransactionType() {
        return Integer.parseInt(accessPacket.substring(30,32),16) & TRANSACTION_TYPE_MASK;
    }

    public int getBalance() {
        return Integer.parseInt(accessPacket.substring(32,36),16);
    }

    @Override
    public int getItemCode() {
        return Integer.parseInt(accessPacket.substring(36,40),16);
    }

    @Override
    public int getItemPrice() {
        return Integer.parseInt(accessPacket.substring(40,44),16);
    }

    @Override
    public int getPromotionType() {
        return Integer.parseInt(accessPacket.substring(44,46),16);
    }

    @Override
    public int getPromotionCounter() {
        return Integer.parseInt(accessPacket.substring(46,48),16);
    }

    @Override
    public int getPromotionValue() {
        return Integer.parseInt(accessPacket.substring(48,50),16);
    }

    public int getPromotionPrice() {
        return Integer.parseInt(accessPacket.substring(50,54),16);
    }

    @Override
    public int getPromotionMachine() {
        return Integer.parseInt(accessPacket.substring(54,58),16);
    }

    @Override
    public int getPromotionItem() {
        return Integer.parseInt(accessPacket.substring(58,62),16);
    }

    /**
     * Each of the two timestamps is returned as 12 raw hex characters, six bytes, without
     * decoding.
     */
    public String getDateAndTime1() {
        return accessPacket.substring(62,74);
    }

    public String getDateAndTime2() {
        return accessPacket.substring(74,86);
    }

    @Override
    public int getReservedByte() {
        // Reads characters 90 to 94, two bytes, as one value of at most 65535.
        return Integer.parseInt(accessPacket.substring(90,94),16);
    }

    @Override
    public String getEncryptedHashCode() {
        return accessPacket.substring(94, 126);
    }

    @Override
    public int getCorrectedPrice() {
        // A transaction type with no enum entry yields 0; for the 3-bit field that means 0, 5 or
        // 7. Cash top-up (0x02) and RICICLO (0x06) use the item price. Any other known type, such
        // as 0x01, uses the promotion price from characters 50 to 54.
        if (SelfBlueTransactionType.getEnumForCode(getTransactionType()) == null) {
            return 0;
        } else {
            return (SelfBlueTransactionType.getEnumForCode(getTransactionType())
                    .equals(SelfBlueTransactionType.RICARICA_CONTANTI) ||
                    SelfBlueTransactionType.getEnumForCode(getTransactionType())
                            .equals(SelfBlueTransactionType.RICICLO)) ? getItemPrice() :
                    getPromotionPrice();
        }
    }

    @Override
    public boolean hasPerCentPromotion() {
        // A promotion value of 100 also passes this check, so every free-drinks promotion counts
        // as a per-cent promotion too.
        return getPromotionType() != 0 && getPromotionValue() != 0;
    }

    @Override
    public boolean hasFullyUsedPerCentPromotion() {
        // A promotion counter of 0 marks the promotion as already used.
        return hasPerCentPromotion() //Ha una promo a percentuale
                && getPromotionCounter() == 0; //è stato già utilizzato
    }

    @Override
    public boolean hasFreeDrinksPromotion() {
        return getPromotionType()!=0 && getPromotionValue() == 100;
    }

    @Override
    public boolean hasUnfinishedFreeDrinksPromotion() {
        return  hasFreeDrinksPromotion() // Ha una promo bevande gratis
                && getPromotionCounter() != 0; //non è stato già utilizzato
    }

    //TODO: controllare coerenza promoType/promoCounter

}
