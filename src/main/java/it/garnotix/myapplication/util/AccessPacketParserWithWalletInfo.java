/*
 * Pairs an access packet, parsed once in the constructor, with a wallet, and exposes the packet's
 * fields through getters. Each getter reads from the parser when one is held. Otherwise it returns
 * a default: zero, an empty string or false. The exceptions are location code and policy, which
 * are derived from the wallet. isNotValid reports that fallback state, so callers can check it
 * before relying on the values.
 */
package it.garnotix.myapplication.util;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.self_db.model.Wallet;

public class AccessPacketParserWithWalletInfo {
    /**
     * Read only by the location and policy fallbacks, that is, only when no parser is held.
     */
    private final Wallet wallet;
    private final AccessPacketParser accessPacketParser;

    public AccessPacketParserWithWalletInfo(Wallet wallet, String packet) {
        this.wallet = wallet;
        accessPacketParser = new AccessPacketParserBuilder(packet).build();
    }

    /**
     * Reports the parser's packet number under the name of remaining transactions.
     */
    public int getRemainingTransactions() {
        if (accessPacketParser != null) {
            return accessPacketParser.getPacketNumber();
        }
        return 0;
    }

    public int getTransactionType() {
        if (accessPacketParser != null) {
            return accessPacketParser.getTransactionType();
        }
        return 0;
    }

    public int getTransactionId() {
        if (accessPacketParser != null) {
            return accessPacketParser.getTransactionId();
        }
        return 0;
    }

    public int getDiscount() {
        if (accessPacketParser != null) {
            return accessPacketParser.getPromotionValue();
        }
        return 0;
    }

    public int getItemCode() {
        if (accessPacketParser != null) {
            return accessPacketParser.getItemCode();
        }
        return 0;
    }

    public long getCorrectedItemPrice() {
        if (accessPacketParser != null) {
            return accessPacketParser.getCorrectedPrice();
        }
        return 0;
    }

    public long getMachineCode() {
        if (accessPacketParser != null) {
            return accessPacketParser.getMachineID();
        }
        return 0;
    }

    /**
     * Without a parser, the wallet's location code is split in base 64 and the remainder is the
     * location, so a stored 200 gives 200 % 64 = 8.
     */
    public long getLocationCode() {
        if (accessPacketParser != null) {
            return accessPacketParser.getLocationCode();
        }
        return wallet.getLocationCode() % 64;
    }

    /**
     * Counterpart of getLocationCode, taking the quotient of the same split: a stored 200 gives
     * 200 / 64 = 3 by integer division.
     */
    public long getPolicy() {
        if (accessPacketParser != null) {
            return accessPacketParser.getPolicy();
        }
        return wallet.getLocationCode() / 64;
    }

    public int getPromotionCounter() {
        if (accessPacketParser != null) {
            return accessPacketParser.getPromotionCounter();
        }
        return 0;
    }

    public String getEncryptedHashCode() {
        if (accessPacketParser != null) {
            return accessPacketParser.getEncryptedHashCode();
        }
        return "";
    }

    public int getReservedByte() {
        if (accessPacketParser != null) {
            return accessPacketParser.getReservedByte();
        }
        return 0;
    }

    public boolean isNotValid(){
        return accessPacketParser == null;
    }

    public boolean hasFreeDrinksPromotion() {
        if (accessPacketParser != null) {
            return accessPacketParser.hasFreeDrinksPromotion();
        }
        return false;
    }
}
