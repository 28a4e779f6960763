/*
 * Builds the POST request that activates a policy on one wallet. The wallet id goes into the URL
 * path. The body holds the mobile and app detail nodes built from the shared preferences, plus the
 * scanned QR value under "encryptedPolicy". The reply is parsed as ActivatePolicyMaskResponseDTO.
 */
package it.garnotix.myapplication.qrcode;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ActivatePolicyMaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

/**
 * Parametri della richiesta per attivare la maschera policy
 */
class ActivatePolicyMaskTaskParameters implements HttpAsyncTaskParametersBuilder {

	private final String qrCodeScanRecord;
	private final int walletId;
	private final SharedPreferences preferences;

	ActivatePolicyMaskTaskParameters(SharedPreferences preferences, String qrCodeScanRecord, int walletId) {
		this.qrCodeScanRecord = qrCodeScanRecord;
		this.walletId = walletId;
		this.preferences = preferences;
	}

	@Override
	public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {

		// The token is read from the preferences each time the parameters are built, not when the
		// object is created, so the token stored at request time is the one sent.
		String accessToken = Util.getStoredAccessToken(preferences);

		// CREIAMO L'OGGETTO JSON DA AGGIUNGERE ALLA REQUEST
		JsonObject requestJson = new JsonObject();
		requestJson.add("mobileDetails", Util.createMobileDetailsObjectNode(preferences));
		requestJson.add("appDetails", Util.createAppDetailsObjectNode(preferences));
		// The scanned value is sent exactly as received; nothing here decodes or checks it.
		requestJson.addProperty("encryptedPolicy", qrCodeScanRecord);

		// CREIAMO E RITORNIAMO I PARAMETRI
		return new BaseHttpAsyncTaskParameters(
				String.format("https://api.example/wallet/v3/accounts/%s/policy/qrcode", String.valueOf(walletId)),
				HttpRequestMethod.POST,
				new TypeToken<ActivatePolicyMaskResponseDTO>() { }.getType(),
				NetworkUtils.createDefaultHeadersWithLocale(accessToken),
				requestJson.toString());
	}
}
