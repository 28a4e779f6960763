/*
 * Async HTTP task for the password-recovery request, with a String result. After the base class
 * handles completion, it hands the outcome to the starting context only if that context is still
 * alive and implements PasswordRecoveryTaskResponder. A result takes priority over a status code,
 * and a status code over an exception; if all are null, no callback runs.
 */
package it.garnotix.myapplication.forgotten_password;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class PasswordRecoveryTask extends BaseHttpAsyncTask<String> {
    PasswordRecoveryTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
        // The context is held weakly; if it was collected or is not a responder, the result is
        // dropped.
        if (!(getContextWeakReference().get() instanceof PasswordRecoveryTaskResponder)) return;
        PasswordRecoveryTaskResponder responder = (PasswordRecoveryTaskResponder) getContextWeakReference().get();
        if (networkTaskResult.getResults() != null) {
            responder.passwordRecoveryTaskSucceeded(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            responder.passwordRecoveryTaskFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            responder.passwordRecoveryTaskFailedWithException(networkTaskResult.getException());
        }
    }
}
