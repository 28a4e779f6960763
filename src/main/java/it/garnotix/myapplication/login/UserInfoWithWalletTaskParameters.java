/*
 * Describes the authenticated GET whose reply is typed as UserInfoWithWalletResponseDTO.
 */
package it.garnotix.myapplication.login;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

/**
 * A GET of the logged-in user's profile and wallets, with the access token stored at build time.
 */
public class UserInfoWithWalletTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;

    public UserInfoWithWalletTaskParameters(SharedPreferences sharedPreferences) {
        // The token is read once here from the stored preferences, so a token that changes later
        // needs a new instance.
        this.accessToken = Util.getStoredAccessToken(sharedPreferences);
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The default headers add the token and the locale; the type token carries the expected
        // response class, and the final null means no body is sent.
        return new BaseHttpAsyncTaskParameters(
                "https://api.vending.example/wallet/v7/accounts/user",
                HttpRequestMethod.GET,
                new TypeToken<UserInfoWithWalletResponseDTO>() {
                }.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
