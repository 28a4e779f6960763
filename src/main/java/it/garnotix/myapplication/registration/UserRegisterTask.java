package it.garnotix.myapplication.registration;

import android.content.Context;
import android.content.Intent;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Broadcasts the outcome with action "registration": the body and 200 on success, the status code
 * alone on an HTTP error, and no extras on an exception.
 */
public class UserRegisterTask extends BaseHttpAsyncTask<String> {

    UserRegisterTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
        Context context = getContextWeakReference().get();
        // The context is held weakly; once it is gone no broadcast is sent.
        if (context == null) return;
        Intent intent = new Intent("registration");
        if (networkTaskResult.getResults() != null) {
            intent.putExtra("response_body", networkTaskResult.getResults());
            // 200 is set for any body, not read from the response.
            intent.putExtra("status_code", 200);
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            intent.putExtra("status_code", networkTaskResult.getHttpStatusCode().intValue());
        }
        // Restricts delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
