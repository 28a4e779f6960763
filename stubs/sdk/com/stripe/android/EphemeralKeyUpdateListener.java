/*
 * Stand-in for Stripe Android's EphemeralKeyUpdateListener (com.stripe:stripe-android): receives
 * the ephemeral key JSON, or the failure, from an EphemeralKeyProvider.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

public interface EphemeralKeyUpdateListener {

    void onKeyUpdate(@NonNull String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, @NonNull String message);
}
