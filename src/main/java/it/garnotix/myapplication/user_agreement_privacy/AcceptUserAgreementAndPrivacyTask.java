/*
 * Runs the combined agreement-and-privacy PUT and reports to the context that started it, which
 * the base task holds weakly. A context that has been collected fails the instanceof check, so the
 * outcome is dropped. The choice given at construction is echoed on success, so the responder
 * knows which decision the server stored.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import android.content.Context;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Sends the user's choice; results reach the context only if it implements
 * AcceptUserAgreementAndPrivacyTaskResponder.
 */
public class AcceptUserAgreementAndPrivacyTask extends BaseHttpAsyncTask<JsonObject> {

    private final boolean accepted;

    public AcceptUserAgreementAndPrivacyTask(Context context, boolean accepted) {
        super(context);
        this.accepted = accepted;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<JsonObject> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
        if (!(getContextWeakReference().get() instanceof AcceptUserAgreementAndPrivacyTaskResponder)) return;
        AcceptUserAgreementAndPrivacyTaskResponder responder = (AcceptUserAgreementAndPrivacyTaskResponder) getContextWeakReference().get();
        if (networkTaskResult.getResults() != null) {
            // Success reads the "status" member of the JSON body as a string.
            responder.acceptUserAgreementAndPrivacySucceeded(networkTaskResult.getResults().get("status").getAsString(), accepted);
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            responder.acceptUserAgreementAndPrivacyWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            responder.acceptUserAgreementAndPrivacyWithException(networkTaskResult.getException());
        }
    }
}
