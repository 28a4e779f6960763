package it.garnotix.myapplication.activation;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskWithMultipleResponseTypes;
import it.garnotix.myapplication.network.NetworkTaskResultsWithMultipleResponseTypes;
import it.garnotix.self_db.model.Wallet;

/**
 * Activates a wallet; the body type depends on the status (see UserActivationTaskParameters).
 * Results reach the context only if it implements UserActivationTaskResponder.
 */
public class UserActivationTask extends BaseHttpAsyncTaskWithMultipleResponseTypes<Object> {

    private final Wallet wallet;

    public UserActivationTask(Context context, Wallet wallet) {
        super(context);
        this.wallet = wallet;
    }

    @Override
    protected void onPostExecute(NetworkTaskResultsWithMultipleResponseTypes<Object> result) {
        super.onPostExecute(result);
        // The result is dropped when the context is collected or is not a
        // UserActivationTaskResponder.
        if (!(getContextWeakReference().get() instanceof UserActivationTaskResponder)) return;
        UserActivationTaskResponder responder = (UserActivationTaskResponder) getContextWeakReference().get();
        // A status with a parsed body is a response; a status with an exception is an HTTP
        // failure; an exception alone means no response was read.
        if (result.getHttpStatusCode() != null && result.getResults() != null) {
            responder.userActivationTaskCompletedWithResponse(result.getHttpStatusCode(), result.getResults(), wallet);
        } else if (result.getHttpStatusCode() != null) {
            responder.activationTaskFailedWithHttpStatusCode(result.getHttpStatusCode(), result.getException());
        } else if (result.getException() != null) {
            responder.activationTaskFailedWithException(result.getException());
        }
    }
}
