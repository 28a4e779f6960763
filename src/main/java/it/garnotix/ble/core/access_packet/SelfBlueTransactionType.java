/*
 * Maps the numeric transaction-type codes found in access packets to named types. A static block
 * fills a SparseArray from code to constant once, when the enum class loads.
 */
package it.garnotix.ble.core.access_packet;

import android.util.SparseArray;

public enum SelfBlueTransactionType {
    ACQUISTO_SU_VENDING_MACHINE(0x01),
    RICARICA_CONTANTI(0x02),
    RIMBORSO_VIA_VENDING_MACHINE(0x03),
    RICARICA_OMAGGIO(0x04),
    RICICLO(0x06),
    RICARICA_QRCODE(0x0b),
    RICARICA_BRAINTREE(0x0c),
    RICARICA_DA_GESTORE(0x0d),
    RIMBORSO_DA_GESTORE(0x0e),
    INVIO_CREDITO_P2P(0x0f),
    RICEZIONE_CREDITO_P2P(0x10),
    RICARICA_PAYPAL(0x11),
    RICARICA_SATISPAY(0x12),
    RICARICA_ZETA(0x13);

    private static final SparseArray<SelfBlueTransactionType> map =
            new SparseArray<>(11);

    static {
        for (SelfBlueTransactionType SelfBlueTransactionType : SelfBlueTransactionType.values()) {
            map.put(SelfBlueTransactionType.value, SelfBlueTransactionType);
        }

    }

    private final int value;

    SelfBlueTransactionType(final int newValue) {
        value = newValue;
    }

    /**
     * Returns null for a code with no entry, for example 0x05 or 0x0a; 0x06 returns RICICLO.
     */
    public static SelfBlueTransactionType getEnumForCode(int transactionType) {
        return map.get(transactionType);
    }
    public int getValue() {
        return value;
    }

}
