/*
 * Holds the values collected across the registration steps and turns them into the parameters of a
 * POST request. The URL is resolved once in the constructor through RegistrationUtil.
 * getHttpAsyncTaskParameters builds a JSON body from the stored fields, asks for a String response
 * and adds the base headers with locale.
 */
package it.garnotix.myapplication.registration;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class UserRegisterTaskParameters implements HttpAsyncTaskParametersBuilder {

	private final String url;

	private final String name;
	private final String surname;
	private final String email;
	private final String password;
	private final String repeatPassword;
	private final String birthDate; // formato giorno/mese/anno
	private final int gender;

	UserRegisterTaskParameters(Context context, String name, String surname, String email, String password, String repeatPassword, String birthDate, int gender) {
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.password = password;
		this.repeatPassword = repeatPassword;
		this.birthDate = birthDate;
		this.gender=gender;

		// Resolved here because it needs a Context; only the resulting string is kept.
		this.url = RegistrationUtil.buildRegistrationUrl(context);

	}


	@Override
	public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {

		JsonObject dataJson = new JsonObject();
		dataJson.addProperty("firstName", this.name);
		dataJson.addProperty("lastName", this.surname);
		dataJson.addProperty("email", this.email);
		// The email is sent a second time as the user name.
		dataJson.addProperty("userName", this.email);
		dataJson.addProperty("password", this.password);
		dataJson.addProperty("matchingPassword", this.repeatPassword);
		dataJson.addProperty("birthDate", this.birthDate);
		// Added as a JSON number (0, 1 or 2), not as a string.
		dataJson.addProperty("gender", this.gender);
		
		// TypeToken<String> asks for the response body as raw text; it is parsed later by the
		// screen that receives it.
		return new BaseHttpAsyncTaskParameters(this.url,
				HttpRequestMethod.POST,
				//POST return type
				new TypeToken<String>() {
				}.getType(),
				NetworkUtils.createBaseHeadersWithLocale(),
				dataJson.toString()
		);

	}
}
