/*
 * Stand-in for Stripe Android's PaymentSessionData (com.stripe:stripe-android): the payment method
 * chosen in a PaymentSession.
 */
package com.stripe.android;

import androidx.annotation.Nullable;

import com.stripe.android.model.PaymentMethod;

public class PaymentSessionData {

    private final PaymentMethod paymentMethod;

    PaymentSessionData(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    @Nullable
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /** No shipping is asked for, so a chosen payment method is all a charge needs. */
    public boolean isPaymentReadyToCharge() {
        return paymentMethod != null;
    }
}
