package it.garnotix.myapplication.network;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Request for BaseHttpAsyncTask; responseType is the Gson type of a 200/201 body (String for the
 * raw body), and a null requestBody sends none.
 */
public class BaseHttpAsyncTaskParameters<Results> extends HttpRequestParameters {

    /**
     * Only forwards to HttpRequestParameters, which stores every value as given.
     */
    public BaseHttpAsyncTaskParameters(String url,
                                       HttpRequestMethod requestMethod,
                                       Type responseType,
                                       HashMap<String, String> headers,
                                       String requestBody) {
        super(url, requestMethod, responseType, headers, requestBody);
    }
}
