/*
 * Collects what a checkout request needs when it is built and turns it into a request description
 * on demand: a JSON body of the wallet id, amount and mobileUid, the checkout endpoint, the type
 * Gson parses the reply into, and headers NetworkUtils builds from the access token.
 */
package it.garnotix.myapplication.zeta;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * POST body asking the back end for a Zeta payment page for the chosen amount.
 */
public class ZetaCheckoutTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String amount;
    private final String mobileUid;
    private final int walletId;

    ZetaCheckoutTaskParameters(String accessToken, String amount, String mobileUid, int walletId) {
        this.accessToken = accessToken;
        this.amount = amount;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The amount is a String, so it is sent as a JSON string: "5" becomes "amount":"5", not a
        // number.
        JsonObject jsonPayload = new JsonObject();
        // The wallet id goes out under the key accountId, as a JSON number.
        jsonPayload.addProperty("accountId", walletId);
        // The amount as chosen in the spinner, in whole currency units.
        jsonPayload.addProperty("amount", amount);
        jsonPayload.addProperty("mobileUid", mobileUid);

        return new BaseHttpAsyncTaskParameters(
                "https://vending.example/braintree/v1/zeta/checkout",
                HttpRequestMethod.POST,
                new TypeToken<ZetaCheckoutResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonPayload.toString()
        );
    }
}
