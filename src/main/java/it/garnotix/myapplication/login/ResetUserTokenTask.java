/*
 * Posts the reset-token query and routes its ResetTokenDTO, or the failure, to the EnterActivity
 * that launched it.
 */
package it.garnotix.myapplication.login;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.ResetTokenDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Result goes back to an EnterActivity, which explains the failed login.
 */
public class ResetUserTokenTask extends BaseHttpAsyncTask<ResetTokenDTO> {

    ResetUserTokenTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<ResetTokenDTO> taskResult) {
        // The cast expects the task to have been built with an EnterActivity; a cleared reference
        // skips every callback.
        EnterActivity activity = (EnterActivity) getContextWeakReference().get();
        if (activity != null) {
            // The body wins over the HTTP status, which wins over the exception; at most one
            // callback runs.
            if (taskResult.getResults() != null) {
                activity.getResetUserTokenTaskSucceeded(taskResult.getResults());
            } else if (taskResult.getHttpStatusCode() != null) {
                activity.getResetUserTokenTaskFailedWithHttpStatusCode(taskResult.getHttpStatusCode());
            } else if (taskResult.getException() != null) {
                activity.getResetUserTokenTaskFailedWithException(taskResult.getException());
            }
        }
        // The superclass hook runs only after the activity callbacks.
        super.onPostExecute(taskResult);
    }
}
