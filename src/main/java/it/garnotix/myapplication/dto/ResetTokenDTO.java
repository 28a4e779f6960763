/*
 * Holds a message and an error string, both null when unset.
 */
package it.garnotix.myapplication.dto;

public class ResetTokenDTO {
    private String     message;
    private String     error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
