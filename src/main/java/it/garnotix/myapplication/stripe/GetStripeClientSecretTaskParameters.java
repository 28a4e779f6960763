/*
 * Holds the inputs of one payment intent request and turns them into POST parameters. The JSON
 * body carries the account, amount, payment method and device uid. The back end's reply is parsed
 * into GetStripeClientSecretResponseDTO, and the headers carry the token and locale.
 */
package it.garnotix.myapplication.stripe;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Builds the POST that asks the back end for a payment intent on the chosen payment method.
 */
public class GetStripeClientSecretTaskParameters implements HttpAsyncTaskParametersBuilder {
  /**
   * Goes only into the headers, never into the body.
   */
  private final String accessToken;
  private final String mobileUid;
  private final String paymentMethodId;
  private final int accountId;
  /**
   * An int, so the body carries a whole number with no decimals.
   */
  private final int amount;

  public GetStripeClientSecretTaskParameters(String accessToken, String mobileUid, String paymentMethodId, int accountId, int amount) {
    this.accessToken = accessToken;
    this.mobileUid = mobileUid;
    this.paymentMethodId = paymentMethodId;
    this.accountId = accountId;
    this.amount = amount;
  }

  @Override
  public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("accountId", accountId);
    // The amount chosen in the spinner, in whole currency units.
    jsonObject.addProperty("amount", amount);
    jsonObject.addProperty("paymentMethodId", paymentMethodId);
    jsonObject.addProperty("mobileUid", mobileUid);
    // A new JSON object is built on each call, so repeated calls yield equal requests.
    return new BaseHttpAsyncTaskParameters(
        "https://backend.example/braintree/v1/stripe/payment",
        HttpRequestMethod.POST,
        new TypeToken<GetStripeClientSecretResponseDTO>() {
        }.getType(),
        NetworkUtils.createDefaultHeadersWithLocale(accessToken),
        jsonObject.toString()
    );
  }
}
