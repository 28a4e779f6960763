/*
 * Runs the HTTP request for a Satispay recharge status and passes the outcome to the calling
 * context, but only if that context implements GetSatispayRechargeStatusTaskResponder. The base
 * class post-processing runs first. A non-null result body takes priority over an HTTP status
 * code, and a status code takes priority over an exception. A result carrying none of the three
 * triggers no callback.
 */
package it.garnotix.myapplication.satispay;

import android.content.Context;

import it.garnotix.myapplication.dto.SatispayRechargeStatusDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class GetSatispayRechargeStatusTask extends BaseHttpAsyncTask<SatispayRechargeStatusDTO> {
    public GetSatispayRechargeStatusTask(Context callingContext) {
        super(callingContext);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<SatispayRechargeStatusDTO> result) {
        super.onPostExecute(result);

        Context context = getContextWeakReference().get();
        // The context is held weakly, so it may have been collected or may be of another type;
        // both cases end here without a callback.
        if (!(context instanceof GetSatispayRechargeStatusTaskResponder)) {
            return;
        }

        if (result.getResults() != null) {
            ((GetSatispayRechargeStatusTaskResponder) context).satispayRechargeStatusTaskExecutedSuccessfully(result.getResults());
        } else if (result.getHttpStatusCode() != null) {
            ((GetSatispayRechargeStatusTaskResponder) context).satispayRechargeStatusTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
        } else if (result.getException() != null) {
            ((GetSatispayRechargeStatusTaskResponder) context).satispayRechargeStatusTaskFailedWithException(result.getException());
        }
    }
}
