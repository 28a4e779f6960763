/*
 * Holds one transaction as an immutable value: the constructor sets every column once, in the
 * order of its parameters, and there are no setters, so a changed row means building a new
 * instance. Identifiers of the account, merchant, machine and location sit beside the sale data
 * (item code, price, discount and resulting balance) and the raw access packet with its hash.
 */
package it.garnotix.self_db.model;

/**
 * One transaction as stored in the Transazione table (and copied to TransazioneTemp); the
 * constructor takes the columns in table order, Id first (-1 for a row not yet stored).
 */
public class Transazione {
    private final int id;
    private final int accountId;
    private final int transactionType;
    private final int transactionId;
    private final long timestamp;
    private final long merchantId;
    private final int itemCode;
    private final long itemPrice;
    private final long machineId;
    private final long locationCode;
    private final int discount;
    /**
     * The balance after the transaction. A purchase priced 120 from a balance of 1500 is stored
     * with balance 1380, as the main screen test does. It is an int while itemPrice is a long, so
     * it holds amounts only up to Integer.MAX_VALUE.
     */
    private final int balance;
    private final String encryptedHashCode;
    /**
     * The access packet as hexadecimal text, two characters per byte, so a 63-byte packet is 126
     * characters long.
     */
    private final String packet;
    private final long policy;

    public Transazione(int id, int accountId, int transactionType, int transactionId, long timestamp,
                       long merchantId, int itemCode, long itemPrice, long machineId, long locationCode,
                       int discount, int balance, String encryptedHashCode, String packet, long policy) {
        this.id = id;
        this.accountId = accountId;
        this.transactionType = transactionType;
        this.transactionId = transactionId;
        this.timestamp = timestamp;
        this.merchantId = merchantId;
        this.itemCode = itemCode;
        this.itemPrice = itemPrice;
        this.machineId = machineId;
        this.locationCode = locationCode;
        this.discount = discount;
        this.balance = balance;
        this.encryptedHashCode = encryptedHashCode;
        this.packet = packet;
        this.policy = policy;
    }

    public int getId() {
        return id;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getMerchantId() {
        return merchantId;
    }

    public int getItemCode() {
        return itemCode;
    }

    public long getItemPrice() {
        return itemPrice;
    }

    public long getMachineId() {
        return machineId;
    }

    public long getLocationCode() {
        return locationCode;
    }

    public int getDiscount() {
        return discount;
    }

    public int getBalance() {
        return balance;
    }

    public String getEncryptedHashCode() {
        return encryptedHashCode;
    }

    public String getPacket() {
        return packet;
    }

    public long getPolicy() {
        return policy;
    }
}
