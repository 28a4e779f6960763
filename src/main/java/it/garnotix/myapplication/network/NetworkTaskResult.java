package it.garnotix.myapplication.network;

/**
 * Outcome of a BaseHttpAsyncTask: exactly one of results, HTTP status code or exception is set.
 */
public class NetworkTaskResult<Results> {

    /**
     * Each constructor sets one field and leaves the others null. Callers test the fields in turn.
     */
    private Results results;
    private Integer httpStatusCode;
    private Exception exception;

    /**
     * A null results leaves all three fields null.
     */
    public NetworkTaskResult(Results results) {
        this.results = results;
    }

    public NetworkTaskResult(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public NetworkTaskResult(Exception exception) {
        this.exception = exception;
    }

    public Results getResults() {
        return results;
    }

    /**
     * Null unless the server answered with a code other than 200 or 201.
     */
    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public Exception getException() {
        return exception;
    }
}
