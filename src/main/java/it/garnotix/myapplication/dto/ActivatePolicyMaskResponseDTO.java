package it.garnotix.myapplication.dto;

/**
 * Result of a policy mask activation: the status and, on OK, the new device packets.
 */
public class ActivatePolicyMaskResponseDTO {

    private String status;

    /**
     * Both packets are kept as the received strings, and are null when the response omits them.
     */
    private String devicePacketV1;

    private String devicePacketV2;

    public String getStatus() {
        return status;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }
}
