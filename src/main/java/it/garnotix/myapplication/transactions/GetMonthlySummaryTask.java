/*
 * Fetches the monthly totals for a TransactionListActivity. It reports the parsed summary, an HTTP
 * status code or an exception back through three activity methods.
 */
package it.garnotix.myapplication.transactions;

import it.garnotix.myapplication.dto.GetMonthlySummaryTaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Fetches the monthly totals shown by TransactionListActivity and reports back to it.
 */
public class GetMonthlySummaryTask extends BaseHttpAsyncTask<GetMonthlySummaryTaskResponseDTO> {

    GetMonthlySummaryTask(TransactionListActivity callerActivity) {
        super(callerActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<GetMonthlySummaryTaskResponseDTO> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
        // The cast holds because the constructor accepts only a TransactionListActivity. A null
        // means the activity was collected, and the result is dropped.
        TransactionListActivity callerActivity = (TransactionListActivity) getContextWeakReference().get();
        if (callerActivity == null)
            return;

        // Any outcome with neither a result nor a status code goes to the exception method. Its
        // argument may then be null.
        if (networkTaskResult.getResults() != null)
            callerActivity.getMonthlySummaryTaskSucceeded(networkTaskResult.getResults());
        else if (networkTaskResult.getHttpStatusCode() != null)
            callerActivity.getMonthlySummaryTaskExecutedWithStatusCode(networkTaskResult.getHttpStatusCode());
        else
            callerActivity.getMonthlySummaryTaskFailedWithException(networkTaskResult.getException());
    }
}
