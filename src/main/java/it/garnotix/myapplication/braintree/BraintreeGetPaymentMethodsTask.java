package it.garnotix.myapplication.braintree;

import android.app.Activity;
import android.content.Intent;

/**
 * Sends the customer's payment methods request; success is broadcast as "braintreeGetPaymentMethods".
 */
public class BraintreeGetPaymentMethodsTask extends BraintreeBroadcastTask {

    /**
     * Package-private: tasks are created within the braintree package. The body arrives as
     * "response_body".
     */
    BraintreeGetPaymentMethodsTask(Activity activity) {
        super(activity);
    }

    @Override
    protected Intent successIntent(String responseBody) {
        return new Intent("braintreeGetPaymentMethods").putExtra("response_body", responseBody);
    }
}
