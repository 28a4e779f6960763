/*
 * Read-only holder of the server's reply to a QR code recharge, carrying the updated wallet and
 * its two device packet strings.
 */
package it.garnotix.myapplication.dto;

/**
 * Result of a QR code recharge; an empty error means success.
 */
public class QrCodeResponseDTO {

    private String error;

    /**
     * Primitive int, so it reads as 0 when the response omits it.
     */
    private int errorCode;

    private WalletInfo walletInfo;

    private String devicePacketV1;

    private String devicePacketV2;

    public String getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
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
