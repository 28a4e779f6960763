/*
 * Stand-in for Stripe Android's PaymentSessionConfig (com.stripe:stripe-android): the options of a
 * PaymentSession. The stand-in has no shipping or billing address screens, so only the accepted
 * payment method types are used.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.BillingAddressFields;

import java.util.ArrayList;
import java.util.List;

public class PaymentSessionConfig {

    private final List<PaymentMethod.Type> paymentMethodTypes;

    private PaymentSessionConfig(List<PaymentMethod.Type> paymentMethodTypes) {
        this.paymentMethodTypes = paymentMethodTypes;
    }

    List<PaymentMethod.Type> getPaymentMethodTypes() {
        return paymentMethodTypes;
    }

    public static class Builder {

        /**
         * Starts empty, unlike the real builder's default of card only, so without
         * setPaymentMethodTypes the PaymentSession here never takes a card.
         */
        private List<PaymentMethod.Type> paymentMethodTypes = new ArrayList<>();

        public Builder setShippingInfoRequired(boolean shippingInfoRequired) {
            return this;
        }

        public Builder setShippingMethodsRequired(boolean shippingMethodsRequired) {
            return this;
        }

        public Builder setBillingAddressFields(@NonNull BillingAddressFields billingAddressFields) {
            return this;
        }

        public Builder setPaymentMethodTypes(@NonNull List<PaymentMethod.Type> paymentMethodTypes) {
            this.paymentMethodTypes = new ArrayList<>(paymentMethodTypes);
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(paymentMethodTypes);
        }
    }
}
