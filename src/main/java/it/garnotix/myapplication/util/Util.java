/*
 * Static helpers shared across the app's screens: currency amount formatting and display, HTML
 * links, array joining, a per-wallet expiry time kept in the "myPreferences" store, broadcast
 * receiver registration, and the device and app details sent to the server. Several methods read
 * or write keys in that one preferences file: the reset methods remove the session and profile
 * keys, and the details builders read the device and instance ids, which the resets leave in
 * place. The session-ending helpers show a dialog, wipe preferences and database tables through
 * DBManager, and then open LoginActivity. The class is final and holds no state beyond its log
 * tag.
 */
package it.garnotix.myapplication.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.io.File;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {
    /**
     * Resolves to "Util" and tags every log line written by this class.
     */
    private static final String LOG_TAG = Util.class.getSimpleName();

    /**
     * Builds a file-safe name from the app_name resource. It also saves that raw name under
     * "app_name" in "myPreferences" on every call. For example "My App" becomes "MyApp", and
     * "MyAppSTAGE" when the app_stage flag is true.
     */
    public static String createSafeAppNameWithProductFlavor(Context context) {
        String appName = context.getString(R.string.app_name);
        SharedPreferences.Editor editor = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("app_name", appName);
        editor.apply();

        // The regex removes every run of whitespace, including tabs and newlines, not just single
        // spaces.
        String safeAppNameWithFlavor = appName.replaceAll("\\s+", "");
        if (context.getResources().getBoolean(R.bool.app_stage)) {
            safeAppNameWithFlavor += "STAGE";
        }
        return safeAppNameWithFlavor;
    }

    public static String getBackupFileName(Context context){
        return context.getString(R.string.backup_file_name);
    }

    /**
     * Depends on createSafeAppNameWithProductFlavor, so calling it also has that method's
     * preference write. With the example above it returns "MyAppSTAGELog.txt".
     */
    public static String createLogFileName(Context context) {
        return createSafeAppNameWithProductFlavor(context) + "Log.txt";
    }

    /**
     * Returns the version code of the app
    */
    public static String getVersionCode() {
        return String.valueOf(131);
    }

    /**
     * Returns the resource id of the app name as a string
    */
    public static String getAppName() {
        return String.valueOf(R.string.app_name);
    }

    /**
     * Returns raw anchor markup joined from a fixed host, the endpoint resource and the link text.
     * It becomes clickable only after being turned into spans, for example through fromHtml below.
     */
    public static String createUserAgreementClickableText(Context context) {
        String appHostname = "https://portal.example";
        String userAgreementUrl = appHostname + context.getString(R.string.endpoint_user_agreement);
        String userAgreementText = context.getString(R.string.user_agreement);
        return "<a href=\"" + userAgreementUrl + "\">" + userAgreementText + "</a>";
    }

    /**
     * Builds the same kind of anchor as the user agreement link, using the privacy policy endpoint
     * and label resources.
     */
    public static String createPrivacyPolicyClickableText(Context context) {
        String appHostname = "https://portal.example";
        String privacyPolicyUrl = appHostname + context.getString(R.string.endpoint_privacy_policy);
        String privacyPolicyText = context.getString(R.string.privacy_policy);
        return "<a href=\"" + privacyPolicyUrl + "\">" + privacyPolicyText + "</a>";
    }

    /**
     * Returns a string representing the given amount following the Java 8 Locale conventions:
     * setup the fractional digits and put the currency symbol accordingly to the default locale
     * @param amount amount to be formatted
     * @param currencyMinorUnit currency fraction digits
     * @param currencyCode currency ISO 4217 code
     * @param multiplier factor the `amount` parameter is multiplied by (e.g. -1 to negate it)
     * @return a string representing the given amount formatted with the default locale currency symbol
    */
    public static String formatToStringAmount(int amount, int currencyMinorUnit, String currencyCode, int multiplier) {
        // Limit the size of currencyCode
        if (currencyCode != null && currencyCode.length() > 3) {
            // Keeps only the first three characters, so "EURX" is looked up as "EUR".
            currencyCode = currencyCode.substring(0, 3);
        }
        // Symbols in this map take priority over the JDK's own symbols. The map is rebuilt on
        // every call and kept identical to the one in formatToCurrencySymbol.
        Map<String, String> currencySymbols = new HashMap<>();
        currencySymbols.put("LAV", "☕");
        currencySymbols.put("RUB", "₽");
        currencySymbols.put("UAH", "₴");
        currencySymbols.put("RON", "L");
        currencySymbols.put("CHF", "CHF");

        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // The cast relies on getCurrencyInstance returning a DecimalFormat for the default locale.
        // Only a DecimalFormat exposes the symbols object that is changed below.
        DecimalFormat df = (DecimalFormat)nf;
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

        if (currencySymbols.containsKey(currencyCode)) {
            dfs.setCurrencySymbol(currencySymbols.get(currencyCode));
        } else {
            try {
                // Currency.getInstance throws for codes that are not ISO 4217 and for null. In
                // that case the code itself, such as "XYZ", is shown as the symbol.
                dfs.setCurrencySymbol(Currency.getInstance(currencyCode).getSymbol());
            } catch (Exception e) {
                dfs.setCurrencySymbol(currencyCode);
            }
        }

        // The symbols are a copy, so they take effect only once they are set back on the format.
        df.setDecimalFormatSymbols(dfs);
        // Setting both the minimum and the maximum fraction digits forces exactly that many
        // decimals. With 2, an amount of 5 prints as 0.05, not 0.0.
        nf.setMaximumFractionDigits(currencyMinorUnit);
        nf.setMinimumFractionDigits(currencyMinorUnit);

        // The amount is in minor units. For 1250, minor unit 2 and multiplier -1, the result is
        // -1250 / 100.0 = -12.5, printed as -12.50 with the symbol placed as the locale dictates.
        // The product amount * multiplier is int arithmetic, so it wraps if it exceeds the int
        // range, before the conversion to double.
        return nf.format((amount * multiplier) / Math.pow(10, currencyMinorUnit));
    }

    /**
     * Returns a string representing the currency symbol following the Java 8 Locale conventions:
     * @param currencyCode currency ISO 4217 code
     * @return a string representing the currency symbol for the default locale or the currency label
     */
    public static String formatToCurrencySymbol(String currencyCode) {
        // Limit the size of currencyCode
        if (currencyCode != null && currencyCode.length() > 3) {
            currencyCode = currencyCode.substring(0, 3);
        }
        // Custom symbols overriding the default ones for some currency codes
        Map<String, String> currencySymbols = new HashMap<>();
        currencySymbols.put("LAV", "☕");
        currencySymbols.put("RUB", "₽");
        currencySymbols.put("UAH", "₴");
        currencySymbols.put("RON", "L");
        currencySymbols.put("CHF", "CHF");

        // The format instance is built only to obtain a locale-aware symbols object. It is never
        // used to format a number.
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        DecimalFormat df = (DecimalFormat)nf;
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

        if (currencySymbols.containsKey(currencyCode)) {
            dfs.setCurrencySymbol(currencySymbols.get(currencyCode));
        } else {
            try {
                dfs.setCurrencySymbol(Currency.getInstance(currencyCode).getSymbol());
            } catch (Exception e) {
                dfs.setCurrencySymbol(currencyCode);
            }
        }

        // Returns the override, the locale-specific symbol, or the raw code, in that order of
        // preference.
        return dfs.getCurrencySymbol();
    }

    /**
     * Returns a string representing the given amount following the Java 8 Locale conventions:
     * setup the fractional digits and put the currency symbol accordingly to the default locale
     * @param amount amount to be formatted
     * @param currencyMinorUnit currency fraction digits
     * @param currencyCode currency ISO 4217 code
     * @return a string representing the given amount formatted with the default locale currency symbol
    */
    public static String formatToStringAmount(int amount, int currencyMinorUnit, String currencyCode) {
        // A multiplier of 1 leaves the sign of the amount unchanged.
        return formatToStringAmount(amount, currencyMinorUnit, currencyCode, 1);
    }

    /**
     * Returns a SpannableString representing the same string text given only with the concerned
     * currency label scaled by 0.7
     * @param fullAmountStringText a string representing an amount in currency pre or post-formatted
     * @return a SpannableString representing the given string amount with the currency symbol scaled by 0.7
    */
    private static SpannableString shrinkCurrencySymbol(String fullAmountStringText) {
        SpannableString spannableStringAmount = new SpannableString(fullAmountStringText);
        int firstIndex, lastIndex;

        // The trailing match is tried first, for locales that put the symbol after the number. \D
        // also matches spaces, so for "12,50 €" the label is " €", including the space.
        Pattern p = Pattern.compile("\\D+$");
        Matcher m = p.matcher(fullAmountStringText);
        if (m.find(0)) {
            String currencyLabel = m.group();
            // indexOf returns the first occurrence of the matched text. That is where the span
            // starts, even if the same characters appear earlier in the string.
            firstIndex = fullAmountStringText.indexOf(currencyLabel);
            lastIndex = firstIndex + currencyLabel.length();
            spannableStringAmount.setSpan(new RelativeSizeSpan(0.7f), firstIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableStringAmount;
        }

        // Used only when the text ends in a digit, as in "€12.50". The prefix match takes every
        // leading non-digit, so "-€12.50" shrinks "-€", minus sign included.
        p = Pattern.compile("^\\D+");
        m = p.matcher(fullAmountStringText);
        if (m.find(0)) {
            String currencyLabel = m.group();
            firstIndex = fullAmountStringText.indexOf(currencyLabel);
            lastIndex = firstIndex + currencyLabel.length();
            spannableStringAmount.setSpan(new RelativeSizeSpan(0.7f), firstIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableStringAmount;
        }

        // Reached when the text has no non-digit at either end, such as "1250", or is empty. The
        // unstyled text is still returned, so callers always get a usable value.
        Log.e(LOG_TAG, "Errore in shrinkCurrencySymbol: simbolo valuta non trovato");
        return spannableStringAmount;
    }

    /**
     * Sets the text of a TextView with a SpannableString representing the same string text given to
     * the function only with the concerned currency label scaled by 0.7
     * @param textView the TextView of wich setting the string text
     * @param fullAmountStringText a string representing an amount in currency pre or post-formatted
    */
    public static void shrinkCurrencySymbolAndSetInTextView(TextView textView, String fullAmountStringText){
        SpannableString spannableStringAmount = shrinkCurrencySymbol(fullAmountStringText);
        // BufferType.SPANNABLE keeps the size span when the TextView stores the text.
        textView.setText(spannableStringAmount, TextView.BufferType.SPANNABLE);
    }

    /**
     * The timestamp is in milliseconds since the epoch and is shown in the default time zone, day
     * first. A new SimpleDateFormat is made on each call because that class is not thread-safe.
     */
    public static String convertToReadableTime(long timestamp){
        final Date date = new Date(timestamp);
        final SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        // FROM_HTML_MODE_LEGACY on API 24 and later parses blocks the same way as the one-argument
        // overload used below that level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            return Html.fromHtml( html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * The result takes the runtime component type of a, not of b. A String[2] plus a String[3]
     * gives a String[5]. If b holds elements that cannot be stored in a's type, System.arraycopy
     * throws ArrayStoreException.
     */
    public static <T> T[] concatenate(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        Class<? extends Object[]> stringArrayClass = a.getClass();
        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(Objects.requireNonNull(stringArrayClass.getComponentType()), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * Copies byte by byte into a new array of length a.length + b.length. Neither input is
     * modified.
     */
    public static byte[] concatenate(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        int i=0;
        for (byte el : a){
           c[i++] = el;
        }
        for (byte el : b){
            c[i++] = el;
        }
        return c;
    }

    /**
     * The key carries the wallet id, so wallet 7 uses "SOCIAL_DRINKS_EXPIRATION_TIME_7". A null
     * time is stored as 0, which socialDrinksExpired treats as unset. apply() here also writes any
     * edits the caller already queued on the same editor.
     */
    public static void storeSocialDrinksExpirationTime(SharedPreferences.Editor editor, int transactionWalletId, Long socialDrinksExpirationTimeMilliseconds){
        if (socialDrinksExpirationTimeMilliseconds == null) {
            editor.putLong(String.format("SOCIAL_DRINKS_EXPIRATION_TIME_%s", transactionWalletId), 0);
        } else {
            editor.putLong(String.format("SOCIAL_DRINKS_EXPIRATION_TIME_%s", transactionWalletId), socialDrinksExpirationTimeMilliseconds);
        }
        editor.apply();
    }

    public static long getFreeDrinksExpirationTimeMilliseconds(SharedPreferences sharedPreferences, int walletId){
        // Returns 0 when the key is missing, the same value stored for a null time.
        return sharedPreferences.getLong(String.format("SOCIAL_DRINKS_EXPIRATION_TIME_%s", walletId), 0L);
    }

    private static long getCurrentTimeMilliseconds() {
        // Gives the current wall-clock time in milliseconds, the same unit as the stored expiry.
        return Calendar.getInstance().getTime().getTime();
    }

    public static boolean socialDrinksExpired(SharedPreferences sharedPreferences, int walletId){
        final long socialDrinksExpirationTimeMilliseconds =
                getFreeDrinksExpirationTimeMilliseconds(sharedPreferences, walletId);
        // The stored value 0 means there is no expiry, so it never counts as expired. Any other
        // value is expired once it is earlier than now.
        return socialDrinksExpirationTimeMilliseconds != 0L
                && socialDrinksExpirationTimeMilliseconds < getCurrentTimeMilliseconds();
    }

    public static void safelyRegisterBroadcastReceiver(ContextWrapper contextWrapper,
                                                         BroadcastReceiver broadcastReceiver,
                                                         IntentFilter intentFilter){
        // Any exception is logged and dropped, so a caller cannot tell whether the receiver was
        // registered.
        try {
            contextWrapper.registerReceiver(broadcastReceiver, intentFilter);

        } catch (Exception e) {
            Log.e(LOG_TAG, "safelyRegisterBroadcastReceiver Exception:\n" + e.getMessage());
        }
    }

    public static void safelyUnregisterBroadcastReceiver(ContextWrapper contextWrapper,
                                                         BroadcastReceiver broadcastReceiver){
        // A null receiver is ignored. Unregistering a receiver that was never registered throws
        // IllegalArgumentException, which the catch below logs and drops.
        if(broadcastReceiver == null){
            return;
        }

        try {
            contextWrapper.unregisterReceiver(broadcastReceiver);

        } catch (Exception e) {
            Log.e(LOG_TAG, "unregister Exception:\n" + e.getMessage());
        }
    }

    public static void resetApplicationData(Context context, DBManager dbManager) {
        // Preferences must be reset before the wallets are deleted, because resetSharedPreferences
        // reads the wallet list to clear each wallet's expiry key. If the order were reversed,
        // those keys would survive.
        resetSharedPreferences(context, dbManager);
        dbManager.deleteAllWallets();
        dbManager.deleteAllTempTransactions();
        dbManager.deleteAllNotifications();
        dbManager.deleteAllTransactions();
        dbManager.deleteAllGenericMessages();
    }

    /**
     * A lighter reset than resetApplicationData. Only the access token and the wallets are
     * removed, so profile keys, per-wallet expiry keys and the other tables stay.
     */
    public static void resetApplicationDataFor400(Context context, DBManager dbManager) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("myPreferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("access_token");
        editor.apply();
        dbManager.deleteAllWallets();
    }

    private static void resetSharedPreferences(Context context, DBManager dbManager) {
        Log.d(LOG_TAG, "resetSharedPreferences");

        // Clear shared preferences
        final SharedPreferences sharedPreferences = context.getSharedPreferences("myPreferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Keys are removed one by one rather than with clear(). PREF_MOBILE_ID, PREF_UNIQUE_ID and
        // app_name therefore remain for the details builders and the app name helper.
        editor.remove("lastName");
        editor.remove("firstName");
        editor.remove("user_gender");
        editor.remove("email");
        editor.remove("userName");
        editor.remove("id");
        editor.remove("userPhoto");
        editor.remove("userPhotoUpdated");
        editor.remove("access_token");
        editor.remove("LAST_NOTIFY_APP_UPDATE");
        editor.remove("LAST_NOTIFY_POLICY_CHANGES_DATE");
        editor.remove("REMIND_LATER_DATE");
        editor.remove("STRIPE_SERVICE_USED");
        editor.remove("SATISPAY_SERVICE_USED");

        // Each wallet's expiry is set to 0 instead of being removed. Each call also applies the
        // removals queued above.
        for (Wallet wallet : dbManager.getAllWallets()) {
            storeSocialDrinksExpirationTime(editor, wallet.getId(), null);
        }

        // NFC credentials
        editor.remove("NFC_CREDENTIALS");
        // Writes the NFC_CREDENTIALS removal and anything still pending on the editor.
        editor.apply();
    }

    public static void showAlertFor401DeleteTokenAndExit(ActivityWithDialogs activityWithDialogs,
                                                         DBManager dbManager){
        // The data is cleared only when the user taps OK, not when the dialog is shown.
        activityWithDialogs.showAlertDialog(
                activityWithDialogs.getString(R.string.mustLogin),
                activityWithDialogs.getString(android.R.string.ok),
                (dialog, which) -> {
                    dialog.dismiss();
                    resetApplicationDataFor400(activityWithDialogs, dbManager);
                    Context context = activityWithDialogs.getApplicationContext();
                    // The intent is built from the application context but started from the
                    // activity, which is still alive at this point.
                    Intent intent = new Intent(context, LoginActivity.class);
                    activityWithDialogs.startActivity(intent);
                    // Finishes this activity and every activity below it with the same affinity.
                    // Back from the login screen therefore does not return to the signed-out
                    // screens.
                    activityWithDialogs.finishAffinity();
                });
    }

    public static void showAlertFor409DeleteDataAndExit(ActivityWithDialogs activityWithDialogs,
                                                        DBManager dbManager){
        // The logged_in_elsewhere string is used as a format pattern, with the app name passed as
        // its argument.
        showAlertDeleteDataAndExit(
                activityWithDialogs,
                dbManager,
                String.format(activityWithDialogs.getString(R.string.logged_in_elsewhere),
                        activityWithDialogs.getString(R.string.app_name))
        );
    }

    /**
     * Shows textAlert with a single OK button. OK runs the full data wipe and the return to login.
     */
    public static void showAlertDeleteDataAndExit(ActivityWithDialogs activityWithDialogs,
                                                  DBManager dbManager, String textAlert) {
        activityWithDialogs.showAlertDialog(
                textAlert,
                activityWithDialogs.getString(android.R.string.ok),
                (dialog, which) -> {
                    dialog.dismiss();
                    deleteDataAndExit(activityWithDialogs, dbManager);
                });
    }

    public static void deleteDataAndExit(ActivityWithDialogs activityWithDialogs,
                                         DBManager dbManager) {
        // A full reset: the preference keys and five DBManager tables. This is broader than the
        // 401 path, which keeps the profile data.
        resetApplicationData(activityWithDialogs, dbManager);

        Context context = activityWithDialogs.getApplicationContext();
        Intent intent = new Intent(context, LoginActivity.class);
        activityWithDialogs.startActivity(intent);
        activityWithDialogs.finishAffinity();
    }

    /**
     * Only BaseHttpAsyncTask.ConnectionFailedException gets the connection-error text. Every other
     * exception type shows the generic error. The caller's listener decides what OK does.
     */
    public static void asyncTaskExecutedWithException(ActivityWithDialogs activityWithDialogs,
                                                      Exception e,
                                                      DialogInterface.OnClickListener onOkClick){
        activityWithDialogs.showAlertDialog(
                e instanceof BaseHttpAsyncTask.ConnectionFailedException
                    ? activityWithDialogs.getString(R.string.utils_error_connection_server)
                    : activityWithDialogs.getString(R.string.unexpected_error),
                activityWithDialogs.getString(android.R.string.ok),
                onOkClick
        );
    }

    public static Locale getLocale(AppCompatActivity activity) {
        Locale locale;
        // On API 24 and later the configuration holds a list of locales, and the first one is the
        // primary locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = activity.getResources().getConfiguration().locale;
        }
        return locale;
    }

    /**
     * Collects device facts for a request body. If PREF_MOBILE_ID was never stored, mobileUid is
     * null, which Gson adds as a JSON null. mobileTimestamp is the current time in milliseconds.
     */
    public static JsonObject createMobileDetailsObjectNode(SharedPreferences sharedPreferences){
        final JsonObject mobileDetailsObjectNode = new JsonObject();
        mobileDetailsObjectNode.addProperty("mobileUid", getStoredMobileUid(sharedPreferences));
        mobileDetailsObjectNode.addProperty("mobileBaseOs", "Android");
        mobileDetailsObjectNode.addProperty("mobileCodename", Build.VERSION.CODENAME);
        mobileDetailsObjectNode.addProperty("mobileRelease", Build.VERSION.RELEASE);
        mobileDetailsObjectNode.addProperty("mobileSdk", Build.VERSION.SDK_INT);
        mobileDetailsObjectNode.addProperty("mobileModel", Build.MODEL);
        mobileDetailsObjectNode.addProperty("mobileBrand", Build.BRAND);
        mobileDetailsObjectNode.addProperty("mobileDevice", Build.DEVICE);
        mobileDetailsObjectNode.addProperty("mobileManufacturer", Build.MANUFACTURER);
        mobileDetailsObjectNode.addProperty("mobileOsVersion", System.getProperty("os.version"));
        mobileDetailsObjectNode.addProperty("mobileTimestamp", new Date().getTime());
        return mobileDetailsObjectNode;
    }

    public static String getStoredMobileUid(SharedPreferences sharedPreferences){
        // Returns null when no id has been stored.
        return sharedPreferences.getString("PREF_MOBILE_ID", null);
    }

    public static String getStoredAccessToken(SharedPreferences sharedPreferences){
        // Returns null before sign-in and after any of the reset methods, because all of them
        // remove "access_token".
        return sharedPreferences.getString("access_token", null);
    }

    /**
     * The appVersion value here and the one returned by getVersionCode are separate literals, so
     * both must change together. appInstanceId is null when PREF_UNIQUE_ID is missing.
     */
    public static JsonObject createAppDetailsObjectNode(SharedPreferences sharedPreferences){
        final JsonObject appDetailsObjectNode = new JsonObject();
        appDetailsObjectNode.addProperty("appName", "it.garnotix.selfblue2");
        appDetailsObjectNode.addProperty("appVersion", 131);
        appDetailsObjectNode.addProperty("appInstanceId", sharedPreferences.getString("PREF_UNIQUE_ID", null));
        appDetailsObjectNode.addProperty("appReleaseDate", "2022/10/27 12:42");
        return appDetailsObjectNode;
    }

    public static void sendEmail(AppCompatActivity appCompatActivity,
                                 String recipient, String subject, String message) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The recipient
        // goes in EXTRA_EMAIL instead of the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // If no app can handle the intent, nothing happens and the user is not told.
        if (intent.resolveActivity(appCompatActivity.getPackageManager()) != null) {
            appCompatActivity.startActivity(intent);
        }
    }

    public static void sendEmailWithAttachment(AppCompatActivity appCompatActivity,
                                               String recipient, String subject, String message, File fileToAttach) {
        // A missing or unreadable file shows a toast instead of the email.
        if(fileToAttach.exists() && fileToAttach.canRead()){
            // The authority must match the FileProvider declared in the manifest. getUriForFile
            // throws IllegalArgumentException for a file outside that provider's configured paths.
            final Uri attachment =
                    FileProvider.getUriForFile(appCompatActivity, "it.garnotix.myapplication.provider",
                            fileToAttach);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The intent does not have a URI, so declare a MIME type
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient}); // recipients
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            if (intent.resolveActivity(appCompatActivity.getPackageManager()) != null) {
                appCompatActivity.startActivity(intent);
            }

        } else {
            ToastManager.showCustomToast(R.string.fileNotExists, appCompatActivity);
        }
    }

    public static boolean isFinishActivitiesOptionEnabled(Context context) {
        // Reads the "Don't keep activities" developer setting. A value of 1 means activities are
        // destroyed as soon as the user leaves them. The default is 0 when the setting is absent.
        return Settings.Global.getInt(context.getContentResolver(),
               Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
    }

    public static void showDeveloperOptionsScreen(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // With NO_HISTORY, the settings screen is not kept on the back stack once the user leaves
        // it. setFlags replaces any flags the intent already had.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * Returns a fixed string, the same on every call.
     */
    public static String createSourceForFlavors() {
        String source = "selfblue";
        return source;
    }
}
