/*
 * Stand-in for Stripe Android's CardBrand (com.stripe:stripe-android): the brand of a card, told
 * from the first digits of its number.
 */
package com.stripe.android.model;

import androidx.annotation.NonNull;

public enum CardBrand {
    AmericanExpress("American Express"),
    Visa("Visa"),
    MasterCard("MasterCard"),
    Unknown("Unknown");

    private final String displayName;

    CardBrand(String displayName) {
        this.displayName = displayName;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    @NonNull
    public static CardBrand fromCardNumber(String cardNumber) {
        if (cardNumber == null) {
            return Unknown;
        }
        if (cardNumber.startsWith("34") || cardNumber.startsWith("37")) {
            return AmericanExpress;
        }
        if (cardNumber.startsWith("4")) {
            return Visa;
        }
        if (cardNumber.matches("(5[1-5]|2[2-7]).*")) {
            return MasterCard;
        }
        // Discover, JCB and other brands Stripe recognises end here.
        return Unknown;
    }
}
