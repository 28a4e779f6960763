/*
 * Holds the access token and the wallet id, and builds from them a GET request for that wallet's
 * client token, with default headers made from the token.
 */
package it.garnotix.myapplication.braintree;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * GET of the Braintree client token for one wallet; the body is read as a raw String.
 */
public class BraintreeGetTokenTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final long walletId;

    /**
     * Package-private, so only classes in this payment package can build these parameters.
     */
    BraintreeGetTokenTaskParameters(String accessToken, long walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // %s formats the long wallet id in decimal, so wallet 42 gives a path ending in /token/42.
        // The last argument is null.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://payments.example/braintree/v1/token/%s", walletId),
                HttpRequestMethod.GET,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeaders(accessToken),
                null
        );
    }
}
