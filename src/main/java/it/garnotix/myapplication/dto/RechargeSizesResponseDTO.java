package it.garnotix.myapplication.dto;

/**
 * Recharge amounts the merchant allows, in minor currency units.
 */
public class RechargeSizesResponseDTO {

    private String status;

    private int error;

    /**
     * null when absent. Each entry is one selectable amount in minor units, e.g. 500 is 5.00 in a
     * two-decimal currency.
     */
    private int[] recharges;

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public int[] getRecharges() {
        return recharges;
    }
}
