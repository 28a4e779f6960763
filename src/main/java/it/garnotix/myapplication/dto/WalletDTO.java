package it.garnotix.myapplication.dto;

/**
 * A wallet of the user as listed by the user info call. endPromotion is in seconds, null when no
 * promotion runs.
 */
public class WalletDTO {

    private int accountId;

    /**
     * balance is an int, while merchantId and locationCode are Longs here but ints in WalletInfo.
     */
    private int balance;

    private Long merchantId;

    private Long locationCode;

    /**
     * Kept as the received text, not parsed.
     */
    private String createdAt;

    private String devicePacketV1;

    private String devicePacketV2;

    /**
     * Seconds, not milliseconds: scale by 1000 before comparing with System.currentTimeMillis().
     * For example, 1700000000 s is 1700000000000 ms.
     */
    private Long endPromotion;

    private MerchantInfo merchantInfo;

    public int getAccountId() {
        return accountId;
    }

    public int getBalance() {
        return balance;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public Long getLocationCode() {
        return locationCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public Long getEndPromotion() {
        return endPromotion;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }
}
