/*
 * Builds the POST request that uploads one wallet's backed-up access packets to the server's
 * recovery resource for that wallet. The constructor only stores the backup entries, the shared
 * preferences and the wallet. All reading happens in getHttpAsyncTaskParameters, so the user
 * identity and access token sent are those in the preferences at that call, not at construction.
 * Each backup entry becomes one element of the "selfBlueRequests" array, next to the device and
 * app details.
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
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.Wallet;

/**
 * Specifica i dettagli dell'http request che invia al wallet service gli access packet salvati
 * nel file di backup di un wallet
 */
public class SendBackupTransactionsTaskParameters implements HttpAsyncTaskParametersBuilder {

    private static final String LOG_TAG = "SendBackupTransParams";
    /**
     * Each entry becomes one array element, in array order; an empty array still yields a request,
     * with an empty "selfBlueRequests" list.
     */
    private final CachedTransactionDTO[] cachedTransactions;
    private final SharedPreferences preferences;
    private final Wallet wallet;

    SendBackupTransactionsTaskParameters(CachedTransactionDTO[] cachedTransactions, SharedPreferences preferences, Wallet wallet) {
        this.cachedTransactions = cachedTransactions;
        this.preferences = preferences;
        this.wallet = wallet;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // Same body as SendTransactionsTaskParameters, but a backup entry has only its packet and
        // its timestamp.
        JsonObject mainTransactionRequest = new JsonObject();
        mainTransactionRequest.add("mobileDetails", Util.createMobileDetailsObjectNode(preferences));
        mainTransactionRequest.add("appDetails", Util.createAppDetailsObjectNode(preferences));

        // Read once, before the loop, so every element carries the same name, surname and email; a
        // missing key gives null for that property.
        String firstName = preferences.getString("firstName", null);
        String lastName = preferences.getString("lastName", null);
        String email = preferences.getString("email", null);

        JsonArray selfBlueRequests = new JsonArray();
        for (CachedTransactionDTO cachedTransaction : cachedTransactions) {
            JsonObject jsonTransaction = new JsonObject();
            jsonTransaction.addProperty("devicePacket", cachedTransaction.getAccessPacket());
            jsonTransaction.addProperty("mobileTimestampCreated", cachedTransaction.getTimeStamp());
            // The wallet's id, location code and merchant id are repeated in every element, so
            // each packet reaches the server with its account context.
            jsonTransaction.addProperty("accountId", wallet.getId());
            jsonTransaction.addProperty("name", firstName);
            jsonTransaction.addProperty("surname", lastName);
            jsonTransaction.addProperty("email", email);
            jsonTransaction.addProperty("locationId", wallet.getLocationCode());
            jsonTransaction.addProperty("merchantId", wallet.getMerchantId());

            selfBlueRequests.add(jsonTransaction);
        }
        mainTransactionRequest.add("selfBlueRequests", selfBlueRequests);

        String transactionsToSend = mainTransactionRequest.toString();
        // The wallet id is also the last path segment, so the request addresses that one wallet.
        String path = String.format("https://api.wallet-host.example/wallet/v3/accounts/transactions/recovery/%s", String.valueOf(wallet.getId()));
        Log.d(LOG_TAG, "backup transactionsToSend: " + transactionsToSend + " on path: " + path);

        // A String response type hands the task the raw body text; the headers are built from the
        // access token stored in the preferences.
        return new BaseHttpAsyncTaskParameters<String>(
                path,
                HttpRequestMethod.POST,
                new TypeToken<String>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(Util.getStoredAccessToken(preferences)),
                transactionsToSend
        );
    }
}
