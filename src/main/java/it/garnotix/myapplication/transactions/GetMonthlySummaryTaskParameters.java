/*
 * Holds the token and an account id. For each call it builds a GET with no body to the account
 * activity path. The reply is parsed into GetMonthlySummaryTaskResponseDTO, and the request
 * carries token and locale headers.
 */
package it.garnotix.myapplication.transactions;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.GetMonthlySummaryTaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Builds the GET request for the monthly expenses and recharges of one account, with no body.
 */
public class GetMonthlySummaryTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    /**
     * Used only as the last path segment, never in headers or a body.
     */
    private final int accountId;

    GetMonthlySummaryTaskParameters(String accessToken, int accountId) {
        this.accessToken = accessToken;
        this.accountId = accountId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // %s puts the account id into the path as decimal text. For example, 15 gives
        // .../accounts/activity/15.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-host.example/wallet/v1/accounts/activity/%s", accountId),
                HttpRequestMethod.GET,
                new TypeToken<GetMonthlySummaryTaskResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
