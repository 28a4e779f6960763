/*
 * Builds the registration endpoint URL by joining a fixed server address, the API path segments
 * and a flavour-specific suffix read from resources.
 */
package it.garnotix.myapplication.registration;

import android.content.Context;

import it.garnotix.myapplication.R;

class RegistrationUtil {

	static String buildRegistrationUrl(Context context) {
		String serverAddress = "https://app-server.example";
		String apiBase = "/uaa" + "/user";
		String registrationUrl = "/registration";

		return serverAddress + apiBase + registrationUrl + context.getString(R.string.differentiate_flavour_registration);

	}


}
