/*
 * Builds the request description for a POST that registers a Firebase registration token for a
 * user with the wallet backend. The body is a JSON object holding userId and registrationToken.
 * The headers come from NetworkUtils and carry the access token and the locale. The response is
 * typed as a plain String.
 */
package it.garnotix.myapplication.firebase;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class SendFirebaseTokenTaskParameters implements HttpAsyncTaskParametersBuilder {

    /**
     * Credentials and payload are captured once in the constructor and read each time the
     * parameters are built.
     */
    private final String accessToken;
    private final String firebaseToken;
    private final long userId;

    public SendFirebaseTokenTaskParameters(String accessToken, String firebaseToken, long userId) {
        this.accessToken = accessToken;
        this.firebaseToken = firebaseToken;
        this.userId = userId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        BaseHttpAsyncTaskParameters sendTokenTaskParameters = null;
        JsonObject requestJsonObject = new JsonObject();
        requestJsonObject.addProperty("userId", userId);
        requestJsonObject.addProperty("registrationToken", firebaseToken);

        String url = "https://backend.example/wallet/v1/accounts/notification/token";
        // The anonymous TypeToken subclass lets Gson keep String as the response type at runtime;
        // the body is handed over already serialized to JSON text.
        sendTokenTaskParameters = new BaseHttpAsyncTaskParameters(url
                , HttpRequestMethod.POST
                , new TypeToken<String>(){}.getType()
                , NetworkUtils.createDefaultHeadersWithLocale(accessToken)
                , requestJsonObject.toString());
        return sendTokenTaskParameters;
    }
}
