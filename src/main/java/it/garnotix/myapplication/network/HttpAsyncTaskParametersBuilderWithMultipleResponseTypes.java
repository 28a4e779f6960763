package it.garnotix.myapplication.network;

/**
 * Builds the request that BaseHttpAsyncTaskWithMultipleResponseTypes sends.
 */
public interface HttpAsyncTaskParametersBuilderWithMultipleResponseTypes {
    /**
     * The returned object describes the whole request to send.
     */
    BaseHttpAsyncTaskParametersWithMultipleResponseTypes getHttpAsyncTaskParameters();
}
