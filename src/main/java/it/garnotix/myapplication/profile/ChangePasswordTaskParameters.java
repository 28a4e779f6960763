/*
 * Builds the request for changing a user's password. It is a PUT to the user password endpoint,
 * and its body is a JSON object with the user id and the old, new and confirmation passwords. Its
 * headers come from NetworkUtils.createXauthHeaders with the access token. The constructor only
 * stores the values, and getHttpAsyncTaskParameters assembles a fresh request on each call. The
 * response is to be parsed as a ChangePasswordResponseDTO.
 */
package it.garnotix.myapplication.profile;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class ChangePasswordTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final String oldPassword;
    private final String newPassword;
    private final String confirmPassword;
    private final long userId;

    public ChangePasswordTaskParameters(String accessToken, String oldPassword, String newPassword, String confirmPassword, long userId) {
        this.accessToken = accessToken;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
        this.userId = userId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // Gson writes userId as a JSON number and each password as a JSON string; a null password
        // becomes JSON null rather than being left out.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userId", userId);
        jsonObject.addProperty("oldPassword", oldPassword);
        jsonObject.addProperty("newPassword", newPassword);
        jsonObject.addProperty("confirmPassword", confirmPassword);
        return new BaseHttpAsyncTaskParameters(
                "https://api.app.example/uaa/user/password",
                HttpRequestMethod.PUT,
                new TypeToken<ChangePasswordResponseDTO>() {
                }.getType(),
                NetworkUtils.createXauthHeaders(accessToken),
                jsonObject.toString()
        );
    }
}
