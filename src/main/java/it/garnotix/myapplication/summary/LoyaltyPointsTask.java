/*
 * Runs the loyalty points HTTP request through the base async task and then hands the result to
 * the context, but only if that context implements LoyaltyPointsResponder.
 */
package it.garnotix.myapplication.summary;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class LoyaltyPointsTask extends BaseHttpAsyncTask<String> {
    public LoyaltyPointsTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);

        // The context is held weakly. If it has been collected (null) or is not a responder, the
        // result is dropped silently.
        if(!(getContextWeakReference().get() instanceof LoyaltyPointsResponder))
            return;

        LoyaltyPointsResponder responder = (LoyaltyPointsResponder) getContextWeakReference().get();

        // Results take priority over a status code, and a status code takes priority over an
        // exception, so exactly one callback fires; if all three are null, none fires.
        if(networkTaskResult.getResults() != null){
            responder.loyaltyPointsTaskSucceeded(networkTaskResult.getResults());
        } else if(networkTaskResult.getHttpStatusCode() != null){
            responder.loyaltyPointsTaskFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null){
            responder.loyaltyPointsTaskFailedWithException(networkTaskResult.getException());
        }
    }
}
