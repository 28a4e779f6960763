package it.garnotix.myapplication.user_agreement_privacy;

/**
 * Callbacks for AcceptPrivacyPolicyTask; status is the server's "status" value and accepted the choice
 * that was sent.
 */
public interface AcceptPrivacyPolicyTaskResponder {
    /**
     * Called from onPostExecute on the main thread, at most once per task run.
     */
    void acceptPrivacyPolicySucceeded(String status, boolean accepted);
    void acceptPrivacyPolicyWithHttpStatusCode(int httpStatusCode);
    void acceptPrivacyPolicyWithException(Exception e);
}
