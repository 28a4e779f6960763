package it.garnotix.myapplication.firebase;

/**
 * Told whether the push registration token reached the server.
 */
public interface SendFirebaseTokenTaskObserver {
    void firebaseTokenSentSuccessfully();
    /**
     * Called for any outcome without a body, whatever the cause.
     */
    void firebaseTokenNotSent();
}
