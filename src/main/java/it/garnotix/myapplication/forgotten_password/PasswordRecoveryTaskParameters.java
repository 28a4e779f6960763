/*
 * Packages the password-recovery request: a POST to a URL built by RecoveryPasswordUtil, base
 * headers with locale, no body, and a String response type.
 */
package it.garnotix.myapplication.forgotten_password;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class PasswordRecoveryTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String url;

    /**
     * The URL is built once here, so the user name and flavour string are fixed when the
     * parameters object is created.
     */
    PasswordRecoveryTaskParameters(Context context, String userName) {
        url = RecoveryPasswordUtil.buildRecoveryPasswordUrl(userName, context);
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(url, HttpRequestMethod.POST, new TypeToken<String>() {
        }.getType()
                , NetworkUtils.createBaseHeadersWithLocale()
                , null);
    }
}
