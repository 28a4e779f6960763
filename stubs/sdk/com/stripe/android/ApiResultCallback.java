/*
 * Stand-in for Stripe Android's ApiResultCallback (com.stripe:stripe-android): the callback of a
 * Stripe call.
 */
package com.stripe.android;

public interface ApiResultCallback<ResultType> {

    void onSuccess(ResultType result);

    void onError(Exception e);
}
