/*
 * Hands the result of a login HTTP request to the EnterActivity that started it, once the base
 * task has finished its work. The activity comes from the base class's weak reference, and nothing
 * is delivered when that lookup yields null.
 */
package it.garnotix.myapplication.login;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class UserLoginTask extends BaseHttpAsyncTask<String> {

    UserLoginTask (AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> taskResult) {
        // The cast throws ClassCastException if this task was built with any activity other than
        // an EnterActivity.
        EnterActivity activity = (EnterActivity) getContextWeakReference().get();
        if (activity != null) {
            // Only one callback fires, in this order of priority: exception, then status code,
            // then results. When all three are null, no callback fires.
            if (taskResult.getException() != null) {
                activity.userLoginTaskFailedWithException(taskResult.getException());
            } else if (taskResult.getHttpStatusCode() != null) {
                activity.userLoginTaskFailedWithHttpStatusCode(taskResult.getHttpStatusCode());
            } else if (taskResult.getResults() != null) {
                activity.userLoginTaskSucceeded(taskResult.getResults());
            }
        }
        super.onPostExecute(taskResult);
    }
}
