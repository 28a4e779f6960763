/*
 * Builds the authenticated GET request whose JSON reply GetMerchantEmailTask reads.
 */
package it.garnotix.myapplication.login;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * A GET of the e-mail address of the merchant of the user's wallets, in the JSON field "email".
 */
public class GetMerchantEmailTaskParameters implements HttpAsyncTaskParametersBuilder {

    /**
     * Captured at construction, so a token refreshed later is not seen by this instance.
     */
    private final String accessToken;

    public GetMerchantEmailTaskParameters(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The default headers carry this access token plus the locale; the JsonObject response
        // type lets the caller read the field directly, and the final null means no request body.
        return new BaseHttpAsyncTaskParameters(
                "https://api.vending.example/wallet/v1/merchant/email",
                HttpRequestMethod.GET,
                new TypeToken<JsonObject>() {
                }.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
