package it.garnotix.myapplication.network;

/**
 * Outcome of a BaseHttpAsyncTaskWithMultipleResponseTypes: the status code (null when no response
 * was had) with either the parsed body or an exception.
 */
public class NetworkTaskResultsWithMultipleResponseTypes<Results> {

    private Integer httpStatusCode;
    private Results results;
    private Exception exception;

    /**
     * No response came back, so the status code stays null.
     */
    public NetworkTaskResultsWithMultipleResponseTypes(Exception exception) {
        this.exception = exception;
    }

    /**
     * A response arrived but could not be used. Its code is kept with the exception.
     */
    public NetworkTaskResultsWithMultipleResponseTypes(int httpStatusCode, Exception exception) {
        this.httpStatusCode = httpStatusCode;
        this.exception = exception;
    }

    /**
     * Keeps the code alongside the parsed body.
     */
    public NetworkTaskResultsWithMultipleResponseTypes(int httpStatusCode, Results results) {
        this.httpStatusCode = httpStatusCode;
        this.results = results;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public Results getResults() {
        return results;
    }

    public Exception getException() {
        return exception;
    }
}
