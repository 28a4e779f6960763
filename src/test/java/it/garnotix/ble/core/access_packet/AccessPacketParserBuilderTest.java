/*
 * Checks AccessPacketParserBuilder against two hand-built hexadecimal packets. getPacketType sorts
 * a string by null, emptiness, a literal default text, its length and an error prefix, and build
 * returns a layout-specific parser only for a valid 40- or 63-byte packet. The other tests read
 * every field back from each layout and check how the 63-byte parser prices an item under a
 * per-cent promotion.
 */
package it.garnotix.ble.core.access_packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How access packets are classified and how the two layouts are read. */
@RunWith(RobolectricTestRunner.class)
public class AccessPacketParserBuilderTest {

    /**
     * Sixteen bytes written as 32 hex characters; both packets end with it, and each parser must
     * return it unchanged.
     */
    static final String HASH = "0123456789ABCDEF0123456789ABCDEF";
    /** Account 0x10, enabled, 5 transactions left, transaction 100, merchant 42, machine 7, policy 1, location 5. */
    static final String PACKET_40 = "000010" + "A8" + "000064" + "00" + "000001" + "002A" + "0000" + "0000"
            + "0007" + "45" + "00000000" + HASH;
    /** The same account in the 63-byte layout, balance 1000, a 10% promotion with 2 uses left. */
    static final String PACKET_63 = "0A" + "002A" + "000001" + "0007" + "45" + "000010" + "000064" + "A8"
            + "03E8" + "0003" + "0078" + "01" + "02" + "0A" + "006C" + "0000" + "0000"
            + "000000000000" + "000000000000" + "0000" + "0002" + HASH;

    @Test
    public void classifiesPacketsByLengthAndPrefix() {
        String errorPrefix = "FFFFFFFFFFFFFFFFFFFF";
        assertEquals(AccessPacketType.NULL, AccessPacketParserBuilder.getPacketType(null));
        assertEquals(AccessPacketType.DEFAULT_PACKET_63_BYTES, AccessPacketParserBuilder.getPacketType("Default packet 63 bytes"));
        assertEquals(AccessPacketType.EMPTY, AccessPacketParserBuilder.getPacketType(""));
        // Dropping the first two characters leaves 78 of them, one byte short of 40, so the type
        // is WRONG_LENGTH rather than LENGTH_40_BYTES.
        assertEquals(AccessPacketType.WRONG_LENGTH, AccessPacketParserBuilder.getPacketType(PACKET_40.substring(2)));
        assertEquals(AccessPacketType.LENGTH_40_BYTES, AccessPacketParserBuilder.getPacketType(PACKET_40));
        assertEquals(AccessPacketType.LENGTH_63_BYTES, AccessPacketParserBuilder.getPacketType(PACKET_63));
        // Twenty F characters replace the first ten bytes and keep the length, so the two error
        // types are still told apart by size: 80 characters for 40 bytes, 126 for 63.
        assertEquals(AccessPacketType.ERROR_PACKET_40_BYTES, AccessPacketParserBuilder.getPacketType(errorPrefix + PACKET_40.substring(20)));
        assertEquals(AccessPacketType.ERROR_PACKET_63_BYTES, AccessPacketParserBuilder.getPacketType(errorPrefix + PACKET_63.substring(20)));
        // Only the two parseable layouts give a parser.
        assertNull(new AccessPacketParserBuilder(errorPrefix + PACKET_63.substring(20)).build());
        assertNull(new AccessPacketParserBuilder("Default packet 63 bytes").build());
        assertNull(new AccessPacketParserBuilder(null).build());
    }

    @Test
    public void readsThe40ByteLayout() {
        AccessPacketParser parser = new AccessPacketParserBuilder(PACKET_40).build();
        assertTrue(parser instanceof AccessPacketParser40);
        assertEquals(0x10, parser.getAccountId());
        // In PACKET_40 the single byte A8 is read as enabled 1, packet number 5 and transaction
        // type 0.
        assertEquals(1, parser.getAccountEnabled());
        assertEquals(5, parser.getPacketNumber());
        assertEquals(0, parser.getTransactionType());
        assertEquals(100, parser.getTransactionId());
        assertEquals(42, parser.getMerchantId());
        assertEquals(7, parser.getMachineID());
        assertEquals(1, parser.getPolicy());
        assertEquals(5, parser.getLocationCode());
        assertEquals(HASH, parser.getEncryptedHashCode());
        assertFalse(parser.hasPerCentPromotion());
    }

    @Test
    public void readsThe63ByteLayoutAndItsPromotionRules() {
        AccessPacketParser63 parser = (AccessPacketParser63) new AccessPacketParserBuilder(PACKET_63).build();
        assertEquals(10, parser.getFirmwareVersion());
        assertEquals(42, parser.getMerchantId());
        assertEquals(7, parser.getMachineID());
        assertEquals(1, parser.getPolicy());
        assertEquals(5, parser.getLocationCode());
        assertEquals(0x10, parser.getAccountId());
        assertEquals(100, parser.getTransactionId());
        assertEquals(5, parser.getPacketNumber());
        assertEquals(1000, parser.getBalance());
        assertEquals(3, parser.getItemCode());
        // 0x0078 is 120; with the 10 per cent promotion, a purchase is charged 120 - 12 = 108.
        assertEquals(120, parser.getItemPrice());
        assertEquals(2, parser.getReservedByte());
        assertEquals(HASH, parser.getEncryptedHashCode());
        // Type 0 is no known transaction: no corrected price.
        assertEquals(0, parser.getCorrectedPrice());
        // A purchase is charged the promotion price, a cash top-up the item price.
        assertEquals(108, ((AccessPacketParser63) new AccessPacketParserBuilder(withType(1)).build()).getCorrectedPrice());
        assertEquals(120, ((AccessPacketParser63) new AccessPacketParserBuilder(withType(2)).build()).getCorrectedPrice());
        assertTrue(parser.hasPerCentPromotion());
        assertFalse(parser.hasFullyUsedPerCentPromotion());
        // Characters 46 to 48 hold the uses left, 02; writing 00 there marks the promotion as used
        // up.
        assertTrue(new AccessPacketParserBuilder(PACKET_63.substring(0, 46) + "00" + PACKET_63.substring(48)).build()
                .hasFullyUsedPerCentPromotion());
        assertFalse(parser.hasFreeDrinksPromotion());
    }

    private static String withType(int transactionType) {
        // Characters 30 to 32 of PACKET_63 are the A8 flags byte. OR-ing the type into its low
        // bits, which are clear in A8, gives A9 for type 1 and AA for type 2 and leaves every
        // other field as it was.
        return PACKET_63.substring(0, 30) + String.format("%02X", 0xA8 | transactionType) + PACKET_63.substring(32);
    }
}
