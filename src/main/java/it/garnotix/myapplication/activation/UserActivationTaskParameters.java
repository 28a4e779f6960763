/*
 * Builds the parameters for an account activation POST request. The body is a JSON object holding
 * the merchant, location, policy mask and machine id, plus mobile and app detail nodes built from
 * the shared preferences. The request also carries a map from HTTP status to the Gson type each
 * response body is read as, and default headers built from the access token. The constructor only
 * stores its values, and every call to getHttpAsyncTaskParameters builds a new body and map from
 * them.
 */
package it.garnotix.myapplication.activation;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParametersWithMultipleResponseTypes;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilderWithMultipleResponseTypes;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

public class UserActivationTaskParameters implements HttpAsyncTaskParametersBuilderWithMultipleResponseTypes {

    private final String accessToken;
    private final String merchantId;
    private final String locationCode;
    private final String machineId;
    private final String policyMask;
    /**
     * Read only while building the mobile and app detail nodes of the body.
     */
    private final SharedPreferences preferences;

    public UserActivationTaskParameters(
            String accessToken,
            String merchantId,
            String locationCode,
            String machineId,
            String policyMask,
            SharedPreferences preferences
    ) {
        this.accessToken = accessToken;
        this.merchantId = merchantId;
        this.locationCode = locationCode;
        this.machineId = machineId;
        this.policyMask = policyMask;
        this.preferences = preferences;
    }

    @Override
    public BaseHttpAsyncTaskParametersWithMultipleResponseTypes getHttpAsyncTaskParameters() {
        // The body keys are fixed strings; renaming one changes the JSON the server receives.
        final JsonObject params = new JsonObject();
        params.addProperty("merchantId", merchantId);
        params.addProperty("locationCode", locationCode);
        params.addProperty("policyMask", policyMask);
        params.addProperty("machineId", machineId);
        params.add("mobileDetails", Util.createMobileDetailsObjectNode(preferences));
        params.add("appDetails", Util.createAppDetailsObjectNode(preferences));
        // Keyed by HTTP status code: 200 and 201 both parse into the activation DTO, while 409
        // keeps the body as a plain String instead of parsing it into the DTO.
        SparseArray<Type> responseTypesMap = new SparseArray<>();
        responseTypesMap.put(
                HttpURLConnection.HTTP_OK,
                new TypeToken<ActivationResponseWithRechargeListDTO>() {
                }.getType()
        );
        responseTypesMap.put(
                HttpURLConnection.HTTP_CREATED,
                new TypeToken<ActivationResponseWithRechargeListDTO>() {
                }.getType()
        );
        responseTypesMap.put(
                HttpURLConnection.HTTP_CONFLICT,
                new TypeToken<String>() {
                }.getType()
        );
        // The body goes out as the serialized JSON text, and the headers carry the access token.
        return new BaseHttpAsyncTaskParametersWithMultipleResponseTypes(
                "https://api.service.example/wallet/v7/accounts",
                HttpRequestMethod.POST,
                responseTypesMap,
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                params.toString()
        );
    }
}
