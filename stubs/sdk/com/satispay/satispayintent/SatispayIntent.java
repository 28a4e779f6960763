/*
 * Stand-in for Satispay's intent library SatispayIntent (com.satispay:satispayintent, not served):
 * it builds the intents and URIs that open the Satispay app, and asks the PackageManager whether an
 * installed app handles them (so under Robolectric the Satispay app is absent unless a test
 * installs a package handling its scheme). The payment itself is done by that app, which answers
 * the activity's startActivityForResult; ApiStatus.from reads its answer, and no answer is no
 * payment.
 */
package com.satispay.satispayintent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SatispayIntent {

    private static final int RESULT_OK_VALID_REQUEST = 200;
    private static final int RESULT_ERROR_SCHEME_NOT_FOUND = -1;

    public static class ApiStatus {

        private final boolean validRequest;
        private final int code;

        private ApiStatus(boolean validRequest, int code) {
            this.validRequest = validRequest;
            this.code = code;
        }

        public boolean isValidRequest() {
            return validRequest;
        }

        public int getCode() {
            return code;
        }

        /**
         * Reads the Satispay app's answer: RESULT_OK is a valid request (code 200); otherwise the
         * code is the app's "code" extra, or 0 when the app gave none.
         */
        @NonNull
        public static ApiStatus from(int resultCode, @Nullable Intent data) {
            int code = resultCode == Activity.RESULT_OK ? RESULT_OK_VALID_REQUEST : 0;
            if (data != null) {
                code = data.getIntExtra("code", code);
            }
            return new ApiStatus(code == RESULT_OK_VALID_REQUEST, code);
        }
    }

    @NonNull
    public static Uri uriForOpenApp(@NonNull String scheme) {
        return Uri.parse(scheme + ":");
    }

    @NonNull
    public static Uri uriForPayChargeId(@NonNull String scheme, @NonNull String appPackage, @NonNull String chargeId) {
        return Uri.parse(scheme + ":/external/" + Uri.encode(appPackage) + "/charge?token=" + Uri.encode(chargeId));
    }

    @NonNull
    public static Intent payChargeId(@NonNull String scheme, @NonNull String appPackage, @NonNull String chargeId) {
        return new Intent(Intent.ACTION_VIEW, uriForPayChargeId(scheme, appPackage, chargeId));
    }

    public static boolean isIntentSafe(@NonNull Context context, @NonNull Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isSatispayAvailable(@NonNull Context context, @NonNull String scheme) {
        return isIntentSafe(context, new Intent(Intent.ACTION_VIEW, uriForOpenApp(scheme)));
    }

    /** Whether the Satispay app of the given package takes the URI. */
    @NonNull
    public static ApiStatus getApiStatus(@NonNull Context context, @NonNull String satispayPackage, @NonNull Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(satispayPackage);
        if (isIntentSafe(context, intent)) {
            return new ApiStatus(true, RESULT_OK_VALID_REQUEST);
        }
        return new ApiStatus(false, RESULT_ERROR_SCHEME_NOT_FOUND);
    }

    @NonNull
    public static Intent openPlayStore(@NonNull Context context, @NonNull String appPackage) {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        if (isIntentSafe(context, storeIntent)) {
            return storeIntent;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
    }
}
