/*
 * Read-only merchant data: names, currency formatting values, a max charge and two byte arrays.
 */
package it.garnotix.myapplication.dto;

public class MerchantInfo {

    private String companyName;

    private String country;

    private String currency;

    /**
     * decimalPlaces is a boxed Long and can be null, unlike the int scaleFactor and maxCharge.
     */
    private Long decimalPlaces;

    private int scaleFactor;

    private int maxCharge;

    private byte[] nfcKey;

    private byte[] nfcAck;

    public Long getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCountry() {
        return country;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public int getMaxCharge() {
        return maxCharge;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this object.
     */
    public byte[] getNfcKey() { return nfcKey; }

    public byte[] getNfcAck() { return nfcAck; }
}
