/*
 * Builds a GET request that fetches the publishable key for a wallet's merchant. The reply is
 * parsed into PublishableKeyResponseDTO.
 */
package it.garnotix.myapplication.stripe;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Holds only the token and the wallet id. Nothing else varies between requests.
 */
public class PublishableKeyTaskParameters implements HttpAsyncTaskParametersBuilder {
  private final String accessToken;
  private final int walletId;

  public PublishableKeyTaskParameters(String accessToken, int walletId) {
    this.accessToken = accessToken;
    this.walletId = walletId;
  }

  /**
   * GET with a null body and headers without the locale, unlike the POST builders in this package,
   * which add the locale.
   */
  @Override
  public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
    // The merchant's publishable key is looked up from the wallet id in the last path segment.
    return new BaseHttpAsyncTaskParameters(
        String.format("https://backend.example/braintree/v1/stripe/public-key/%s", walletId),
        HttpRequestMethod.GET,
        new TypeToken<PublishableKeyResponseDTO>() {
        }.getType(),
        NetworkUtils.createDefaultHeaders(accessToken),
        null
    );
  }
}
