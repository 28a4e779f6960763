/*
 * Holds the values of one checkout request and turns them into what the shared HTTP task sends.
 * That is a JSON body, the endpoint, POST, the DTO type the reply is parsed into, and headers
 * carrying the access token and locale. The object keeps no other state, so each call to the
 * builder method yields the same request.
 */
package it.garnotix.myapplication.satispay;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.SatispayCheckoutResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * POST body asking the back end for a Satispay charge of the given amount to the given phone
 * number.
 */
public class SatispayCheckoutTaskParameters implements HttpAsyncTaskParametersBuilder {
    /**
     * Used only to build the request headers and never written into the JSON body.
     */
    private final String accessToken;
    private final String phoneNumber;
    private final String mobileUid;
    private final long walletId;
    private final long amount;

    public SatispayCheckoutTaskParameters(String accessToken, String phoneNumber, String mobileUid, long walletId, long amount) {
        this.accessToken = accessToken;
        this.phoneNumber = phoneNumber;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
        this.amount = amount;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject jsonPayload = new JsonObject();
        // The wallet id goes out under the key accountId.
        jsonPayload.addProperty("accountId", walletId);
        // The amount is in the wallet's minor units.
        jsonPayload.addProperty("amount", amount);
        jsonPayload.addProperty("phoneNumber", phoneNumber);
        jsonPayload.addProperty("mobileUid", mobileUid);

        // The TypeToken tells the task to parse the reply into a SatispayCheckoutResponseDTO. The
        // JSON object is turned into the body string here.
        return new BaseHttpAsyncTaskParameters(
                "https://vending.service.example/braintree/v1/satispay/checkout",
                HttpRequestMethod.POST,
                new TypeToken<SatispayCheckoutResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonPayload.toString()
        );
    }
}
