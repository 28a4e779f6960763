/*
 * Common read interface for one access packet held as a hex string. AccessPacketParserBuilder
 * picks the 40-byte or 63-byte implementation by string length and returns it as this type, so
 * callers read fields without knowing the byte layout.
 */
package it.garnotix.ble.core.access_packet;

public interface AccessPacketParser {
    int getAccountEnabled();

    int getAccountId();

    @SuppressWarnings("SameReturnValue")
    int getCorrectedPrice();

    int getDeviceId();

    String getEncryptedHashCode();

    int getItemCode();

    int getItemPrice();

    int getLocationCode();

    int getMachineID();

    int getMerchantId();

    int getPacketNumber();

    int getPolicy();

    @SuppressWarnings("SameReturnValue")
    int getPromotionCounter();

    @SuppressWarnings("SameReturnValue")
    int getPromotionItem();

    @SuppressWarnings("SameReturnValue")
    int getPromotionMachine();

    @SuppressWarnings("SameReturnValue")
    int getPromotionType();

    int getPromotionValue();

    @SuppressWarnings("SameReturnValue")
    int getReservedByte();

    int getTransactionId();

    int getTransactionType();

    /**
     * In the 63-byte form these four predicates are computed from getPromotionType,
     * getPromotionValue and getPromotionCounter; the 40-byte form returns false for all four.
     */
    @SuppressWarnings("SameReturnValue")
    boolean hasFreeDrinksPromotion();

    boolean hasFullyUsedPerCentPromotion();

    @SuppressWarnings("SameReturnValue")
    boolean hasPerCentPromotion();

    boolean hasUnfinishedFreeDrinksPromotion();
}
