package it.garnotix.myapplication.stripe;

import it.garnotix.self_db.model.StripePendingTransaction;

/**
 * The pending transaction given to the task is echoed back on success so the caller knows which
 * record was confirmed.
 */
public interface StripeUpdateWalletTaskCallback {
  void stripeUpdateWalletExecutedSuccessfully(String json, StripePendingTransaction stripePendingTransaction);
  /**
   * Called only when no body came back; no pending transaction is passed.
   */
  void stripeUpdateWalletFailedWithHttpStatusCode(int httpStatusCode);
  void stripeUpdateWalletFailedWithException(Exception e);
}
