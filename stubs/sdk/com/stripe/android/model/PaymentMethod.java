/*
 * Stand-in for Stripe Android's PaymentMethod (com.stripe:stripe-android): a customer's saved
 * payment method; for a card, its brand and last four digits.
 */
package com.stripe.android.model;

import androidx.annotation.Nullable;

public class PaymentMethod {

    public enum Type {
        /**
         * Only Card; Stripe's Type has many more.
         */
        Card
    }

    @Nullable
    public final String id;
    @Nullable
    public final Type type;
    @Nullable
    public final Card card;

    public PaymentMethod(String id, Type type, Card card) {
        this.id = id;
        this.type = type;
        this.card = card;
    }

    public static class Card {

        public final CardBrand brand;
        @Nullable
        public final String last4;

        public Card(CardBrand brand, String last4) {
            this.brand = brand;
            this.last4 = last4;
        }
    }
}
