/*
 * Stand-in for Stripe Android's PaymentIntent (com.stripe:stripe-android): a payment, known by its
 * id.
 */
package com.stripe.android.model;

public class PaymentIntent {

    private final String id;

    public PaymentIntent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
