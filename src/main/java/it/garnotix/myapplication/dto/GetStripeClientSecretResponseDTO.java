/*
 * Read-only holder of the server's reply when it creates a Stripe payment intent.
 */
package it.garnotix.myapplication.dto;

/**
 * Payment intent created by the server; requiresAction is null when absent.
 */
public class GetStripeClientSecretResponseDTO {

    private String status;

    /**
     * Boxed, so an absent error stays null rather than reading as 0.
     */
    private Integer error;

    private String clientSecret;

    private String paymentId;

    private Boolean requiresAction;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * Returns the Boolean itself, so callers must check for null before unboxing it in a
     * condition.
     */
    public Boolean requiresAction() {
        return requiresAction;
    }
}
