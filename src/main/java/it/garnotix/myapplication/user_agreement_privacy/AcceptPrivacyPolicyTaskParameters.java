/*
 * Builds a body-less, authenticated PUT whose path carries both the user id and the choice, so the
 * server reads the decision from the path. The response is typed as a JsonObject, whose "status"
 * member AcceptPrivacyPolicyTask reads.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Builds the authenticated PUT that records acceptance (true) or refusal (false) for the user.
 */
public class AcceptPrivacyPolicyTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final boolean accepted;
    private final long userId;
    private final String accessToken;

    public AcceptPrivacyPolicyTaskParameters(boolean accepted, long userId, String accessToken) {
        this.accepted = accepted;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // String.format renders the boolean as "true" or "false", so user 42 refusing gives a path
        // ending "users/42/privacy/false".
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-backend.example/wallet/v4/users/%d/privacy/%s", userId, accepted),
                HttpRequestMethod.PUT,
                new TypeToken<JsonObject>() {
                }.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
