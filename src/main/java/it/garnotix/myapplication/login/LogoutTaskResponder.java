package it.garnotix.myapplication.login;

/**
 * Implemented by the activity whose SendTransactionsManager queue ends with a LogoutTask.
 */
public interface LogoutTaskResponder {
    /**
     * Called before the request is sent.
     */
    void logoutStarted();
    /**
     * The body is given raw; the responder maps it and moves the queue on.
     */
    void logoutSucceeded(String responseBody);
    void logoutFailedWithHttpStatusCode(int statusCode);
    void logoutFailedWithException(Exception e);
}
