package it.garnotix.myapplication.user_agreement_privacy;

/**
 * Callbacks for AcceptUserAgreementTask; status is the server's "status" value and accepted the choice
 * that was sent.
 */
public interface AcceptUserAgreementTaskResponder {
    /**
     * Called from onPostExecute on the main thread, at most once per task run.
     */
    void acceptUserAgreementSucceeded(String status, boolean accepted);
    void acceptUserAgreementWithHttpStatusCode(int httpStatusCode);
    void acceptUserAgreementWithException(Exception e);
}
