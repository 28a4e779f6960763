/*
 * Sends the logout request and reports both its start and its outcome to the context when that
 * context implements LogoutTaskResponder.
 */
package it.garnotix.myapplication.login;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Last task of the before-logout queue. The raw body goes to the LogoutTaskResponder, which maps
 * it and moves the queue on.
 */
public class LogoutTask extends BaseHttpAsyncTask<String> {

    public LogoutTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // logoutStarted fires before the request runs, and only while the context still exists and
        // implements the responder.
        if (getContextWeakReference().get() instanceof LogoutTaskResponder)
            ((LogoutTaskResponder) getContextWeakReference().get()).logoutStarted();
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
        // If the context is gone or does not implement the responder, nothing is reported.
        if (!(getContextWeakReference().get() instanceof LogoutTaskResponder)) return;
        LogoutTaskResponder responder = (LogoutTaskResponder) getContextWeakReference().get();
        // Precedence is body, then HTTP status, then exception; at most one branch is taken.
        if (networkTaskResult.getResults() != null) {
            responder.logoutSucceeded(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            responder.logoutFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            responder.logoutFailedWithException(networkTaskResult.getException());
        }
    }
}
