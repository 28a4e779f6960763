/*
 * Stand-in for Stripe Android's StripeError (com.stripe:stripe-core): the error Stripe's API
 * answers with.
 */
package com.stripe.android.core;

import androidx.annotation.NonNull;

public class StripeError {

    private final String type;
    private final String message;
    private final String code;

    public StripeError(String type, String message, String code) {
        this.type = type;
        this.message = message;
        this.code = code;
    }

    @NonNull
    @Override
    public String toString() {
        return "StripeError(type=" + type + ", message=" + message + ", code=" + code + ")";
    }
}
