package it.garnotix.myapplication.dto;

/**
 * One Braintree payment method of the customer.
 */
public class Payment {

    /**
     * The type name as sent by the server; null when absent.
     */
    private String paymentMethodType;

    public String getPaymentMethodType() {
        return paymentMethodType;
    }
}
