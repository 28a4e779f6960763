package it.garnotix.myapplication.qrcode;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.garnotix.myapplication.dto.ActivatePolicyMaskDTO;
import it.garnotix.myapplication.dto.RechargeQrCodeDTO;
import it.garnotix.myapplication.dto.ValidQrCodeDTO;

/**
 * Decodifica del contenuto dei codici QR letti dalla fotocamera
 */
public class QRCodeUtil {

	private QRCodeUtil() {
	}

	/**
	 * A code is a JSON object: with "uuid" it is a recharge, with "policyMask" it enables a
	 * machine group. Malformed JSON throws JsonSyntaxException; any other content throws
	 * InvalidQrCodeException.
	 */
	public static ValidQrCodeDTO decodeScanRecord(String scanRecord) throws InvalidQrCodeException {
		// parseString accepts any JSON value, so arrays and primitives are rejected below.
		JsonElement element = JsonParser.parseString(scanRecord);
		if (!element.isJsonObject()) {
			throw new InvalidQrCodeException();
		}
		JsonObject jsonObject = element.getAsJsonObject();
		// uuid is checked first, so an object with both keys is read as a recharge.
		if (jsonObject.has("uuid")) {
			return new Gson().fromJson(jsonObject, RechargeQrCodeDTO.class);
		} else if (jsonObject.has("policyMask")) {
			return new Gson().fromJson(jsonObject, ActivatePolicyMaskDTO.class);
		}
		throw new InvalidQrCodeException();
	}

	/**
	 * Carries no message. The caller learns only that the content is not a known code.
	 */
	public static class InvalidQrCodeException extends Exception {
	}
}
