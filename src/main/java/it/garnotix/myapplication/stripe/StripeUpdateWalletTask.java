/*
 * Sends the outcome of a Stripe payment to the back end through the shared HTTP task. When it
 * finishes, it reports to a weakly held callback. On success the callback receives the reply text
 * together with the pending transaction given at construction. Otherwise it receives the status
 * code or the exception.
 */
package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.self_db.model.StripePendingTransaction;

import java.lang.ref.WeakReference;

public class StripeUpdateWalletTask extends BaseHttpAsyncTask<String> {

  /**
   * Not sent to the back end here. It is only echoed to the callback on success.
   */
  private final StripePendingTransaction pendingTransaction;
  /**
   * Weak, so the task does not keep the callback alive. The callback can be a different object
   * from the context given to the base class.
   */
  private final WeakReference<StripeUpdateWalletTaskCallback> callbackWeakReference;

  public StripeUpdateWalletTask(Context context, StripePendingTransaction pendingTransaction, StripeUpdateWalletTaskCallback callback) {
    super(context);
    this.pendingTransaction = pendingTransaction;
    this.callbackWeakReference = new WeakReference<>(callback);
  }

  @Override
  protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
    super.onPostExecute(networkTaskResult);
    // A collected callback drops the result silently.
    StripeUpdateWalletTaskCallback callback = callbackWeakReference.get();
    if (callback == null) {
      return;
    }
    // Only the first non-null of result, status code and exception is reported.
    if (networkTaskResult.getResults() != null) {
      callback.stripeUpdateWalletExecutedSuccessfully(networkTaskResult.getResults(), pendingTransaction);
    } else if (networkTaskResult.getHttpStatusCode() != null) {
      callback.stripeUpdateWalletFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
    } else if (networkTaskResult.getException() != null) {
      callback.stripeUpdateWalletFailedWithException(networkTaskResult.getException());
    }
  }
}
