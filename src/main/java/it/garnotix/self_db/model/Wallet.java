/*
 * Holds one wallet's configuration and state as a plain value object that is filled entirely by
 * the constructor. Most fields are final. Only the balance and the two access packet strings can
 * change afterwards, through their setters. Two getters derive values instead of returning a field
 * as stored: getCurrencyCode cuts the currency text down to three characters, and getDecimalPlaces
 * narrows the stored Long to an Integer while keeping null.
 */
package it.garnotix.self_db.model;

public class Wallet {

    private final int id;
    private final String name;
    /**
     * Balance is not final, so setBalance can replace it at any time. No check is made on its sign
     * or range.
     */
    private int balance;
    /**
     * The boxed Long fields may be null, because the constructor accepts null for them. The int
     * fields always hold a value.
     */
    private final Long merchant_id;
    private final Long location_code;
    private final String timestamp;
    private String accessPacket40bytes; // 40 bytes
    private String accessPacket63bytes; // the packet of 63 bytes
    private final String currency;
    private final Long decimalPlaces;
    private final String country;
    private final Long userId;
    private final int scaleFactor;

    private final int collectionType;
    private final int rechargeRule;
    private final int collectionRule;
    private final int currencyUnit;
    private final int points;
    private final int threshold;
    private final int reward;
    private final int status;
    private final int maxCharge;

    /**
     * Stores every argument exactly as given, without any validation or defaulting. Callers must
     * therefore supply already-checked values for all twenty-two parameters.
     */
    public Wallet(int id, String name, int balance, Long merchant_id, Long location_code, String timestamp,
                  String accessPacket40bytes, String accessPacket63bytes, String currency,
                  Long decimalPlaces, String country, Long userId, int scaleFactor,
                  int collectionType, int rechargeRule, int collectionRule,
                  int currencyUnit, int points, int threshold, int reward,
                  int status, int maxCharge) {
        this.id = id;
        this.name = name;
        this.balance = balance;
        this.merchant_id = merchant_id;
        this.location_code = location_code;
        this.timestamp = timestamp;
        this.accessPacket40bytes = accessPacket40bytes;
        this.accessPacket63bytes = accessPacket63bytes;
        this.currency = currency;
        this.decimalPlaces = decimalPlaces;
        this.country = country;
        this.userId = userId;
        this.scaleFactor = scaleFactor;

        this.collectionType = collectionType;
        this.rechargeRule = rechargeRule;
        this.collectionRule = collectionRule;
        this.currencyUnit = currencyUnit;
        this.points = points;
        this.threshold = threshold;
        this.reward = reward;
        this.status = status;
        this.maxCharge = maxCharge;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public Long getUserId() {
        return userId;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Example: "EURO" has length 4, which is greater than 3, so "EUR" is returned. "EUR" has
     * length 3 and fails the test, so it comes back whole, and "EU" is likewise returned
     * unchanged.
     */
    public String getCurrencyCode() {
        // Check if the original string is not null and has a length greater than 3
        if (getCurrency() != null && getCurrency().length() > 3) {
            return getCurrency().substring(0, 3); // Get the first three characters
        }
        return currency; // Return the original string if it's null or at most 3 characters long
    }

    /**
     * A null Long yields null rather than failing on unboxing. intValue keeps only the low 32
     * bits, so a stored value outside the int range would come back altered.
     */
    public Integer getDecimalPlaces() {
        return decimalPlaces == null ? null : decimalPlaces.intValue();
    }

    public String getAccessPacket40bytes() {
        return accessPacket40bytes;
    }

    /**
     * Replaces the packet string as given. There is no check that its length matches the size the
     * field describes.
     */
    public void setAccessPacket40bytes(String accessPacket40bytes) {
        this.accessPacket40bytes = accessPacket40bytes;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBalance() {
        return balance;
    }

    /**
     * Overwrites the balance directly. Any arithmetic, such as adding a charge, must be done by
     * the caller before passing the new total.
     */
    public void setBalance(int balance) {
        this.balance = balance;
    }

    public Long getMerchantId() {
        return merchant_id;
    }

    public Long getLocationCode() {
        return location_code;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getAccessPacket63bytes() {
        return accessPacket63bytes;
    }

    /**
     * Replaces the extended packet string as given. There is no length check, and null is
     * accepted.
     */
    public void setAccessPacket63bytes(String accessPacket63bytes) {
        this.accessPacket63bytes = accessPacket63bytes;
    }

    public int getCollectionType() {
        return collectionType;
    }

    public int getRechargeRule() {
        return rechargeRule;
    }

    public int getCollectionRule() {
        return collectionRule;
    }

    public int getCurrencyUnit() {
        return currencyUnit;
    }

    public int getPoints() {
        return points;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getReward() {
        return reward;
    }

    public int getStatus() {
        return status;
    }

    public int getMaxCharge() {
        return maxCharge;
    }

}
