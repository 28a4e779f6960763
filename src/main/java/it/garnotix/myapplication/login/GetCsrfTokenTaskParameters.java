/*
 * Supplies GetCsrfTokenTask with its request: method, an expected String reply, headers and no
 * body.
 */
package it.garnotix.myapplication.login;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * A GET of the authorize page, whose HTML holds the csrf_token the login form must send back.
 */
public class GetCsrfTokenTaskParameters implements HttpAsyncTaskParametersBuilder {

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // Same authorize URL that LoginUtil.buildOauthUrl assembles from its callback URI; the
        // base headers carry the locale and no access token.
        return new BaseHttpAsyncTaskParameters(
                "https://api.vending.example/uaa/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=walletservercallback://wallet-callback.example&scope=UAPP&response_type=token",
                HttpRequestMethod.GET,
                new TypeToken<String>() {
                }.getType(),
                NetworkUtils.createBaseHeadersWithLocale(),
                null
        );
    }
}
