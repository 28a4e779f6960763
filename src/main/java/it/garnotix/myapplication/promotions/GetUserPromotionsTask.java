/*
 * Hands the result of the promotions fetch back to the PromotionsActivity that started it. Each
 * non-null part of the result (parsed promotions, HTTP status code, exception) is checked on its
 * own and fires its own callback. The caller is read through the base class's weak reference.
 */
package it.garnotix.myapplication.promotions;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.PromotionsDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class GetUserPromotionsTask extends BaseHttpAsyncTask<PromotionsDTO> {

    GetUserPromotionsTask(AppCompatActivity callerActivity) {
        super(callerActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<PromotionsDTO> networkTaskResult) {
        // The cast assumes the caller is a PromotionsActivity; the null check covers a caller that
        // is no longer referenced.
        PromotionsActivity callerActivity = (PromotionsActivity) getContextWeakReference().get();
        if (callerActivity != null) {
            if (networkTaskResult.getResults() != null)
                callerActivity.getUserPromotionsTaskSucceeded(networkTaskResult.getResults());
            if (networkTaskResult.getHttpStatusCode() != null)
                callerActivity.getUserPromotionsTaskFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
            if (networkTaskResult.getException() != null)
                callerActivity.getUserPromotionsTaskFailedWithException(networkTaskResult.getException());
        }
    }
}
