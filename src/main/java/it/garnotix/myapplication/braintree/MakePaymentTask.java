package it.garnotix.myapplication.braintree;

import android.app.Activity;
import android.content.Intent;

/**
 * Sends the checkout request; success is broadcast as "BraintreeOK" with the amount paid.
 */
public class MakePaymentTask extends BraintreeBroadcastTask {
    private final long selectedAmount;

    /**
     * The amount is sent back with the success broadcast, so the receiver knows what was paid
     * without its own state.
     */
    MakePaymentTask(Activity activity, long selectedAmount) {
        super(activity);
        this.selectedAmount = selectedAmount;
    }

    @Override
    protected Intent successIntent(String responseBody) {
        return new Intent("BraintreeOK").putExtra("response_body", responseBody)
                .putExtra("SELECTED_BRAINTREE_AMOUNT", selectedAmount);
    }
}
