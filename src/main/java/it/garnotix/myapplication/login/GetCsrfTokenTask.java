/*
 * Routes the String result of the authorize-page request to one of three EnterActivity callbacks:
 * success, HTTP status or exception.
 */
package it.garnotix.myapplication.login;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Fetches the authorize page for an EnterActivity, which reads the csrf token from it.
 */
public class GetCsrfTokenTask extends BaseHttpAsyncTask<String> {

    GetCsrfTokenTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> taskResult) {
        // The context is held weakly, so no callback runs once the activity is destroyed; the cast
        // expects the task to have been built with an EnterActivity.
        EnterActivity activity = (EnterActivity) getContextWeakReference().get();
        if (activity != null) {
            // Checked in the order body, HTTP status, exception, so at most one callback fires; a
            // result with none of the three calls nothing.
            if (taskResult.getResults() != null) {
                activity.getCsrfTokenTaskSucceeded(taskResult.getResults());
            } else if (taskResult.getHttpStatusCode() != null) {
                activity.getCsrfTokenTaskFailedWithHttpStatusCode(taskResult.getHttpStatusCode());
            } else if (taskResult.getException() != null) {
                activity.getCsrfTokenTaskFailedWithException(taskResult.getException());
            }
        }
        // The superclass hook runs after the callbacks here.
        super.onPostExecute(taskResult);
    }
}
