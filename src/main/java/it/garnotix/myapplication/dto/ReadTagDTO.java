package it.garnotix.myapplication.dto;

/**
 * Data read from an NFC tag on a machine: which merchant and machine it belongs to.
 */
public class ReadTagDTO {

    /**
     * Immutable: both ids are final and set only by the constructor.
     */
    private final int merchantId;

    private final int machineId;

    public ReadTagDTO(int merchantId, int machineId) {
        this.merchantId = merchantId;
        this.machineId = machineId;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getMachineId() {
        return machineId;
    }
}
