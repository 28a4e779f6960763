/*
 * Holds the token and the wallet id. For each call it builds a GET with no body to the
 * payment-type path. The reply is parsed into PaymentMethodsResponseDTO, and the request carries
 * token and locale headers.
 */
package it.garnotix.myapplication.summary;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.PaymentMethodsResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Builds a GET request for the payment methods enabled for the wallet's merchant.
 */
public class PaymentMethodsListTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final int walletId;

    /**
     * Package-private, so only code in this package can create the parameters.
     */
    PaymentMethodsListTaskParameters(String accessToken, int walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // %s puts the wallet id into the path as decimal text. For example, 7 gives
        // .../payment/type/7.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.vendor.example/braintree/v2/payment/type/%s", walletId),
                HttpRequestMethod.GET,
                new TypeToken<PaymentMethodsResponseDTO>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
