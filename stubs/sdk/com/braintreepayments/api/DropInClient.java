/*
 * Stand-in for Braintree Drop-in's DropInClient (com.braintreepayments.api:drop-in): the Drop-in
 * payment screen and Braintree's servers cannot be had here. Launching Drop-in answers the activity
 * through its onActivityResult, as the real Drop-in screen does when it closes: "cancelled", unless
 * a test's own call to setNextResult chose the payment method the user picks.
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DropInClient {

    private static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";
    private static final String EXTRA_ERROR = "com.braintreepayments.api.dropin.EXTRA_ERROR";

    private static DropInResult nextResult;

    private final String authorization;

    /**
     * For tests and runs: the nonce and payment method type the user picks in the next Drop-in
     * launched. Without it Drop-in answers "cancelled".
     */
    public static synchronized void setNextResult(String nonce, DropInPaymentMethod paymentMethodType) {
        nextResult = new DropInResult(new PaymentMethodNonce(nonce), paymentMethodType);
    }

    public DropInClient(FragmentActivity activity, String authorization, DropInRequest dropInRequest) {
        // The request is dropped, so its 3-D Secure and vault options never affect the result
        // here.
        this.authorization = authorization;
    }

    public void launchDropInForResult(FragmentActivity activity, int requestCode) {
        DropInResult result;
        synchronized (DropInClient.class) {
            result = nextResult;
            nextResult = null;
        }
        int resultCode;
        Intent data = new Intent();
        // Only a missing or empty authorization fails here; the real client also rejects a
        // malformed one.
        if (authorization == null || authorization.isEmpty()) {
            resultCode = Activity.RESULT_FIRST_USER;
            data.putExtra(EXTRA_ERROR, new IllegalArgumentException("Tokenization Key or Client Token was invalid."));
        } else if (result == null) {
            resultCode = Activity.RESULT_CANCELED;
        } else {
            resultCode = Activity.RESULT_OK;
            data.putExtra(EXTRA_DROP_IN_RESULT, result);
        }
        // The answer comes later on the main thread, as when the Drop-in screen closes.
        new Handler(Looper.getMainLooper()).post(() -> deliverResult(activity, requestCode, resultCode, data));
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
