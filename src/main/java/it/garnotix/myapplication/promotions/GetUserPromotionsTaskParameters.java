/*
 * Describes the GET request that fetches the promotions of one merchant. The merchant id is placed
 * in the URL path, the headers carry the access token and locale, and the request has no body. The
 * response is to be deserialized as a PromotionsDTO.
 */
package it.garnotix.myapplication.promotions;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.PromotionsDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class GetUserPromotionsTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final String merchantId;

    GetUserPromotionsTaskParameters(String accessToken, String merchantId) {
        this.accessToken = accessToken;
        this.merchantId = merchantId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.app.example/wallet/v7/promotions/merchant/%s", merchantId),
                HttpRequestMethod.GET,
                new TypeToken<PromotionsDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
