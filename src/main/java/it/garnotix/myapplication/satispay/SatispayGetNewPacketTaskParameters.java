package it.garnotix.myapplication.satispay;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * POST body for requesting the new balance packet of a charge paid in the Satispay app.
 */
public class SatispayGetNewPacketTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String mobileUid;
    private final String annotatedChargeId;
    private final long walletId;
    /**
     * Not sent in the payload; only exposed through getAmount for the caller.
     */
    private final long amount;


    public SatispayGetNewPacketTaskParameters(String accessToken, String annotatedChargeId, String mobileUid, long walletId, long amount) {
        this.accessToken = accessToken;
        this.annotatedChargeId = annotatedChargeId;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
        this.amount = amount;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject jsonPayload = new JsonObject();
        // The wallet id is sent under the key accountId.
        jsonPayload.addProperty("accountId", walletId);
        jsonPayload.addProperty("chargeId", annotatedChargeId);
        jsonPayload.addProperty("mobileUid", mobileUid);

        // The response is read as a raw String, and the headers also carry the locale.
        return new BaseHttpAsyncTaskParameters(
                "https://vending.service.example/braintree/v3/satispay/balance",
                HttpRequestMethod.POST,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonPayload.toString()
        );
    }

    public long getWalletId() {
        return walletId;
    }

    public String getAnnotatedChargeId() {
        return annotatedChargeId;
    }

    public long getAmount() {
        return amount;
    }
}
