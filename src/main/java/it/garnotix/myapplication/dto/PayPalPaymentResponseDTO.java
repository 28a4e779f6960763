/*
 * Read-only holder of the server's reply after a PayPal payment is executed: a status plus the
 * updated wallet and its two device packet strings.
 */
package it.garnotix.myapplication.dto;

/**
 * Result of executing a PayPal payment.
 */
public class PayPalPaymentResponseDTO {

    private String status;

    private WalletInfo walletInfo;

    private String devicePacketV1;

    private String devicePacketV2;

    public String getStatus() {
        return status;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }
}
