package it.garnotix.myapplication.dto;

/**
 * Result of the Braintree checkout call.
 */
public class BraintreeMakePaymentResponseDTO {

    private String      status;

    private String      errorMessage;

    /**
     * The int primitive means that an absent error field reads as 0, which cannot be told apart
     * from an explicit 0.
     */
    private int         error;

    private WalletInfo  walletInfo;

    private String      devicePacketV1;

    private String      devicePacketV2;

    private int         maxCharge;

    /**
     * Get the status as string.
     * @return Value of parameter status, in String form.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Get the errorMessage as string.
     * @return Value of parameter errorMessage, in String form.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get the error as int.
     * @return Value of parameter error.
     */
    public int getError() {
        return error;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public int getMaxCharge() { return maxCharge; }
}
