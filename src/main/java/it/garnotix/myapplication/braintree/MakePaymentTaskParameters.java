/*
 * Builds the request description for a payment checkout call. The values stored at construction
 * are packed into a JSON body. That body is returned with a fixed URL, the POST method, a String
 * response type and default headers carrying the access token, all as one
 * BaseHttpAsyncTaskParameters. For example, walletId 7 and amount 250 give a body starting
 * {"accountId":7,"amount":250,...}.
 */
package it.garnotix.myapplication.braintree;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

public class MakePaymentTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String nonce;
    private final String paymentMethodTypeSelected;
    private final SharedPreferences preferences;
    private final long walletId;
    private final long selectedAmountWithDecimalPlaces;

    /**
     * Package-private, so only classes in this package create it. It only stores the values;
     * nothing is read or sent until getHttpAsyncTaskParameters is called.
     */
    MakePaymentTaskParameters(String accessToken, String nonce, String paymentMethodTypeSelected, SharedPreferences preferences, long walletId, long selectedAmountWithDecimalPlaces) {
        this.accessToken = accessToken;
        this.nonce = nonce;
        this.paymentMethodTypeSelected = paymentMethodTypeSelected;
        this.preferences = preferences;
        this.walletId = walletId;
        this.selectedAmountWithDecimalPlaces = selectedAmountWithDecimalPlaces;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject asJson = new JsonObject();
        asJson.addProperty("accountId", walletId);
        asJson.addProperty("amount", selectedAmountWithDecimalPlaces);
        asJson.addProperty("paymentMethodNonce", nonce);
        asJson.addProperty("paymentType", paymentMethodTypeSelected);
        // The mobile UID is read from preferences each time the parameters are built, not at
        // construction, so a value stored in between is picked up.
        asJson.addProperty("mobileUid", Util.getStoredMobileUid(preferences));

        return new BaseHttpAsyncTaskParameters(
                "https://payments.example/braintree/v3/checkout",
                HttpRequestMethod.POST,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                asJson.toString()
        );
    }
}
