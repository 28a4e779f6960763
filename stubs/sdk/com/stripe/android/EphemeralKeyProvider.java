/*
 * Stand-in for Stripe Android's EphemeralKeyProvider (com.stripe:stripe-android): the app's own
 * code that fetches a customer's ephemeral key from its back end.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

public interface EphemeralKeyProvider {

    void createEphemeralKey(@NonNull String apiVersion, @NonNull EphemeralKeyUpdateListener keyUpdateListener);
}
