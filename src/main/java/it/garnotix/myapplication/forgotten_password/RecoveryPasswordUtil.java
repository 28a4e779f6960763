/*
 * Builds the password-recovery URL from the user name plus a flavour-specific query fragment from
 * string resources.
 */
package it.garnotix.myapplication.forgotten_password;

import android.content.Context;
import android.net.Uri;

import it.garnotix.myapplication.R;

class RecoveryPasswordUtil {

    /**
     * userName is percent-encoded; the resource string loses its first character through
     * substring(1), so it must be non-empty or this throws.
     */
    static String buildRecoveryPasswordUrl(String userName, Context context) {
        // Costruzione dell'URL
        String recoveryPasswordUrl = "https://backend.example/uaa/user/passwordRecovery?" +
                "userName=" + Uri.encode(userName) + "&" +
                context.getString(R.string.differentiate_flavour_change_pwd).substring(1) /*Rimuove il primo carattere della stringa*/;

        return recoveryPasswordUrl;
    }

}
