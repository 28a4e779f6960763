/*
 * Describes the logout POST: a JSON body with the user id, the ids of every stored wallet and the
 * mobile details, sent with the stored access token.
 */
package it.garnotix.myapplication.login;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/**
 * Logs the user out of every wallet stored on this installation. The body is built when the
 * queue is set up, before the local data is reset.
 */
public class LogoutTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final String body;

    public LogoutTaskParameters(SharedPreferences sharedPreferences, DBManager dbManager) {
        // The token and the body are fixed here, so later changes to the preferences or the
        // database do not alter the request.
        accessToken = Util.getStoredAccessToken(sharedPreferences);
        JsonArray accountIds = new JsonArray();
        for (Wallet wallet : dbManager.getAllWallets()) {
            // Each wallet id goes into accountIds; with no wallets the array is sent empty.
            accountIds.add(wallet.getId());
        }
        JsonObject params = new JsonObject();
        // Uses the user id stored under "id"; 0 is sent if none was saved.
        params.addProperty("userId", sharedPreferences.getLong("id", 0));
        params.add("accountIds", accountIds);
        // Util builds mobileDetails from values in the same preferences.
        params.add("mobileDetails", Util.createMobileDetailsObjectNode(sharedPreferences));
        body = params.toString();
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(
                "https://api.vending.example/uaa/user/logout",
                HttpRequestMethod.POST,
                new TypeToken<String>() {
                }.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                body
        );
    }
}
