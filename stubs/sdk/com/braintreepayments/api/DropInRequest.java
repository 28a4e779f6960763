/*
 * Stand-in for Braintree Drop-in's DropInRequest (com.braintreepayments.api:drop-in): the options
 * the app gives Drop-in, kept as given.
 */
package com.braintreepayments.api;

public class DropInRequest {

    private ThreeDSecureRequest threeDSecureRequest;
    private boolean vaultManagerEnabled;

    public void setThreeDSecureRequest(ThreeDSecureRequest threeDSecureRequest) {
        this.threeDSecureRequest = threeDSecureRequest;
    }

    public void setVaultManagerEnabled(boolean vaultManagerEnabled) {
        this.vaultManagerEnabled = vaultManagerEnabled;
    }
}
