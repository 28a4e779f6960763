/*
 * Fetches the list of loyalty-card recharges for a LoyaltyCardRechargesListActivity and passes the
 * parsed list, or the failure, back to it.
 */
package it.garnotix.myapplication.loyalty_card;

import it.garnotix.myapplication.dto.LoyaltyRechargesListResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class LoyaltyCardRechargesTask extends BaseHttpAsyncTask<LoyaltyRechargesListResponseDTO> {
    /**
     * Takes the concrete activity type, so the later cast back from the weak reference matches it.
     */
    LoyaltyCardRechargesTask(LoyaltyCardRechargesListActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<LoyaltyRechargesListResponseDTO> networkTaskResult) {
        // The superclass hook runs before the result is routed.
        super.onPostExecute(networkTaskResult);

        // The activity is held weakly; if it is gone, the result is dropped.
        LoyaltyCardRechargesListActivity activity = (LoyaltyCardRechargesListActivity) getContextWeakReference().get();
        if (activity == null)
            return;

        // Checked in the order body, HTTP status, exception; at most one callback fires, and none
        // fires if all three are null.
        if (networkTaskResult.getResults() != null) {
            activity.loyaltyCardRechargesTaskSucceeded(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            activity.loyaltyCardRechargesTaskFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            activity.loyaltyCardRechargesTaskFailedWithException(networkTaskResult.getException());
        }
    }
}
