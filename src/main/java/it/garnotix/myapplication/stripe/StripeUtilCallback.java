package it.garnotix.myapplication.stripe;

/**
 * Told when a payment needs nothing more from the back end, so the screen can start over.
 */
public interface StripeUtilCallback {
  /**
   * Called right after a canceled payment's pending row is deleted.
   */
  void syncComplete();
}
