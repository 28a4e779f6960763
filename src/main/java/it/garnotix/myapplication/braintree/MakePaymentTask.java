package it.garnotix.myapplication.braintree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Sends the checkout request and broadcasts the outcome to BraintreeActivity's receiver: "BraintreeOK"
 * with the raw response body, or one of the BRAINTREE_TASK_STATUS_ actions.
 */
public class MakePaymentTask extends BaseHttpAsyncTask<String> {

    private final long selectedAmount;

    MakePaymentTask(Activity activity, long selectedAmount) {
        super(activity);
        this.selectedAmount = selectedAmount;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        Context context = getContextWeakReference().get();

        if (context != null) {
            Intent broadcastIntent;
            if (result.getException() != null) {
                broadcastIntent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
            } else if (result.getHttpStatusCode() != null) {
                switch (result.getHttpStatusCode()) {
                    case 400:
                    case 401:
                        broadcastIntent = new Intent("BRAINTREE_TASK_STATUS_400_401");
                        break;
                    case 409:
                        broadcastIntent = new Intent("BRAINTREE_TASK_STATUS_409");
                        break;
                    case 500:
                        broadcastIntent = new Intent("BRAINTREE_TASK_STATUS_500");
                        break;
                    default:
                        broadcastIntent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                }
                broadcastIntent.putExtra("status_code", result.getHttpStatusCode());
            } else {
                broadcastIntent = new Intent("BraintreeOK");
                broadcastIntent.putExtra("SELECTED_BRAINTREE_AMOUNT", selectedAmount);
                broadcastIntent.putExtra("response_body", result.getResults());
            }
            context.sendBroadcast(broadcastIntent);
        }

        super.onPostExecute(result);
    }
}
