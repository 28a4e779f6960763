/*
 * Runs a network request and sends the resulting StripeRechargeStatusDTO to the context that
 * started it, but only if that context implements GetStripeRechargeStatusTaskCallback. Outcomes
 * are checked in a fixed order: a non-null result first, then an HTTP status code, then an
 * exception. If none of them is set, no callback is made.
 */
package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.dto.StripeRechargeStatusDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class GetStripeRechargeStatusTask extends BaseHttpAsyncTask<StripeRechargeStatusDTO> {
  public GetStripeRechargeStatusTask(Context context) {
    super(context);
  }

  @Override
  protected void onPostExecute(NetworkTaskResult<StripeRechargeStatusDTO> networkTaskResult) {
    super.onPostExecute(networkTaskResult);
    Context context = getContextWeakReference().get();
    // A context that has been collected (get() returns null) fails this instanceof check, as does
    // one without the callback, so in both cases the outcome is dropped without notice.
    if (!(context instanceof GetStripeRechargeStatusTaskCallback)) {
      return;
    }
    if (networkTaskResult.getResults() != null) {
      ((GetStripeRechargeStatusTaskCallback) context).stripeRechargeStatusTaskExecutedSuccessfully(networkTaskResult.getResults());
    } else if (networkTaskResult.getHttpStatusCode() != null) {
      ((GetStripeRechargeStatusTaskCallback) context).stripeRechargeStatusTaskFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
    } else if (networkTaskResult.getException() != null) {
      ((GetStripeRechargeStatusTaskCallback) context).stripeRechargeStatusTaskFailedWithException(networkTaskResult.getException());
    }
  }
}
