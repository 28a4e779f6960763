/*
 * Builds the parameters of a login POST to a fixed URL. The body is multipart/form-data with
 * username, password, CSRF token, client id and sender as text parts, and the response is read as
 * a String. The constructor only stores the values. Each call to getHttpAsyncTaskParameters makes
 * a fresh boundary, puts it in the Content-Type header and passes it to buildRequestBody, so the
 * header and the body always agree.
 */
package it.garnotix.myapplication.login;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;

import java.util.HashMap;
import java.util.UUID;

public class UserLoginTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String LOGTAG = "UserLoginTaskP";
    private static final String LINE_FEED = "\r\n";

    private final String username;
    private final String password;
    private final String _csrf;
    private final String client_id;
    private final String sender;

    public UserLoginTaskParameters(String username, String password, String _csrf, String client_id, String sender) {
        this.username = username;
        this.password = password;
        this._csrf = _csrf;
        this.client_id = client_id;
        this.sender = sender;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // HashMap iteration order is unspecified, so the parts may appear in the body in a
        // different order from these puts.
        HashMap<String, String> bodyParamsAsKeyValue = new HashMap<>();
        bodyParamsAsKeyValue.put("username", username);
        bodyParamsAsKeyValue.put("password", password);
        bodyParamsAsKeyValue.put("_csrf", _csrf);
        bodyParamsAsKeyValue.put("client_id", client_id);
        bodyParamsAsKeyValue.put("sender", sender);

        HashMap<String, String> httpHeaders = new HashMap<>();

        // random multipart boundary
        String confine = UUID.randomUUID().toString();
        // The boundary named in this header must be the one passed to buildRequestBody below, or
        // the body could not be split into its parts.
        httpHeaders.put("Content-Type", "multipart/form-data; boundary="+confine);
        httpHeaders.put("Accept", "*/*");
        httpHeaders.put("Connection", "keep-alive");

        String requestBody = buildRequestBody(confine, bodyParamsAsKeyValue);

        return new BaseHttpAsyncTaskParameters(
                "https://api.vending.example/uaa/login",
                HttpRequestMethod.POST,
                new TypeToken<String>(){}.getType(),
                httpHeaders,
                requestBody
        );
    }

    /**
     * Each entry becomes one part: "--" and the boundary, a Content-Disposition line naming the
     * key, a Content-Type line, a blank line, then the raw value, with every line ending in CRLF.
     * A null value is appended as the text "null".
     */
    private String buildRequestBody(String confine, HashMap<String, String> bodyValues) {
        StringBuilder body = new StringBuilder();

        for (String key : bodyValues.keySet()) {
            body.append("--")
                    .append(confine)
                    .append(LINE_FEED)
                    .append("Content-Disposition: form-data; name=\"")
                    .append(key)
                    .append("\"")
                    .append(LINE_FEED)
                    .append("Content-Type: text/plain;")
                    .append(LINE_FEED)
                    .append(LINE_FEED)
                    .append(bodyValues.get(key))
                    .append(LINE_FEED);
        }

        // The closing delimiter has "--" on both sides of the boundary and is written once after
        // all parts, even for an empty map.
        body.append("--")
                .append(confine)
                .append("--")
                .append(LINE_FEED);
        Log.d(LOGTAG, "Login request body built");
        return body.toString();
    }
}
