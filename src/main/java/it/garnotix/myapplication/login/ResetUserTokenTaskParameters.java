/*
 * Builds a POST whose query names the user and adds a parameter taken from resources; no body and
 * no access token are sent.
 */
package it.garnotix.myapplication.login;

import android.content.Context;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.ResetTokenDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Asks the server why a login did not succeed for this user name; the URL is built like the
 * password recovery one.
 */
public class ResetUserTokenTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String url;

    ResetUserTokenTaskParameters(Context context, String userName) {
        // Uri.encode percent-encodes userName so a space or an & cannot break the query; for
        // example, "a b" becomes a%20b. substring(1) drops the first character of the resource
        // string, and the rest follows the &.
        url = "https://api.vending.example/uaa/user/resetToken?" +
                "userName=" + Uri.encode(userName) + "&" +
                context.getString(R.string.differentiate_flavour_change_pwd).substring(1);
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // Only the base headers are used, so the request carries the locale and no access token.
        return new BaseHttpAsyncTaskParameters(url, HttpRequestMethod.POST, new TypeToken<ResetTokenDTO>() {
        }.getType()
                , NetworkUtils.createBaseHeadersWithLocale()
                , null);
    }
}
