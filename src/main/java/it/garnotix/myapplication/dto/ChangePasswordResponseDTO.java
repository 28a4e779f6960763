package it.garnotix.myapplication.dto;

/**
 * message is "OK" or "KO"; on "KO" error holds the code as a string.
 */
public class ChangePasswordResponseDTO {

    private String message;

    /**
     * Text, not a number: comparing it with an int code needs parsing first.
     */
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
