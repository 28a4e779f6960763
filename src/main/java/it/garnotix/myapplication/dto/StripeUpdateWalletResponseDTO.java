/*
 * Read-only status, error code, wallet info, two device packets and max charge.
 */
package it.garnotix.myapplication.dto;

public class StripeUpdateWalletResponseDTO {
    private String      status;
    /**
     * error is an Integer, so unlike the int error of the recharge status classes it can be null;
     * unboxing getError() without a check can throw.
     */
    private Integer         error;
    private WalletInfo  walletInfo;
    private String      devicePacketV1;
    private String      devicePacketV2;
    private int         maxCharge;

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public int getMaxCharge() {
        return maxCharge;
    }
}
