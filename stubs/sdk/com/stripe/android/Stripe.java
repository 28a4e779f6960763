/*
 * Stand-in for Stripe Android's Stripe (com.stripe:stripe-android): Stripe's servers and its
 * card authentication screen cannot be had here. Confirming a PaymentIntent answers the activity
 * through its onActivityResult, as the real authentication screen does when it closes, and
 * onPaymentResult then reports the outcome for the intent named by the client secret
 * ("<intent id>_secret_<secret>"). The outcome is "canceled" (unpaid) unless a test's own call to
 * setNextPaymentOutcome set another one.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Stripe {

    private static final int PAYMENT_REQUEST_CODE = 50000;
    private static final String EXTRA_CLIENT_SECRET = "client_secret";
    private static final String EXTRA_OUTCOME = "outcome";

    private static Integer nextPaymentOutcome;

    /**
     * For tests and runs: the outcome (a PaymentIntentResult.Outcome value) of the next payment
     * confirmed. Without it the payment is canceled.
     */
    public static synchronized void setNextPaymentOutcome(int outcome) {
        nextPaymentOutcome = outcome;
    }

    /**
     * Neither argument is used or checked; Stripe's constructor rejects a blank or secret key.
     */
    public Stripe(@NonNull Context context, @NonNull String publishableKey) {
    }

    public void confirmPayment(@NonNull ComponentActivity activity, @NonNull ConfirmPaymentIntentParams confirmPaymentIntentParams) {
        int outcome;
        synchronized (Stripe.class) {
            outcome = nextPaymentOutcome == null ? PaymentIntentResult.Outcome.CANCELED : nextPaymentOutcome;
            nextPaymentOutcome = null;
        }
        Intent data = new Intent()
                .putExtra(EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.getClientSecret())
                .putExtra(EXTRA_OUTCOME, outcome);
        postResult(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    public boolean onPaymentResult(int requestCode, @Nullable Intent data, @NonNull ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        String clientSecret = data.getStringExtra(EXTRA_CLIENT_SECRET);
        int idEnd = clientSecret == null ? -1 : clientSecret.indexOf("_secret_");
        if (idEnd <= 0) {
            callback.onError(new IllegalArgumentException("Invalid client secret: " + clientSecret));
            return true;
        }
        // The callback runs before this returns; Stripe's runs later, once it has fetched the
        // intent.
        callback.onSuccess(new PaymentIntentResult(new PaymentIntent(clientSecret.substring(0, idEnd)),
                data.getIntExtra(EXTRA_OUTCOME, PaymentIntentResult.Outcome.UNKNOWN)));
        return true;
    }

    /** Hands a result to the activity's onActivityResult later on the main thread, as a closing screen does. */
    static void postResult(Activity activity, int requestCode, int resultCode, Intent data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
