package it.garnotix.myapplication.login;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

/**
 * Asks for the logged-in user's profile and wallets; the mobile and app details tell the server
 * which installation holds the session.
 */
public class UserInfoWithWalletTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final SharedPreferences sharedPreferences;

    public UserInfoWithWalletTaskParameters(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject params = new JsonObject();
        params.add("mobileDetails", Util.createMobileDetailsObjectNode(sharedPreferences));
        params.add("appDetails", Util.createAppDetailsObjectNode(sharedPreferences));
        return new BaseHttpAsyncTaskParameters(
                "https://api.vending.example/wallet/v7/accounts/user",
                HttpRequestMethod.POST,
                new TypeToken<UserInfoWithWalletResponseDTO>() {
                }.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(Util.getStoredAccessToken(sharedPreferences)),
                params.toString()
        );
    }
}
