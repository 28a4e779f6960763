/*
 * Describes the request for a wallet's approved Satispay recharge status: a GET with no body,
 * authorised by default headers built from the access token, with the reply parsed by Gson into
 * SatispayRechargeStatusDTO.
 */
package it.garnotix.myapplication.satispay;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.SatispayRechargeStatusDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class GetSatispayRechargeStatusTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final int walletId;

    public GetSatispayRechargeStatusTaskParameters(String accessToken, int walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The int wallet id becomes the last path segment in decimal, so walletId 42 gives a URL
        // ending in approved/42.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://vending.service.example/braintree/v1/satispay/transactions/approved/%s", walletId),
                HttpRequestMethod.GET,
                new TypeToken<SatispayRechargeStatusDTO>() {}.getType(),
                NetworkUtils.createDefaultHeaders(accessToken),
                null
        );
    }
}
