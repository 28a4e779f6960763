package it.garnotix.myapplication.zeta;

/**
 * Result of the Zeta checkout: on OK the page to open and the transaction id; error is null when
 * absent.
 */
public class ZetaCheckoutResponseDTO {

    private String status;

    /**
     * An Integer rather than an int, so a missing error stays null instead of reading as 0.
     */
    private Integer error;

    private String redirectUserTo;

    private String transactionId;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getRedirectUserTo() {
        return redirectUserTo;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
