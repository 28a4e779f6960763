package it.garnotix.myapplication.braintree;

import android.app.Activity;
import android.content.Intent;

/**
 * Sends the client token request; success is broadcast as "braintreeGetToken".
 */
public class BraintreeGetTokenTask extends BraintreeBroadcastTask {

    /**
     * Package-private like the other Braintree tasks; the token arrives as "response_body".
     */
    BraintreeGetTokenTask(Activity activity) {
        super(activity);
    }

    @Override
    protected Intent successIntent(String responseBody) {
        return new Intent("braintreeGetToken").putExtra("response_body", responseBody);
    }
}
