package it.garnotix.myapplication.stripe;

import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;

/**
 * The payment method id given to the task is passed back on success so the payment can be
 * confirmed with it.
 */
public interface GetStripeClientSecretTaskCallback {
  void getPaymentIntentSuccess(GetStripeClientSecretResponseDTO response, String paymentMethodId);
  /**
   * Called when no body came back but a status code did.
   */
  void getPaymentIntentStatusCode(int httpStatusCode);
  void getPaymentIntentException(Exception e);
}
