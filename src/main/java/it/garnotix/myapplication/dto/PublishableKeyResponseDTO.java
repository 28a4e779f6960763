package it.garnotix.myapplication.dto;

/**
 * Stripe publishable key; error is null when absent.
 */
public class PublishableKeyResponseDTO {

    private String status;

    private Integer error;

    /**
     * null when absent, which is also when error may be set.
     */
    private String pk;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getPk() {
        return pk;
    }
}
