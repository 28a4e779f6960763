/*
 * Sends a request for a stored StripeKoTransaction and passes the outcome to a callback supplied
 * separately from the context. On success, the callback gets the response string together with the
 * same transaction object given to the constructor, so the caller can match the reply to the
 * stored transaction. Outcomes are checked in order: result, then HTTP status code, then
 * exception.
 */
package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.self_db.model.StripeKoTransaction;

import java.lang.ref.WeakReference;

public class StripeUpdateWalletStatusKoTask extends BaseHttpAsyncTask<String> {

  private final StripeKoTransaction koTransaction;
  /**
   * Held weakly so a pending task does not keep the callback's owner in memory.
   */
  private final WeakReference<StripeUpdateWalletStatusKoTaskCallback> callbackWeakReference;

  public StripeUpdateWalletStatusKoTask(Context context, StripeKoTransaction koTransaction, StripeUpdateWalletStatusKoTaskCallback callback) {
    super(context);
    this.koTransaction = koTransaction;
    this.callbackWeakReference = new WeakReference<>(callback);
  }

  @Override
  protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
    super.onPostExecute(networkTaskResult);
    StripeUpdateWalletStatusKoTaskCallback callback = callbackWeakReference.get();
    // The callback may already have been garbage collected
    if (callback == null) {
      return;
    }
    if (networkTaskResult.getResults() != null) {
      callback.stripeUpdateWalletStatusKoExecutedSuccessfully(networkTaskResult.getResults(), koTransaction);
    } else if (networkTaskResult.getHttpStatusCode() != null) {
      callback.stripeUpdateWalletStatusKoFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
    } else if (networkTaskResult.getException() != null) {
      callback.stripeUpdateWalletStatusKoFailedWithException(networkTaskResult.getException());
    }
  }
}
