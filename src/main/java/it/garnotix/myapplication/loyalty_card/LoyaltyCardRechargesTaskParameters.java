/*
 * Describes one authenticated GET for a wallet's fidelity-card recharges: the wallet id fills the
 * account path segment, the default headers with locale carry the access token, and a successful
 * body is parsed into LoyaltyRechargesListResponseDTO.
 */
package it.garnotix.myapplication.loyalty_card;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.LoyaltyRechargesListResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Builds a GET request for the recharges the wallet's fidelity card has awarded.
 */
public class LoyaltyCardRechargesTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final long walletId;
    private final String accessToken;

    /**
     * Package-private, so only classes in loyalty_card can create it.
     */
    LoyaltyCardRechargesTaskParameters(long walletId, String accessToken) {
        this.walletId = walletId;
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // %s prints the long in decimal, so wallet 42 gives
        // .../accounts/42/fidelity-card/recharges.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.vendor.example/wallet/v5/accounts/%s/fidelity-card/recharges", walletId),
                HttpRequestMethod.GET,
                new TypeToken<LoyaltyRechargesListResponseDTO>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
