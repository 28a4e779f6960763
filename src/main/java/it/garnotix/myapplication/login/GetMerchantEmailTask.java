/*
 * Fetches the merchant e-mail JSON and passes its "email" string to the context when that context
 * implements GetMerchantEmailCallback.
 */
package it.garnotix.myapplication.login;

import android.content.Context;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Any outcome other than a body counts as a failure for the GetMerchantEmailCallback.
 */
public class GetMerchantEmailTask extends BaseHttpAsyncTask<JsonObject> {

    GetMerchantEmailTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<JsonObject> networkTaskResult) {
        // The superclass hook runs before the callback is looked up.
        super.onPostExecute(networkTaskResult);
        // A destroyed context, or one that does not implement the callback, makes the result be
        // dropped with no report.
        if (!(getContextWeakReference().get() instanceof GetMerchantEmailCallback)) return;
        GetMerchantEmailCallback callback = (GetMerchantEmailCallback) getContextWeakReference().get();
        if (networkTaskResult.getResults() != null) {
            // Reads the "email" member of the returned object as a string.
            callback.merchantEmailRetrieved(networkTaskResult.getResults().get("email").getAsString());
        } else {
            callback.merchantEmailTaskFailed();
        }
    }
}
