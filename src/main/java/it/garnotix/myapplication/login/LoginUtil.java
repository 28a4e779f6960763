package it.garnotix.myapplication.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

class LoginUtil {

    private static final String CALLBACK_URI = "walletservercallback://wallet-callback.example";

    /**
     * The welcome wizard is shown until its finish button has stored WIZARD_WAS_SHOWN.
     */
    static boolean wizardNeedsToBeShown(SharedPreferences sharedPreferences) {
        // False by default, so the wizard shows on a fresh install.
        return !sharedPreferences.getBoolean("WIZARD_WAS_SHOWN", false);
    }

    static String getCallbackUri(Context context) {
        return CALLBACK_URI;
    }

    static String buildOauthUrl(Context context) {
        return "https://api.vending.example/uaa/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri="
                + getCallbackUri(context) + "&scope=UAPP&response_type=token";
    }

    /**
     * Stores a random mobile id the first time only, so the same id is sent for the life of the
     * installation.
     */
    static void initUniqueMobileId(Context context, SharedPreferences sharedPreferences,
                                   SharedPreferences.Editor editor) {
        // An existing id is never replaced.
        if (sharedPreferences.getString("PREF_MOBILE_ID", null) == null) {
            editor.putString("PREF_MOBILE_ID", UUID.randomUUID().toString());
            // apply() also writes any other edits pending in the caller's editor.
            editor.apply();
        }
    }
}
