/*
 * Runs the recharge-sizes request on the shared HTTP task base and, once it completes, passes the
 * outcome to the screen that started it, but only if that screen implements
 * RechargeSizesTaskResponder. The outcome is routed by its first non-null part, checked in order:
 * parsed body, then HTTP status code, then exception.
 */
package it.garnotix.myapplication.braintree;

import android.content.Context;

import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Fetches the recharge amounts a merchant allows; shared by every recharge screen, which must
 * implement RechargeSizesTaskResponder to receive them.
 */
public class RechargeSizesTask extends BaseHttpAsyncTask<RechargeSizesResponseDTO> {
    public RechargeSizesTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<RechargeSizesResponseDTO> networkTaskResult) {
        super.onPostExecute(networkTaskResult);

        // The context is held weakly, so it is null once the screen is gone; null fails the
        // instanceof check and the result is dropped.
        Context context = getContextWeakReference().get();
        if (!(context instanceof RechargeSizesTaskResponder)) {
            return;
        }

        RechargeSizesTaskResponder responder = (RechargeSizesTaskResponder) context;
        // At most one callback fires; if body, status code and exception are all null, none does.
        if (networkTaskResult.getResults() != null) {
            responder.rechargeSizesTaskSucceeded(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            responder.rechargeSizesTaskStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            responder.rechargeSizesTaskException(networkTaskResult.getException());
        }
    }
}
