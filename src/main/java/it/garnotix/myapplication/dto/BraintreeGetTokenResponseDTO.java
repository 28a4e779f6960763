/*
 * Read-only holder of the server's client-token reply; error is a primitive int, so an absent
 * value reads as 0.
 */
package it.garnotix.myapplication.dto;

/**
 * Client token for the Braintree Drop-in.
 */
public class BraintreeGetTokenResponseDTO {

    private String status;

    private int error;

    private String token;

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public String getToken() {
        return token;
    }
}
