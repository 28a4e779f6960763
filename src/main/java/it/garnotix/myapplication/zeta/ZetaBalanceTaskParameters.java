/*
 * Collects what a balance request needs when it is built and turns it into a request description
 * on demand: a JSON body of the wallet id, transaction id and mobileUid, the balance endpoint, the
 * type Gson parses the reply into, and headers NetworkUtils builds from the access token.
 */
package it.garnotix.myapplication.zeta;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * POST body asking the back end for the wallet's new balance and packets after a paid Zeta
 * transaction.
 */
public class ZetaBalanceTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String transactionId;
    private final String mobileUid;
    private final int walletId;

    ZetaBalanceTaskParameters(String accessToken, String transactionId, String mobileUid, int walletId) {
        this.accessToken = accessToken;
        this.transactionId = transactionId;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject jsonPayload = new JsonObject();
        // The wallet id goes out under the key accountId, as a JSON number.
        jsonPayload.addProperty("accountId", walletId);
        jsonPayload.addProperty("transactionId", transactionId);
        jsonPayload.addProperty("mobileUid", mobileUid);

        // The anonymous TypeToken subclass keeps the generic type, so the reply body can be read
        // as ZetaBalanceResponseDTO.
        return new BaseHttpAsyncTaskParameters(
                "https://vending.example/braintree/v3/zeta/balance",
                HttpRequestMethod.POST,
                new TypeToken<ZetaBalanceResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonPayload.toString()
        );
    }
}
