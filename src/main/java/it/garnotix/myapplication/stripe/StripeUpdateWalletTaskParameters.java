/*
 * Builds the same request as StripeUpdateWalletStatusKoTaskParameters from the same five inputs.
 * It is a POST of four JSON fields to the balance endpoint with locale-aware default headers, and
 * the reply is read as a String.
 */
package it.garnotix.myapplication.stripe;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class StripeUpdateWalletTaskParameters implements HttpAsyncTaskParametersBuilder {
  private final String accessToken;
  private final String paymentId;
  private final String paymentStatus;
  private final String mobileUid;
  private final int accountId;

  public StripeUpdateWalletTaskParameters(String accessToken, String paymentId, String paymentStatus, String mobileUid, int accountId) {
    this.accessToken = accessToken;
    this.paymentId = paymentId;
    this.paymentStatus = paymentStatus;
    this.mobileUid = mobileUid;
    this.accountId = accountId;
  }

  @Override
  public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
    JsonObject jsonObject = new JsonObject();
    // Only accountId is written as a number. For example, accountId 12 with paymentId "x" gives a
    // body that starts {"accountId":12,"paymentId":"x", and a null string value is stored as JSON
    // null by addProperty.
    jsonObject.addProperty("accountId", accountId);
    jsonObject.addProperty("paymentId", paymentId);
    jsonObject.addProperty("paymentStatus", paymentStatus);
    jsonObject.addProperty("mobileUid", mobileUid);
    return new BaseHttpAsyncTaskParameters(
        "https://backend.example/braintree/v1/stripe/balance",
        HttpRequestMethod.POST,
        new TypeToken<String>() {
        }.getType(),
        NetworkUtils.createDefaultHeadersWithLocale(accessToken),
        jsonObject.toString()
    );
  }
}
