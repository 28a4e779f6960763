/*
 * Runs the payment intent request. When it finishes, it reports to the context as a
 * GetStripeClientSecretTaskCallback: the parsed response with the stored payment method id, an
 * HTTP status code, or an exception.
 */
package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class GetStripeClientSecretTask extends BaseHttpAsyncTask<GetStripeClientSecretResponseDTO> {
  /**
   * Not used in the request. It is kept only to be handed back beside a successful response.
   */
  private final String paymentMethodId;

  GetStripeClientSecretTask(Context context, String paymentMethodId) {
    super(context);
    this.paymentMethodId = paymentMethodId;
  }

  @Override
  protected void onPostExecute(NetworkTaskResult<GetStripeClientSecretResponseDTO> networkTaskResult) {
    super.onPostExecute(networkTaskResult);
    Context context = getContextWeakReference().get();
    // Ends here when the context was collected, since instanceof is false for null, or when the
    // context does not implement the callback.
    if (!(context instanceof GetStripeClientSecretTaskCallback)) {
      return;
    }
    // Only the first non-null of result, status code and exception is reported. If all three are
    // null, nothing is called.
    if (networkTaskResult.getResults() != null) {
      ((GetStripeClientSecretTaskCallback) context).getPaymentIntentSuccess(networkTaskResult.getResults(), paymentMethodId);
    } else if (networkTaskResult.getHttpStatusCode() != null) {
      ((GetStripeClientSecretTaskCallback) context).getPaymentIntentStatusCode(networkTaskResult.getHttpStatusCode());
    } else if (networkTaskResult.getException() != null) {
      ((GetStripeClientSecretTaskCallback) context).getPaymentIntentException(networkTaskResult.getException());
    }
  }
}
