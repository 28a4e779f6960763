package it.garnotix.myapplication.dto;

/**
 * Result of a P2P credit send or redemption; status is a P2PErrorType name, or null for OK.
 */
public class P2PDTO {

    /**
     * The only field with a setter; all others come from the response.
     */
    private Long id;

    private String status;

    /**
     * Primitive long, so a missing amount reads as 0.
     */
    private long amount;

    private String senderEmail;

    /**
     * Server timestamp in milliseconds; null when absent.
     */
    private Long creationDate;

    /**
     * The wallet info and both device packets are null when the response omits them.
     */
    private WalletInfo walletInfo;

    private String devicePacketV1;

    private String devicePacketV2;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public long getAmount() {
        return amount;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public Long getCreationDate() {
        return creationDate;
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
