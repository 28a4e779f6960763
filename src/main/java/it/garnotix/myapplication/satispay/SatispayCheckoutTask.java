/*
 * Runs the Satispay checkout request through the shared HTTP task base. When it finishes, it
 * routes the parsed response, an HTTP status code or an exception to one of three activity
 * methods.
 */
package it.garnotix.myapplication.satispay;

import it.garnotix.myapplication.dto.SatispayCheckoutResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Delivers the checkout result to the SatispayActivity that started it; if the activity is gone,
 * the result is dropped.
 */
public class SatispayCheckoutTask extends BaseHttpAsyncTask<SatispayCheckoutResponseDTO> {
    SatispayCheckoutTask(SatispayActivity satispayActivity) {
        super(satispayActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<SatispayCheckoutResponseDTO> result) {
        super.onPostExecute(result);

        // The cast holds because the only constructor takes a SatispayActivity as the context.
        SatispayActivity satispayActivity = (SatispayActivity) getContextWeakReference().get();
        if (satispayActivity == null) {
            return;
        }

        // Checked in the order result, status code, exception. Only the first non-null one is
        // reported, and if all three are null no method is called.
        if (result.getResults() != null) {
            satispayActivity.satispayCheckoutTaskExecuted(result.getResults());
        } else if (result.getHttpStatusCode() != null) {
            satispayActivity.satispayCheckoutTaskStatusCode(result.getHttpStatusCode());
        } else if (result.getException() != null) {
            satispayActivity.satispayCheckoutTaskException(result.getException());
        }
    }
}
