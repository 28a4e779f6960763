package it.garnotix.myapplication.zeta;

import it.garnotix.myapplication.dto.WalletInfo;

/**
 * Wallet state and new device packets after a Zeta recharge; error is null when absent.
 */
public class ZetaBalanceResponseDTO {

    private String status;

    /**
     * This is an Integer, not an int, so an absent error stays null instead of reading as 0.
     */
    private Integer error;

    private WalletInfo walletInfo;

    private String devicePacketV1;

    private String devicePacketV2;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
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
