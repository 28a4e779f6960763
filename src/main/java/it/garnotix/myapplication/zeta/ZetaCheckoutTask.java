/*
 * Sends the Zeta checkout request through BaseHttpAsyncTask and, once it finishes, hands the
 * outcome to the ZetaActivity given at construction through at most one of its three checkout
 * callbacks.
 */
package it.garnotix.myapplication.zeta;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Delivers the checkout result to the ZetaActivity that started it; if the activity is gone, the
 * result is dropped.
 */
public class ZetaCheckoutTask extends BaseHttpAsyncTask<ZetaCheckoutResponseDTO> {
    ZetaCheckoutTask(ZetaActivity zetaActivity) {
        super(zetaActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<ZetaCheckoutResponseDTO> result) {
        super.onPostExecute(result);

        ZetaActivity zetaActivity = (ZetaActivity) getContextWeakReference().get();
        if (zetaActivity == null) {
            return;
        }

        // Results win over a status code, and a status code wins over an exception; if all three
        // are null, nothing is called.
        if (result.getResults() != null) {
            zetaActivity.zetaCheckoutTaskExecuted(result.getResults());
        } else if (result.getHttpStatusCode() != null) {
            zetaActivity.zetaCheckoutTaskStatusCode(result.getHttpStatusCode());
        } else if (result.getException() != null) {
            zetaActivity.zetaCheckoutTaskException(result.getException());
        }
    }
}
