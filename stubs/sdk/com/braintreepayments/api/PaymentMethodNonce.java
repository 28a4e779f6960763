/*
 * Stand-in for Braintree's PaymentMethodNonce (com.braintreepayments.api:braintree-core): the
 * one-time reference to the payment method picked in Drop-in.
 */
package com.braintreepayments.api;

public class PaymentMethodNonce {

    private final String nonce;

    PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getString() {
        return nonce;
    }
}
