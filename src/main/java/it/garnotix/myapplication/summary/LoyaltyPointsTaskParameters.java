/*
 * Builds the parameters for a GET request that fetches a wallet's fidelity card data as a String,
 * with headers built from the access token.
 */
package it.garnotix.myapplication.summary;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class LoyaltyPointsTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    /**
     * It is inserted into the request path, so for example 42 produces the path
     * accounts/42/fidelity-card.
     */
    private final long walletId;

    public LoyaltyPointsTaskParameters(String accessToken, long walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The TypeToken tells the base task to deliver the response as a String. A new parameters
        // object is built on each call, using the fields fixed at construction.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.vendor.example/wallet/v5/accounts/%s/fidelity-card", walletId),
                HttpRequestMethod.GET,
                new TypeToken<String>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
