/*
 * Stand-in for Braintree Drop-in's DropInPaymentMethod (com.braintreepayments.api:drop-in): the
 * kinds of payment method the user can pick in Drop-in.
 */
package com.braintreepayments.api;

public enum DropInPaymentMethod {
    AMEX,
    DINERS_CLUB,
    DISCOVER,
    JCB,
    MAESTRO,
    MASTERCARD,
    VISA,
    PAYPAL,
    VENMO,
    GOOGLE_PAY,
    UNKNOWN
}
