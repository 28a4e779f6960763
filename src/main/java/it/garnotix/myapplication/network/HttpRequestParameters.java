/*
 * Carries the five parts of an HTTP request that the parameter subclasses pass up through super:
 * URL, verb, response type, headers and optional body. Each field is final and set once by the
 * constructor.
 */
package it.garnotix.myapplication.network;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Immutable request description. The getters live in this non-generic class so that a raw
 * BaseHttpAsyncTaskParameters still returns HashMap<String, String> from getHeaders().
 */
public class HttpRequestParameters {

    private final String url;
    private final HttpRequestMethod requestMethod;
    private final Type responseType;
    private final HashMap<String, String> headers;
    private final String requestBody;

    /**
     * Package-private, so code outside the network package builds requests through
     * BaseHttpAsyncTaskParameters.
     */
    HttpRequestParameters(String url,
                          HttpRequestMethod requestMethod,
                          Type responseType,
                          HashMap<String, String> headers,
                          String requestBody) {
        this.url = url;
        this.requestMethod = requestMethod;
        this.responseType = responseType;
        this.headers = headers;
        this.requestBody = requestBody;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public Type getResponseType() {
        return responseType;
    }

    /**
     * Returns the map the constructor received, so later changes made through either reference
     * show up in the request.
     */
    public HashMap<String, String> getHeaders() { return headers; }

    public String getRequestBody() {
        return requestBody;
    }
}
