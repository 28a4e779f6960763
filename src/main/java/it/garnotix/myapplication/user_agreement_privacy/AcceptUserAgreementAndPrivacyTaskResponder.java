package it.garnotix.myapplication.user_agreement_privacy;

/**
 * Callbacks for AcceptUserAgreementAndPrivacyTask; status is the server's "status" value and accepted the choice
 * that was sent.
 */
public interface AcceptUserAgreementAndPrivacyTaskResponder {
    /**
     * Called from onPostExecute on the main thread, at most once per task run.
     */
    void acceptUserAgreementAndPrivacySucceeded(String status, boolean accepted);
    void acceptUserAgreementAndPrivacyWithHttpStatusCode(int httpStatusCode);
    void acceptUserAgreementAndPrivacyWithException(Exception e);
}
