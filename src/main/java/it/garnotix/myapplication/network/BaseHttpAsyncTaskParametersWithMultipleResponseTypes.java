/*
 * Holds one request: its URL, method, headers, optional body, and a SparseArray that maps each
 * HTTP status code to the type its response body is parsed into. It implements the builder
 * interface by returning itself, so it can be handed straight to
 * BaseHttpAsyncTaskWithMultipleResponseTypes. The headers map and the type array are stored as
 * given, so changes the caller makes to them later are seen when the task reads them.
 */
package it.garnotix.myapplication.network;

import android.util.SparseArray;

import java.lang.reflect.Type;
import java.util.HashMap;

public class BaseHttpAsyncTaskParametersWithMultipleResponseTypes
        implements HttpAsyncTaskParametersBuilderWithMultipleResponseTypes {

    private final String url;
    /**
     * When null, no body is sent.
     */
    private final String requestBody;
    private final HttpRequestMethod requestMethod;
    private final HashMap<String, String> headers;
    /**
     * Keyed by status code; if a 404 arrives and only 200 is mapped, the task returns
     * ResponseDTOClassNotFoundException with code 404.
     */
    private final SparseArray<Type> responseTypes;

    public BaseHttpAsyncTaskParametersWithMultipleResponseTypes(String url,
                                                                HttpRequestMethod requestMethod,
                                                                SparseArray<Type> responseTypes,
                                                                HashMap<String, String> headers,
                                                                String requestBody) {
        this.url = url;
        this.requestBody = requestBody;
        this.requestMethod = requestMethod;
        this.headers = headers;
        this.responseTypes = responseTypes;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public HashMap<String, String> getHeaders() { return headers; }

    public SparseArray<Type> getResponseTypes() {
        return responseTypes;
    }

    /**
     * Returns itself, because this object is already the finished parameter set.
     */
    @Override
    public BaseHttpAsyncTaskParametersWithMultipleResponseTypes getHttpAsyncTaskParameters() {
        return this;
    }
}
