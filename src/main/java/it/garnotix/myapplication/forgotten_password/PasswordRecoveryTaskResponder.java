/*
 * Callbacks PasswordRecoveryTask uses to report a result, an HTTP status, or an exception.
 */
package it.garnotix.myapplication.forgotten_password;

public interface PasswordRecoveryTaskResponder {
    void passwordRecoveryTaskSucceeded(String result);
    void passwordRecoveryTaskFailedWithHttpStatusCode(int httpStatusCode);
    void passwordRecoveryTaskFailedWithException(Exception e);
}
