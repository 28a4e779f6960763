/*
 * Stand-in for Stripe Android's ConfirmPaymentIntentParams (com.stripe:stripe-android): what
 * confirming a PaymentIntent with a saved payment method takes.
 */
package com.stripe.android.model;

import androidx.annotation.NonNull;

public class ConfirmPaymentIntentParams {

    private final String clientSecret;

    private ConfirmPaymentIntentParams(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(@NonNull String paymentMethodId, @NonNull String clientSecret) {
        // Ignores paymentMethodId, unlike Stripe, which keeps it.
        return new ConfirmPaymentIntentParams(clientSecret);
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
