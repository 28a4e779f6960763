/*
 * Stand-in for Stripe Android's BillingAddressFields (com.stripe:stripe-android): which billing
 * address fields the card form asks for.
 */
package com.stripe.android.view;

public enum BillingAddressFields {
    /**
     * Stripe also has None and Full.
     */
    PostalCode
}
