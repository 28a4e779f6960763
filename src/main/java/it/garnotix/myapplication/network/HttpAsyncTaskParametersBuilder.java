package it.garnotix.myapplication.network;

/**
 * Builds the request that BaseHttpAsyncTask sends; called on the task's background thread.
 */
public interface HttpAsyncTaskParametersBuilder {
    /**
     * Returned raw. The body type comes from getResponseType().
     */
    BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters();
}
