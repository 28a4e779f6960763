/*
 * Sends the push registration token through the shared HTTP task base and, if the starting context
 * implements SendFirebaseTokenTaskObserver, reports success or failure to it; a response body with
 * any content counts as success.
 */
package it.garnotix.myapplication.firebase;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Any outcome other than a body counts as not sent for the SendFirebaseTokenTaskObserver.
 */
public class SendFirebaseTokenTask extends BaseHttpAsyncTask<String> {

    public SendFirebaseTokenTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
        // A cleared weak reference fails the instanceof check, so nothing is reported once the
        // screen is gone.
        if (!(getContextWeakReference().get() instanceof SendFirebaseTokenTaskObserver)) return;
        SendFirebaseTokenTaskObserver observer = (SendFirebaseTokenTaskObserver) getContextWeakReference().get();
        if (networkTaskResult.getResults() != null) {
            observer.firebaseTokenSentSuccessfully();
        } else {
            observer.firebaseTokenNotSent();
        }
    }
}
