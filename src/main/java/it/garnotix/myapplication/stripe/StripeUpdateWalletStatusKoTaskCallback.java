/*
 * Receives the outcome of StripeUpdateWalletStatusKoTask. The success method gets the response
 * string, named paymentId here, together with the transaction the task was built for.
 */
package it.garnotix.myapplication.stripe;

import it.garnotix.self_db.model.StripeKoTransaction;

public interface StripeUpdateWalletStatusKoTaskCallback {
  void stripeUpdateWalletStatusKoExecutedSuccessfully(String paymentId, StripeKoTransaction koTransaction);
  void stripeUpdateWalletStatusKoFailedWithHttpStatusCode(int httpStatusCode);
  void stripeUpdateWalletStatusKoFailedWithException(Exception e);
}
