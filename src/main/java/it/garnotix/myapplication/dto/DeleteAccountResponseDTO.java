package it.garnotix.myapplication.dto;

/**
 * status is "OK" or "KO".
 */
public class DeleteAccountResponseDTO {

    /**
     * null when the field is absent, so compare starting from the constant.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
