/*
 * Stand-in for Stripe Android's PaymentIntentResult (com.stripe:stripe-android): the outcome of
 * confirming a PaymentIntent, with the intent it concerns.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

import com.stripe.android.model.PaymentIntent;

public class PaymentIntentResult {

    public interface Outcome {
        int UNKNOWN = 0;
        int SUCCEEDED = 1;
        int FAILED = 2;
        int CANCELED = 3;
        int TIMEDOUT = 4;
    }

    private final PaymentIntent intent;
    private final int outcome;

    PaymentIntentResult(PaymentIntent intent, int outcome) {
        this.intent = intent;
        this.outcome = outcome;
    }

    @NonNull
    public PaymentIntent getIntent() {
        return intent;
    }

    @Deprecated
    public int getOutcome() {
        return outcome;
    }
}
