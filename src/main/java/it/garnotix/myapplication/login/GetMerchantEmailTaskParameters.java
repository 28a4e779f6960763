package it.garnotix.myapplication.login;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * A GET of the merchant's e-mail address; the body of the response is the address itself.
 */
public class GetMerchantEmailTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;

    public GetMerchantEmailTaskParameters(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(
                "https://api.vending.example/wallet/v1/merchant/email",
                HttpRequestMethod.GET,
                new TypeToken<String>() {
                }.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
