/*
 * Describes the GET request for a wallet's recharge status. It puts the wallet id in the URL,
 * sends default headers built from the access token, sends no body, and has the reply parsed as a
 * StripeRechargeStatusDTO.
 */
package it.garnotix.myapplication.stripe;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.StripeRechargeStatusDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class GetStripeRechargeStatusTaskParameters implements HttpAsyncTaskParametersBuilder {
  private final String accessToken;
  private final int walletId;

  public GetStripeRechargeStatusTaskParameters(String accessToken, int walletId) {
    this.accessToken = accessToken;
    this.walletId = walletId;
  }

  @Override
  public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
    // %s prints the int wallet id in decimal, so walletId 42 gives a URL ending in /succeeded/42.
    String url = String.format("https://backend.example/braintree/v1/stripe/transactions/succeeded/%s", walletId);
    return new BaseHttpAsyncTaskParameters(
        url,
        HttpRequestMethod.GET,
        new TypeToken<StripeRechargeStatusDTO>() {
        }.getType(),
        NetworkUtils.createDefaultHeaders(accessToken),
        null
    );
  }
}
