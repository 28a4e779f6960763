/*
 * Builds the authenticated POST that sends credit from one wallet: the wallet id ends the URL, the
 * JSON body holds amount, receiverEmail and message, and the reply is parsed as P2PDTO.
 */
package it.garnotix.myapplication.p2p_send;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.self_db.model.Wallet;

/**
 * POST body sending credit from the sender's wallet to the wallet another user has with the same
 * merchant.
 */
public class P2PSendTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String amount;
    private final String receiverEmail;
    private final String message;
    private final Wallet wallet;

    /**
     * Package-private; amount is the text the user typed, and wallet supplies both the id and the
     * decimal places.
     */
    P2PSendTaskParameters(String accessToken, String amount, String receiverEmail, String message, Wallet wallet) {
        this.accessToken = accessToken;
        this.amount = amount;
        this.receiverEmail = receiverEmail;
        this.message = message;
        this.wallet = wallet;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // parseDouble throws NumberFormatException for text such as "" or "12,50" before any
        // request is built. Math.round absorbs binary rounding: "0.29" times 100 is
        // 28.999999999999996, which rounds to 29 rather than truncating to 28.
        JsonObject requestJson = new JsonObject();
        // The typed amount, e.g. "12.50", is sent in the wallet's smallest units (1250 with 2
        // decimal places).
        requestJson.addProperty("amount", Math.round(Double.parseDouble(amount) * Math.pow(10, wallet.getDecimalPlaces())));
        requestJson.addProperty("receiverEmail", receiverEmail);
        requestJson.addProperty("message", message);

        // The same wallet's id forms the path, e.g. .../p2p/send/15 for wallet 15.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-backend.example/wallet/v3/accounts/p2p/send/%s", wallet.getId()),
                HttpRequestMethod.POST,
                new TypeToken<P2PDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                requestJson.toString());
    }
}
