/*
 * Fetches the payment methods for a SummaryActivity. It reports the parsed list, an HTTP status
 * code or an exception through three activity methods.
 */
package it.garnotix.myapplication.summary;

import it.garnotix.myapplication.dto.PaymentMethodsResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class PaymentMethodsListTask extends BaseHttpAsyncTask<PaymentMethodsResponseDTO> {
    /**
     * The constructor parameter type ensures the context held by the base class is a
     * SummaryActivity, which makes the later cast hold.
     */
    PaymentMethodsListTask(SummaryActivity summaryActivity) {
        super(summaryActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<PaymentMethodsResponseDTO> networkTaskResult) {
        super.onPostExecute(networkTaskResult);

        // The activity is held weakly; if it is gone, the result is dropped.
        SummaryActivity summaryActivity = (SummaryActivity) getContextWeakReference().get();
        if (summaryActivity == null)
            return;

        // Checked in the order result, status code, exception. If none is set, no method is
        // called.
        if (networkTaskResult.getResults() != null) {
            summaryActivity.paymentMethodsListTaskSucceeded(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            summaryActivity.paymentMethodsListTaskStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            summaryActivity.paymentMethodsListTaskException(networkTaskResult.getException());
        }
    }
}
