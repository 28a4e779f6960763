package it.garnotix.myapplication.dto;

import com.google.gson.JsonObject;

/**
 * Stripe ephemeral key; ek is kept as JSON, whose toString() is the key handed to Stripe.
 */
public class EphemeralKeyResponseDTO {

    private String status;

    private int error;

    /**
     * A JsonObject rather than a mapped class, so every field of the key object is kept.
     */
    private JsonObject ek;

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public JsonObject getEk() {
        return ek;
    }
}
