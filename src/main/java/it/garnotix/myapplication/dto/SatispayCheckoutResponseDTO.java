package it.garnotix.myapplication.dto;

/**
 * Result of the Satispay checkout; error is null when absent.
 */
public class SatispayCheckoutResponseDTO {

    private String status;

    /**
     * Integer, so an absent error stays null rather than 0. chargeId is null when omitted.
     */
    private Integer error;

    private String chargeId;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getChargeId() {
        return chargeId;
    }
}
