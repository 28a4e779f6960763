/*
 * Holds one operator message and builds its request. The title, message, encoded image and type go
 * into a JSON body. That body is POSTed to the notification path of the given account, with token
 * and locale headers. The reply is expected as plain text, so the task gets a String.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * POST of a message for the operator of the wallet's merchant, with an optional photo.
 */
public class SendMsgToOperatorTaskParameters implements HttpAsyncTaskParametersBuilder {
    /**
     * Used only for the request headers.
     */
    private final String accessToken;
    private final String title;
    private final String message;
    /**
     * Copied into the body unchanged, under the key image.
     */
    private final String encodedImage;
    private final int walletId;
    /**
     * Sent as a number under the key type.
     */
    private final int typeOfMessage;

    /**
     * Package-private, so only code in this package can create the parameters.
     */
    SendMsgToOperatorTaskParameters(String accessToken, String title, String message, String encodedImage, int walletId, int typeOfMessage) {
        this.accessToken = accessToken;
        this.title = title;
        this.message = message;
        this.encodedImage = encodedImage;
        this.walletId = walletId;
        this.typeOfMessage = typeOfMessage;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("title", title);
        requestJson.addProperty("message", message);
        // The photo is base64 text; an empty string means no photo is attached.
        requestJson.addProperty("image", encodedImage);
        requestJson.addProperty("type", typeOfMessage);

        // %1$s puts the wallet id into the path as decimal text. For example, 42 gives
        // .../accounts/42/notification.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-backend.example/wallet/v1/accounts/%1$s/notification", walletId),
                HttpRequestMethod.POST,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                requestJson.toString());
    }
}
