/*
 * Builds the HTTP request that uploads a list of locally stored transactions for one wallet to the
 * wallet service. getHttpAsyncTaskParameters builds a JSON body with three parts: the
 * mobileDetails and appDetails objects built from the shared preferences, and a selfBlueRequests
 * array holding one object per transaction. Each of those objects mixes the transaction's own
 * fields with the user's name and email from preferences and the wallet's location code and
 * merchant id. The body is sent as a POST to a path that embeds the wallet id, with default
 * headers built from the stored access token, and the response is typed as a plain String.
 */
package it.garnotix.myapplication.transactions;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

/**
 * Specifica i dettagli dell'http request effettuata per inviare le richieste al wallet service
 */
public class SendTransactionsTaskParameters implements HttpAsyncTaskParametersBuilder {

    private static final String LOG_TAG = "SendTransactionsParams";
    private final SharedPreferences preferences;
    private final List<Transazione> transactions;
    private final Wallet wallet;

    /**
     * Keeps the list by reference and reads it only when getHttpAsyncTaskParameters runs, so the
     * body reflects the list's contents at that moment.
     */
    SendTransactionsTaskParameters(List<Transazione> transactions, SharedPreferences preferences, Wallet wallet) {
        this.preferences = preferences;
        this.transactions = transactions;
        this.wallet = wallet;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // These boxed values may be null; Gson's addProperty writes a null Number as JSON null
        // rather than failing.
        Long locationCode = wallet.getLocationCode();
        Long merchantId = wallet.getMerchantId();
        JsonObject mainTransactionRequest = new JsonObject();

        JsonObject mobileDetails = Util.createMobileDetailsObjectNode(preferences); //oggetto da inserire nel campo mobileDetails
        JsonObject appDetails = Util.createAppDetailsObjectNode(preferences); //oggetto da inserire nel campo appDetails

        mainTransactionRequest.add("mobileDetails", mobileDetails);
        mainTransactionRequest.add("appDetails", appDetails);

        JsonArray selfBlueRequests = new JsonArray();

        // With an empty list nothing is looked up, but the empty array is still added, so the body
        // carries "selfBlueRequests": [].
        if(!transactions.isEmpty()) {
            //Aggiungiamo tutte le transazioni nell'array del nodo selfBlueRequests
            String firstName = preferences.getString("firstName", null);
            String lastName = preferences.getString("lastName", null);
            String email = preferences.getString("email", null);

            // Array order follows the list order, one JSON object per transaction.
            for(Transazione transactionToSend : transactions) {
                JsonObject jsonTransaction = new JsonObject();
                jsonTransaction.addProperty("mobileTransactionId", transactionToSend.getId());
                jsonTransaction.addProperty("mobileBalance", transactionToSend.getBalance());
                jsonTransaction.addProperty("devicePacket", transactionToSend.getPacket());
                jsonTransaction.addProperty("mobileTimestampCreated", transactionToSend.getTimestamp());
                jsonTransaction.addProperty("accountId", transactionToSend.getAccountId());
                jsonTransaction.addProperty("name", firstName);
                jsonTransaction.addProperty("surname", lastName);
                jsonTransaction.addProperty("email", email);
                jsonTransaction.addProperty("locationId", locationCode);
                jsonTransaction.addProperty("merchantId", merchantId);

                selfBlueRequests.add(jsonTransaction);
            }
        }

        mainTransactionRequest.add("selfBlueRequests", selfBlueRequests);

        String transactionsToSend = mainTransactionRequest.toString();
        // The account segment is the wallet id, not each transaction's accountId; for a wallet
        // with id 7 the path ends in accounts/7/requests.
        String path = String.format("https://api.wallet-host.example/wallet/v7/accounts/%s/requests", String.valueOf(wallet.getId()));

        Log.d(LOG_TAG, "transactionsToSend: " + transactionsToSend + " on path: "+ path);

        String accessToken = Util.getStoredAccessToken(preferences);
        // The anonymous TypeToken subclass captures String as the response type, so the reply body
        // is handed back as raw text.
        return new BaseHttpAsyncTaskParameters<String>(
                path,
                HttpRequestMethod.POST,
                new TypeToken<String>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                transactionsToSend
        );

    }
}
