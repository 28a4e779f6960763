package it.garnotix.myapplication.dto;

/**
 * message is "success" on registration; otherwise error holds the code as a string.
 */
public class RegisterResponseDTO {

    /**
     * Compared with "success" exactly; error is text, not a number.
     */
    private String message;

    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
