package it.garnotix.myapplication.activation;

import it.garnotix.self_db.model.Wallet;

/**
 * Callbacks for UserActivationTask. A response whose status has a declared body type arrives
 * parsed; the wallet is the one passed to the task, or null when there was none.
 */
public interface UserActivationTaskResponder {
    void userActivationTaskCompletedWithResponse(int statusCode, Object responseBody, Wallet wallet);
    /**
     * e may be null.
     */
    void activationTaskFailedWithHttpStatusCode(int statusCode, Exception e);
    void activationTaskFailedWithException(Exception e);
}
