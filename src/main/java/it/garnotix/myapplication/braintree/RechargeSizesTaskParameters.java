/*
 * Supplies the request description the HTTP task base consumes: a GET to the caller's URL, default
 * headers built from the access token, and a Gson type so the reply is parsed into
 * RechargeSizesResponseDTO.
 */
package it.garnotix.myapplication.braintree;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * GET of the recharge sizes; the caller passes the full URL, which differs per payment service.
 */
public class RechargeSizesTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String url;

    public RechargeSizesTaskParameters(String accessToken, String url) {
        this.accessToken = accessToken;
        this.url = url;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The anonymous TypeToken subclass keeps the generic type at runtime so Gson can build
        // RechargeSizesResponseDTO from the response.
        return new BaseHttpAsyncTaskParameters(
                url,
                HttpRequestMethod.GET,
                new TypeToken<RechargeSizesResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeaders(accessToken),
                null
        );
    }
}
