package it.garnotix.myapplication.dto;

/**
 * QR code that recharges the wallet by the given amount.
 */
public class RechargeQrCodeDTO extends ValidQrCodeDTO {

    private String uuid;

    /**
     * Primitive int, so a missing amount reads as 0.
     */
    private int amount;

    public String getUuid() {
        return uuid;
    }

    public int getAmount() {
        return amount;
    }
}
