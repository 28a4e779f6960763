/*
 * Stand-in for Braintree's ThreeDSecureRequest (com.braintreepayments.api:three-d-secure): the 3-D
 * Secure options the app gives Drop-in, kept as given.
 */
package com.braintreepayments.api;

public class ThreeDSecureRequest {

    private String versionRequested;
    private String amount;

    public void setVersionRequested(String versionRequested) {
        this.versionRequested = versionRequested;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
