/*
 * Callbacks a context implements to receive a loyalty points request's outcome.
 */
package it.garnotix.myapplication.summary;

public interface LoyaltyPointsResponder {
    void loyaltyPointsTaskSucceeded(String loyaltyPoints);
    void loyaltyPointsTaskFailedWithHttpStatusCode(int httpStatusCode);
    void loyaltyPointsTaskFailedWithException(Exception exception);
}
