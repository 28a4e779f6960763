/*
 * Sends the account deletion and hands its outcome to the activity that started it, provided that
 * activity still exists and implements DeleteAccountTaskResponder.
 */
package it.garnotix.myapplication.profile;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class DeleteAccountTask extends BaseHttpAsyncTask<DeleteAccountResponseDTO> {

    public DeleteAccountTask(AppCompatActivity callerActivity) {
        super(callerActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<DeleteAccountResponseDTO> networkTaskResult) {
        // instanceof is also false for a cleared reference; both cases return here without calling
        // super.onPostExecute.
        if (!(getContextWeakReference().get() instanceof DeleteAccountTaskResponder))
            return;
        DeleteAccountTaskResponder responder = (DeleteAccountTaskResponder) getContextWeakReference().get();
        // Results are checked before the status code and the exception; if none is set, no
        // callback runs.
        if (networkTaskResult.getResults() != null) {
            responder.deleteAccountTaskExecuted(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null)
            responder.deleteAccountTaskStatusCode(networkTaskResult.getHttpStatusCode());
        else if (networkTaskResult.getException() != null)
            responder.deleteAccountTaskException(networkTaskResult.getException());
        super.onPostExecute(networkTaskResult);
    }
}
