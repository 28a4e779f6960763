/*
 * The reply is parsed as DeleteAccountResponseDTO and no body is sent; headers come from
 * createXauthHeaders, whereas the loyalty and P2P builders use the locale-aware default headers.
 */
package it.garnotix.myapplication.profile;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Builds the authenticated DELETE of the user with the given id.
 */
public class DeleteAccountTaskParameters implements HttpAsyncTaskParametersBuilder {

    /**
     * Passed to createXauthHeaders, not placed in the URL.
     */
    private final String accessToken;
    private final long userId;

    public DeleteAccountTaskParameters(String accessToken, long userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // userId is printed in decimal, so user 7 gives .../wallet/v1/user/7.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.app.example/wallet/v1/user/%s", userId),
                HttpRequestMethod.DELETE,
                new TypeToken<DeleteAccountResponseDTO>() {
                }.getType(),
                NetworkUtils.createXauthHeaders(accessToken),
                null
        );
    }
}
