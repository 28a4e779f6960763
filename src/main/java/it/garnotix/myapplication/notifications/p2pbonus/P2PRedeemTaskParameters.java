package it.garnotix.myapplication.notifications.p2pbonus;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * POST that credits a received P2P recharge to the chosen wallet.
 */
public class P2PRedeemTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String walletId;
    private final String rechargeId;

    /**
     * Both ids are put into the URL path unchanged, so they must not contain characters that need
     * URL encoding.
     */
    public P2PRedeemTaskParameters(String accessToken, String walletId, String rechargeId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
        this.rechargeId = rechargeId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The wallet fills the first path segment and the recharge the second; nothing is sent in
        // the body.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-backend.example/wallet/v3/accounts/p2p/receive/%1$s/recharge/%2$s", walletId, rechargeId),
                HttpRequestMethod.POST,
                new TypeToken<P2PDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null);
    }
}
