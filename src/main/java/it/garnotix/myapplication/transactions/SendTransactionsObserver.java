package it.garnotix.myapplication.transactions;

/**
 * Receives the outcome of SendTransactionsTask and SendBackupTransactionsTask: the response body,
 * an HTTP status code or an exception.
 */
public interface SendTransactionsObserver {

    /**
     * Backup callbacks are kept apart from the regular ones.
     */
    void sendBackupTransactionsTaskSuccessful(String responseAsString);

    void sendBackupTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode);

    void sendBackupTransactionsTaskFailedWithException(Exception exception);

    /**
     * Only the regular success callback gets back the fields the task was started with.
     */
    void sendTransactionsTaskSuccessful(String responseAsString, SendTransactionsTaskFields fields);

    void sendTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode);

    void sendTransactionsTaskFailedWithException(Exception exception);
}
