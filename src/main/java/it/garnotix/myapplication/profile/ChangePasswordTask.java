/*
 * Delivers the outcome of an asynchronous password-change HTTP call to the activity that started
 * it, but only if that activity implements ChangePasswordTaskResponder. At most one responder
 * callback fires, picked in the order parsed results, then HTTP status code, then exception. The
 * base class's own post-execute step runs afterwards.
 */
package it.garnotix.myapplication.profile;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class ChangePasswordTask extends BaseHttpAsyncTask<ChangePasswordResponseDTO> {

    public ChangePasswordTask(AppCompatActivity callerActivity) {
        super(callerActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<ChangePasswordResponseDTO> networkTaskResult) {
        // A cleared reference yields null, which also fails instanceof, so a caller that is gone,
        // or one that is not a responder, returns here before the base step.
        if (!(getContextWeakReference().get() instanceof ChangePasswordTaskResponder))
            return;
        ChangePasswordTaskResponder responder = (ChangePasswordTaskResponder) getContextWeakReference().get();
        if (responder != null) {
            if (networkTaskResult.getResults() != null) {
                responder.changePasswordTaskExecuted(networkTaskResult.getResults());
            } else if (networkTaskResult.getHttpStatusCode() != null)
                responder.changePasswordTaskStatusCode(networkTaskResult.getHttpStatusCode());
            else if (networkTaskResult.getException() != null)
                responder.changePasswordTaskException(networkTaskResult.getException());
        }
        super.onPostExecute(networkTaskResult);
    }
}
