package it.garnotix.myapplication.dto;

/**
 * result is "OK" when the server closed the session.
 */
public class LogoutResponseDTO {

    /**
     * null when the field is missing from the response.
     */
    private String result;

    public String getResult() {
        return result;
    }
}
