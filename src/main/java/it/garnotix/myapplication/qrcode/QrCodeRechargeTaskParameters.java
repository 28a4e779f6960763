/*
 * Builds the POST request that redeems a recharge QR code on one wallet. It sends the code's uuid
 * and the device's mobileUid as JSON and reads the reply as a plain String.
 */
package it.garnotix.myapplication.qrcode;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Parametri della richiesta per la ricarica tramite codice QR
 */
public class QrCodeRechargeTaskParameters implements HttpAsyncTaskParametersBuilder {

	/**
	 * Unlike the policy request, the token is fixed when the object is built and is not read again
	 * from the preferences.
	 */
	private final String accessToken;
	private final String qrCodeUUID;
	private final String mobileUUID;
	private final int walletId;

	QrCodeRechargeTaskParameters(String accessToken, String qrCodeUUID, String mobileUUID, int walletId) {
		this.accessToken = accessToken;
		this.qrCodeUUID = qrCodeUUID;
		this.mobileUUID = mobileUUID;
		this.walletId = walletId;
	}

	/**
	 * The wallet id fills the %s of the URL; for example, walletId 42 gives
	 * .../accounts/42/qrCode.
	 */
	@Override
	public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {

		// CREIAMO L'OGGETTO JSON DA AGGIUNGERE ALLA REQUEST
		JsonObject requestJson = new JsonObject();
		requestJson.addProperty("uuid", qrCodeUUID);
		requestJson.addProperty("mobileUid", mobileUUID);

		// CREIAMO E RITORNIAMO I PARAMETRI
		return new BaseHttpAsyncTaskParameters(
				String.format("https://api.example/wallet/v3/accounts/%s/qrCode", String.valueOf(walletId)),
				HttpRequestMethod.POST,
				new TypeToken<String>() { }.getType(),
				NetworkUtils.createDefaultHeadersWithLocale(accessToken),
				requestJson.toString());
	}
}
