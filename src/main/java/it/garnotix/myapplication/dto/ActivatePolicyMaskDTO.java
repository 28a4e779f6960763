package it.garnotix.myapplication.dto;

/**
 * QR code that activates a policy mask on the wallet; policyMask is sent to the server as read.
 */
public class ActivatePolicyMaskDTO extends ValidQrCodeDTO {

    /**
     * No setters or constructor: values come only from the parsed QR code.
     */
    private String friendlyName;

    private String policyMask;

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getPolicyMask() {
        return policyMask;
    }
}
