/*
 * Stand-in for Stripe Android's PaymentConfiguration (com.stripe:stripe-android): keeps the
 * publishable key the app was given.
 */
package com.stripe.android;

import android.content.Context;

import androidx.annotation.NonNull;

public class PaymentConfiguration {

    private static String publishableKey;

    public static synchronized void init(@NonNull Context context, @NonNull String publishableKey) {
        PaymentConfiguration.publishableKey = publishableKey;
    }
}
