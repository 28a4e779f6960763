package it.garnotix.myapplication.dto;

import java.util.List;

/**
 * Payment methods the Braintree customer has on the server.
 */
public class BraintreeGetPaymentMethodsResponseDTO {

    private String status;

    /**
     * Primitive int, so it reads 0 when not set. payments is null in that case and must be checked
     * before iterating.
     */
    private int error;

    private List<Payment> payments;

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public List<Payment> getPayments() {
        return payments;
    }
}
