/*
 * Implemented by the context that starts GetStripeRechargeStatusTask, which calls at most one of
 * these three methods per run.
 */
package it.garnotix.myapplication.stripe;

import it.garnotix.myapplication.dto.StripeRechargeStatusDTO;

public interface GetStripeRechargeStatusTaskCallback {
  void stripeRechargeStatusTaskExecutedSuccessfully(StripeRechargeStatusDTO rechargeStatus);
  void stripeRechargeStatusTaskFailedWithHttpStatusCode(int httpStatusCode);
  void stripeRechargeStatusTaskFailedWithException(Exception e);
}
