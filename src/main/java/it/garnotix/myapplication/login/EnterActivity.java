/*
 * Runs the sign-in screen: it checks the typed credentials, fetches a page holding a CSRF token,
 * posts the login, and reads the access token and user name from the redirect URL. With that token
 * it loads the profile and wallets into preferences and the local database, and sends any pending
 * backup transactions. It then registers the Firebase messaging token and opens the main screen,
 * the password-change screen or a forced-reset dialog. Each network step is an async task started
 * on the main looper that reports back through the public callbacks here. The steps share the
 * username, password, fetched HTML and password flags held in fields, plus the "myPreferences"
 * store.
 */
package it.garnotix.myapplication.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.messaging.FirebaseMessaging;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.ResetTokenDTO;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.dto.WalletDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTask;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTaskObserver;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTaskParameters;
import it.garnotix.myapplication.forgotten_password.ChangePasswordActivity;
import it.garnotix.myapplication.forgotten_password.PasswordRecoveryActivity;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.transactions.SendBackupTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.transactions.TransactionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Every task used by this screen reports to this activity through these interfaces, so the
 * callback methods below are where the login sequence moves on from one step to the next.
 */
public class EnterActivity extends ActivityWithDialogs implements UserInfoWithWalletCallback, SendFirebaseTokenTaskObserver,
        SendTransactionsManagerResponder, GetMerchantEmailCallback {

    private static final String LOG_TAG = "EnterActivity";
    private TextInputEditText emailEditTxt;
    private TextInputEditText passwordEditTxt;
    private ProgressBar progressBar;
    /**
     * username and password are captured when the access button is pressed and reused by every
     * retry of login(); htmlValue keeps the CSRF page body between the token fetch and the
     * credential post.
     */
    private String username, password, htmlValue;
    private SharedPreferences sharedPreferences;
    /**
     * One editor is kept for the whole activity, and the preference writes below go through it.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;
    private DBManager dbManager;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Non-null while a backup upload is in progress; sendBackupTransactions starts a new one only
     * when this is null, and a failed upload sets it back to null.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    /**
     * Tasks are started by posting to this main-looper handler, so they are always launched from
     * the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Both flags stay false unless userInfoSucceeded ran in this activity instance, so a direct
     * call to loginCompleted with a stored token routes to MainActivity.
     */
    private boolean isPwdSystemGenerated, isForceResetPassword;
    /**
     * Speech engine created in onCreate and released in onDestroy; it is only used to read the
     * forced password-reset message aloud.
     */
    private TextToSpeech textToSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter);

        dbManager = DBManager.getInstance(this);
        // Preferences are taken from the application context in private mode, so other screens
        // reading "myPreferences" see the same token, user id and flags written here.
        sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.apply();

        progressBar = findViewById(R.id.activity_enter_progress_bar);
        // Connectivity is checked before each login attempt and before uploading backup
        // transactions.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        final AppCompatTextView forgottenPasswordView = findViewById(R.id.activity_enter_password_forgotten);
        final AppCompatButton Btn = findViewById(R.id.activity_enter_btn_access);
        emailEditTxt = findViewById(R.id.activity_enter_email_edit_txt);
        passwordEditTxt = findViewById(R.id.activity_enter_psw_edit_txt);
        // Masks the typed password instead of showing it as plain text.
        passwordEditTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());

        //Cookie Manager globale che accetta tutti i cookie
        CookieManager cookieManager = new CookieManager();
        // Installed as the process-wide default, this handler gives URLConnection requests made
        // after this point one shared in-memory cookie store that accepts cookies from any server.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        // Puts a stored-token listener on the access button, but the listener set further down on
        // the same button replaces it, so a click goes to the credential check.
        hideProgressBarAndEnableLoginButtons();

        // The language is chosen only after the engine reports SUCCESS; for example, a device set
        // to German speaks in English, while one set to Italian keeps its own locale.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                String langOfDevice = Locale.getDefault().getLanguage();
                if (langOfDevice.equals("en") || langOfDevice.equals("fr") || langOfDevice.equals("it")) {
                    textToSpeech.setLanguage(Locale.getDefault());
                }
                else {
                    textToSpeech.setLanguage(Locale.ENGLISH);
                }
            }
        });

        // Opens password recovery without touching the login state.
        forgottenPasswordView.setOnClickListener(v -> {
            Intent intent = new Intent(EnterActivity.this, PasswordRecoveryActivity.class);
            startActivity(intent);
        });

        // The spinner appears before validation; when an Editable is null, the field keeps the
        // value from the previous attempt.
        Btn.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);

            Editable usernameInserted = emailEditTxt.getText();
            if (usernameInserted != null) {
                username = usernameInserted.toString();
            }

            Editable passwordInserted = passwordEditTxt.getText();
            if (passwordInserted != null) {
                password = passwordInserted.toString();
            }

            // Login starts only when both fields hold text; if either one is empty, an alert asks
            // for both.
            if ((TextUtils.isEmpty(username) && TextUtils.isEmpty(password))
                    || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                showAlertDialog(getString(R.string.enter_user_password_to_login), getString(android.R.string.ok), null);
            } else {
                login();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine; it must come before super.onDestroy.
        textToSpeech.shutdown();
        super.onDestroy();
    }

    /**
     * Sends a click to login() when no access token is stored, or to loginCompleted when one is.
     */
    private void hideProgressBarAndEnableLoginButtons() {
        this.findViewById(R.id.activity_enter_btn_access).setOnClickListener(v -> {
            String sharedPrefAccessToken = Util.getStoredAccessToken(sharedPreferences);
            if (TextUtils.isEmpty(sharedPrefAccessToken)) {
                Log.d(LOG_TAG, "Access Token = " + sharedPrefAccessToken);
                login();
            }
            else {
                loginCompleted();
            }
        });
    }

    /**
     * Shows the spinner, then chooses in the same way as the button listener: a network login with
     * no stored token, or straight to loginCompleted with one.
     */
    private void showProgressBarAndLogin() {
        progressBar.setVisibility(View.VISIBLE);
        String sharedPrefAccessToken = Util.getStoredAccessToken(sharedPreferences);
        if (TextUtils.isEmpty(sharedPrefAccessToken)) {
            login();
        } else {
            loginCompleted();
        }
    }

    /**
     * Removing the click listener makes further presses do nothing while the spinner is visible.
     */
    private void showProgressBarAndDisableLoginButtons() {
        progressBar.setVisibility(View.VISIBLE);
        this.findViewById(R.id.activity_enter_btn_access).setOnClickListener(null);
    }

    /**
     * First network step: its result arrives at getCsrfTokenTaskSucceeded, or at one of the two
     * failure callbacks below.
     */
    private void callToGetCsrfToken() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> new GetCsrfTokenTask(EnterActivity.this).execute(new GetCsrfTokenTaskParameters()));
    }

    /**
     * Keeps the page HTML so that callToSendUserData can read the token from it, then moves
     * straight on to the credential post.
     */
    public void getCsrfTokenTaskSucceeded(String htmlValue) {
        Log.d(LOG_TAG, "GetCsrfTokenTask avvenuto con successo " + htmlValue);
        this.htmlValue = htmlValue;
        callToSendUserData();
    }

    /**
     * Any failure clears both fields and hides the spinner; 400, 401, 403 and 500 share the
     * server-error toast, and every other code gets the generic message and an error log.
     */
    public void getCsrfTokenTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "GetCsrfTokenTask fallito con httpStatusCode " + httpStatusCode);

        // Both fields are cleared only when both Editables exist.
        if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
            emailEditTxt.getText().clear();
            passwordEditTxt.getText().clear();
        }
        progressBar.setVisibility(View.INVISIBLE);

        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                ToastManager.showCustomToast(getString(R.string.internalServerError), this);
                break;
            default:
                ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                Log.e(LOG_TAG, "Errore: GetCsrfTokenTask ritorna http status code IMPREVISTO " + httpStatusCode);
        }
    }

    /**
     * Clears the form as the HTTP failure does, and leaves the user-facing message to the shared
     * Util handler.
     */
    public void getCsrfTokenTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: GetCsrfTokenTask lancia eccezione " + e.getMessage());

        if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
            emailEditTxt.getText().clear();
            passwordEditTxt.getText().clear();
        }
        progressBar.setVisibility(View.INVISIBLE);
        Util.asyncTaskExecutedWithException(EnterActivity.this, e, null);
    }

    /**
     * Jsoup finds the element with id csrf_token and takes its value attribute; that token goes
     * into the login parameters with the stored credentials, a fixed client authorization string
     * and the "mobile" channel.
     */
    public void callToSendUserData() {
        Document doc = Jsoup.parse(htmlValue);
        Element element = doc.getElementById("csrf_token");
        String csrf_token = element.attr("value");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        UserLoginTaskParameters userLoginTaskParameters = new UserLoginTaskParameters(username, password,
                csrf_token, "CLIENT_AUTHORIZATION_PLACEHOLDER", "mobile");
        // The outcome of the post arrives at userLoginTaskSucceeded, or at the two
        // userLoginTaskFailed callbacks.
        mainHandler.post(() -> new UserLoginTask(EnterActivity.this).execute(userLoginTaskParameters));
    }

    /**
     * This outcome brings no access token (the token comes only from the redirect path), so the
     * username is sent to ResetUserTokenTask, and its answer decides which explanation the user
     * sees.
     */
    public void userLoginTaskSucceeded(String url) {
        Log.d(LOG_TAG, "UserLoginTaskSucceeded avvenuto con " + url);
        if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
            emailEditTxt.getText().clear();
            passwordEditTxt.getText().clear();
        }
        callUserNotFoundTask();
    }

    /**
     * Uses the username field, which still holds the value after the text boxes were cleared.
     */
    private void callUserNotFoundTask() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> new ResetUserTokenTask(EnterActivity.this).execute(
                new ResetUserTokenTaskParameters(EnterActivity.this, username)));
    }

    /**
     * KO with USER_NOT_FOUND means no such user, KO with USER_ALREADY_CONFIRMED is shown as a
     * wrong password, and OK as an unconfirmed registration; any other pair only hides the
     * spinner.
     */
    public void getResetUserTokenTaskSucceeded(ResetTokenDTO callResetUserTokenResponse) {
        Log.d(LOG_TAG, "ResetUserTokenTask avvenuto con successo " + callResetUserTokenResponse);
        progressBar.setVisibility(View.INVISIBLE);

        if (callResetUserTokenResponse.getMessage().equals("KO") &&
                callResetUserTokenResponse.getError().equals("USER_NOT_FOUND")) {
            showAlertDialog(getString(R.string.user_not_existing), getString(android.R.string.ok), null);
        } else if (callResetUserTokenResponse.getMessage().equals("KO") &&
                callResetUserTokenResponse.getError().equals("USER_ALREADY_CONFIRMED")) {
            showAlertDialog(getString(R.string.wrong_password), getString(android.R.string.ok), null);
        } else if (callResetUserTokenResponse.getMessage().equals("OK")) {
            showAlertDialog(getString(R.string.user_not_confirmed_in_registration), getString(android.R.string.ok), null);
        }
    }

    /**
     * Every HTTP failure of the diagnostic call ends in the same generic alert.
     */
    public void getResetUserTokenTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "ResetUserTokenTask fallito con httpStatusCode " + httpStatusCode);
        progressBar.setVisibility(View.INVISIBLE);
        showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), null);
    }

    /**
     * An exception from the diagnostic call gets the same generic alert as an HTTP failure.
     */
    public void getResetUserTokenTaskFailedWithException(Exception exception) {
        Log.d(LOG_TAG, "ResetUserTokenTask avvenuto con successo " + exception);
        progressBar.setVisibility(View.INVISIBLE);
        showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), null);
    }

    /**
     * A 302 redirect is the successful path: the token is read from the URL kept under "URL_LOGIN"
     * in preferences. 400, 401 and 500 show the server-error toast, and other codes the generic
     * one; both of those reset the form.
     */
    public void userLoginTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "Errore: UserLoginTask fallito con httpStatusCode " + httpStatusCode);

        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_MOVED_TEMP:
                extractAndStoreAccessToken(sharedPreferences.getString("URL_LOGIN", null));
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                ToastManager.showCustomToast(getString(R.string.internalServerError), this);
                if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
                    emailEditTxt.getText().clear();
                    passwordEditTxt.getText().clear();
                }
                progressBar.setVisibility(View.INVISIBLE);
                break;
            default:
                ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                Log.e(LOG_TAG, "Errore: UserLoginTask ritorna http status code IMPREVISTO " + httpStatusCode);
                if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
                    emailEditTxt.getText().clear();
                    passwordEditTxt.getText().clear();
                }
                progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The exception path clears the form and spinner, then lets Util show the error.
     */
    public void userLoginTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: UserLoginTask lancia eccezione " + e.getMessage());

        if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
            emailEditTxt.getText().clear();
            passwordEditTxt.getText().clear();
        }
        progressBar.setVisibility(View.INVISIBLE);
        Util.asyncTaskExecutedWithException(EnterActivity.this, e, null);
    }


    /**
     * Saves the profile to preferences and each wallet to the database, sets up NFC credentials,
     * then goes on to backup upload or Firebase registration; both branches end in
     * getFirebaseToken.
     */
    @Override
    public void userInfoSucceeded(UserInfoWithWalletResponseDTO callUserInfoResponse) {
        // The same user id is written to preferences and stamped on every wallet row as its owner.
        Long userId = callUserInfoResponse.getUserInfo().getUserProfile().getUserId();
        Log.i(LOG_TAG, "UserInfoSucceeded. UserId: " + userId);

        sharedPreferencesEditor.putLong("id", callUserInfoResponse.getUserInfo().getUserProfile().getUserId());
        sharedPreferencesEditor.putString("userName", callUserInfoResponse.getUserInfo().getUserProfile().getUserName());
        sharedPreferencesEditor.putString("email", callUserInfoResponse.getUserInfo().getUserProfile().getEmail());
        sharedPreferencesEditor.putString("firstName", callUserInfoResponse.getUserInfo().getUserProfile().getFirstName());
        sharedPreferencesEditor.putString("lastName", callUserInfoResponse.getUserInfo().getUserProfile().getLastName());
        sharedPreferencesEditor.putString("user_gender", callUserInfoResponse.getUserInfo().getUserProfile().getGender());
        sharedPreferencesEditor.putBoolean("PASSWORD_SYSTEM_GENERATED", callUserInfoResponse.getUserInfo().getUserProfile().isPwdSystemGenerated());
        sharedPreferencesEditor.putBoolean("FORCE_RESET_PASSWORD", callUserInfoResponse.getUserInfo().getUserProfile().isForceResetPassword());
        sharedPreferencesEditor.apply();

        // Each server wallet becomes a local row; the fields the DTO does not supply are filled
        // with zeros.
        for (WalletDTO web : callUserInfoResponse.getWallets()) {
            Wallet wallet = new Wallet(web.getAccountId(), web.getMerchantInfo().getCompanyName(), web.getBalance(),
                    web.getMerchantId(), web.getLocationCode(), web.getCreatedAt(), web.getDevicePacketV1(), web.getDevicePacketV2(),
                    web.getMerchantInfo().getCurrency(), web.getMerchantInfo().getDecimalPlaces(), web.getMerchantInfo().getCountry(),
                    userId, web.getMerchantInfo().getScaleFactor(), 0, 0,
                    0, 0, 0, 0 ,0 ,0, web.getMerchantInfo().getMaxCharge());
            dbManager.insertWallet(wallet);
            Log.i(LOG_TAG, "Inserito nel DB wallet con merchant id: " + web.getMerchantId() + " e location code: " + web.getLocationCode());
            // The id is read from the wallet object after insertion and is the key for that
            // wallet's promotion expiry.
            int walletId = wallet.getId();
            Long expirationTime = web.getEndPromotion();

            // A wallet with no promotion end stores null for its expiry, so nothing carries over
            // from earlier data.
            if (expirationTime == null) {
                Util.storeSocialDrinksExpirationTime(sharedPreferencesEditor, walletId, null);
            }
            else {
                // expiration time in secondi, devo convertirlo in milliseconds
                long expirationTimeMS = expirationTime * 1000;
                Util.storeSocialDrinksExpirationTime(sharedPreferencesEditor, walletId, expirationTimeMS);

                String merchantCompanyName = web.getMerchantInfo().getCompanyName();
                // The parser is built from the V2 device packet; for example, a wallet with an
                // active free-drinks promotion and a counter of 3 shows a toast with the company
                // name and 3.
                AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(web.getDevicePacketV2()).build();

                if (accessPacketParser != null && accessPacketParser.hasFreeDrinksPromotion()) {
                    ToastManager.showCustomToast(
                            getString(R.string.free_drinks_on_sync, merchantCompanyName,
                                    String.valueOf(accessPacketParser.getPromotionCounter())),
                            this);
                }
            }
        }

        // Kept in fields because loginCompleted, reached later through the Firebase callbacks,
        // uses them to choose the next screen.
        isPwdSystemGenerated = callUserInfoResponse.getUserInfo().getUserProfile().isPwdSystemGenerated();
        isForceResetPassword = callUserInfoResponse.getUserInfo().getUserProfile().isForceResetPassword();

        //generazione e salvataggio credenziali Nfc
        NfcUtils.initNfcCredentials(sharedPreferences, callUserInfoResponse);

        // send eventual backup transactions
        if (dbManager.isThereAPendingBackupTransaction()) {
            // When backups exist, Firebase registration waits until onTaskQueueTerminated reports
            // that the upload queue has ended.
            sendBackupTransactions();
        }
        else {
            getFirebaseToken();
        }
    }

    /**
     * Every status clears local data through one of the two Util reset helpers; every branch
     * except 409 starts login() again with the username and password still held in fields, and
     * every branch hides the spinner at the end.
     */
    @Override
    public void userInfoFailedWithHttpStatusCode(int httpStatusCode) {
        Log.e(LOG_TAG, "userInfoFailedWithHttpStatusCode: " + httpStatusCode);
        String sharedPrefAccessToken;

        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_CONFLICT:
                // The token is read before resetApplicationData runs, and the merchant-email task
                // receives that saved copy.
                sharedPrefAccessToken = Util.getStoredAccessToken(sharedPreferences);
                Util.resetApplicationData(this, dbManager);

                // A resource flag decides whether the merchant contact is fetched from the server;
                // otherwise the default merchant email goes straight into the recovery dialog.
                if (getResources().getBoolean(R.bool.runtime_merchant_email_required)) {
                    uiHandler.post( () ->
                            new GetMerchantEmailTask(EnterActivity.this).execute(
                                    new GetMerchantEmailTaskParameters(sharedPrefAccessToken)));
                }
                else {
                    // A fresh login is started while the recovery dialog is also shown.
                    this.login();
                    this.recoverAccount(getString(R.string.default_merchant_email));

                    if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
                        emailEditTxt.getText().clear();
                        passwordEditTxt.getText().clear();
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // 400 and 401 use the reset variant for those codes, then ask the user to log in
                // again.
                Util.resetApplicationDataFor400(this, dbManager);
                this.login();
                ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                Util.resetApplicationData(this, dbManager);
                this.login();
                ToastManager.showCustomToast(R.string.internalServerError, this);
                break;
            default:
                Util.resetApplicationData(this, dbManager);
                this.login();
                ToastManager.showCustomToast(R.string.login_failed, this);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Any exception wipes local data and retries the login; a failed server connection gets its
     * own toast, and every other exception gets the generic login-failed one.
     */
    @Override
    public void userInfoFailedWithException(Exception e) {
        Log.e(LOG_TAG, "userInfoFailedWithException:" + e.getMessage());

        Util.resetApplicationData(this, dbManager);
        this.login();

        if (e instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        }
        else {
            ToastManager.showCustomToast(R.string.login_failed, this);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    // ******************************************

    private void satispayGetNewPacketTaskSuccessful(String devicePacketV1, String devicePacketV2,
                                                    WalletInfo walletInfo, SatispayGetNewPacketTaskParameters parameters) {

        // Applies a successful Satispay packet refresh: the wallet gets new packets and balance, a
        // temporary RICARICA_SATISPAY transaction records the recharge amount and the new balance,
        // and the pending Satispay record for the charge is deleted before the success dialog
        // appears.
        int accountId = walletInfo.getAccountNumber();
        int balance = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long locationCode = walletInfo.getLocationCode();

        dbManager.refreshWallet(accountId, devicePacketV1, devicePacketV2, balance, 0);

        //inserimento transazione avvenuto con successo
        Date d1 = new Date();
        Transazione t1 = new Transazione(-1, accountId, SelfBlueTransactionType.RICARICA_SATISPAY.getValue(), 0,
                d1.getTime(), merchantId, 0, parameters.getAmount(), 0, locationCode,
                0, balance, "", devicePacketV2, 0);
        // The transaction is stamped with the current time and the V2 packet just received.
        dbManager.insertTempTransaction(t1);

        //cancella transazione pendente
        dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), walletInfo.getAccountNumber());

        // The success dialog appears only after the wallet, the temporary transaction and the
        // pending record have all been updated.
        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
    }

    /**
     * The code decides the pending record's fate: 103 and 115 keep it and show a dialog, 108 goes
     * to Util's 409 delete-and-exit alert, and 112, 113, 116, 117 and any unlisted code delete the
     * pending record for the charge and wallet, then show a message.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters parameters) {

        switch (errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit),
                        getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error),
                        getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found),
                        getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.firebase_recharge_used),
                        getString(android.R.string.ok), null);
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_canceled),
                        getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                showAlertDialog(getString(R.string.satispay_payment_error),
                        getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error),
                        getString(android.R.string.ok), null);
        }
    }

    /**
     * Offline, nothing is sent: the spinner hides, the text boxes clear and a no-network toast
     * appears, while the username and password fields keep their values for a later retry.
     */
    private void login() {
        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            callToGetCsrfToken();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
                emailEditTxt.getText().clear();
                passwordEditTxt.getText().clear();
            }
            ToastManager.showCustomToast(R.string.no_networks_available, this);
        }
    }

    /**
     * Reads the text between "access_token=" and "&token_type" and between "userName=" and
     * "&userRole"; for example, "...?access_token=abc&token_type=x&userName=u1&userRole=y" yields
     * the token abc and the user u1.
     */
    private void extractAndStoreAccessToken(String url) {
        String startAccessTokenString = "access_token=";
        String stopAccessTokenString = "&token_type";
        int beginAccessToken = url.indexOf(startAccessTokenString);
        int endAccessToken = url.indexOf(stopAccessTokenString);
        String startUserNameString = "userName=";
        String stopUserNameString = "&userRole";
        int beginUserName = url.indexOf(startUserNameString);
        int endUserName = url.indexOf(stopUserNameString);

        // controllo che tutti i valori siano stati reperiti
        if ((beginAccessToken > 0) && (endAccessToken > beginAccessToken) &&
                (beginUserName > 0) && (endUserName > beginUserName)) {
            String access_token = url.substring(beginAccessToken + startAccessTokenString.length(), endAccessToken);
            String communUserName = url.substring(beginUserName + startUserNameString.length(), endUserName);

            String sharedPrefUsername = sharedPreferences.getString("userName", null);

            if (TextUtils.isEmpty(sharedPrefUsername)) {
                // The full reset runs before the token is saved, so the new token is not swept
                // away by it.
                Util.resetApplicationData(this, dbManager);
                // no account locale trovato, lo inserisco e avvio recupero informazioni dal server
                sharedPreferencesEditor.putString("access_token", access_token);
                sharedPreferencesEditor.apply();

                UserInfoWithWalletTaskParameters parameters = new UserInfoWithWalletTaskParameters(sharedPreferences);
                // The result arrives at userInfoSucceeded, or at one of the userInfoFailed
                // callbacks.
                new UserInfoWithWalletTask(this).execute(parameters);
            }
            else {
                // The stored user name must match the one in the URL. A different account is
                // refused, and the dialog only informs the user.
                if (sharedPrefUsername.equals(communUserName)) {
                    // For the same user, the reset variant used for 400 and 401 runs before the
                    // new token is stored.
                    Util.resetApplicationDataFor400(this, dbManager);

                    // Salvataggio access token
                    sharedPreferencesEditor.putString("access_token", access_token);
                    sharedPreferencesEditor.apply();

                    UserInfoWithWalletTaskParameters parameters = new UserInfoWithWalletTaskParameters(sharedPreferences);
                    new UserInfoWithWalletTask(this).execute(parameters);
                    // The spinner and form are cleared right away, while the user-info task is
                    // still running.
                    progressBar.setVisibility(View.INVISIBLE);
                    if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
                        emailEditTxt.getText().clear();
                        passwordEditTxt.getText().clear();
                    }
                }
                else {
                    progressBar.setVisibility(View.INVISIBLE);
                    // The alert names the user name already stored; the new token is not saved.
                    showAlertDialog(getString(R.string.login_user_mismatch_error, sharedPrefUsername),
                            getString(android.R.string.ok), null);
                }
            }
        }
        else { // manca almeno uno dei valori (possibile caso: errore nella risposta del server)
            // No token is stored, and the form is left as it is.
            ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    ///////////////////////////////////////////////////////////////
    // INVIO E RICEZIONE TRANSAZIONI DI BACKUP
    ///////////////////////////////////////////////////////////////
    private void sendBackupTransactions() {
        // Creates the upload manager on the main thread with the backup task fields and starts its
        // first task; per-wallet results come to onBackupTransactionsResponseDataAvailable, and
        // the end of the queue comes to onTaskQueueTerminated. Offline, it shows a toast, wipes
        // data and calls login(), which runs its own offline handling.
        Log.i(LOG_TAG, "sendBackupTransactions");

        SendTransactionsTaskFields taskFields = new SendBackupTransactionsTaskFields();
        if (sendTransactionsManager == null) {
            if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                uiHandler.post(() -> {
                    sendTransactionsManager = new SendTransactionsManager(
                            EnterActivity.this, dbManager, taskFields);
                    sendTransactionsManager.executeNextTask();
                });
            }
            else {
                ToastManager.showCustomToast(R.string.no_networks_available, this);
                Util.resetApplicationData(this, dbManager);
                this.login();
            }
        }
    }

    @Override
    public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO, SendTransactionsTaskFields taskFields) {
        // Only the backup path is expected on this screen, so a normal transactions response is
        // just logged as an error.
        Log.e(LOG_TAG, "Errore: LoginActivity invia transazioni!");
    }

    /**
     * For each wallet the server answers for, its local transactions are deleted, the wallet takes
     * the server's packets and balance, and any recharges returned are passed to TransactionsUtil.
     */
    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO) {
        int accountId = transactionsResponseWithRechargeListDTO.getWalletInfo().getAccountNumber();
        int locationCode = transactionsResponseWithRechargeListDTO.getWalletInfo().getLocationCode();
        int merchantId = transactionsResponseWithRechargeListDTO.getWalletInfo().getMerchantId();
        Log.i(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + locationCode + "->" + merchantId);

        //cancella tutte le transazioni presenti nel db del wallet corrente
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(accountId, locationCode, merchantId);

        String devicePacketV1 = transactionsResponseWithRechargeListDTO.getDevicePacketV1();
        String devicePacketV2 = transactionsResponseWithRechargeListDTO.getDevicePacketV2();
        int walletBalance = transactionsResponseWithRechargeListDTO.getWalletInfo().getBalance();

        dbManager.refreshWallet(accountId, devicePacketV1, devicePacketV2, walletBalance, 0);

        //se ho ricariche pendenti le gestisco:
        List<RechargeResponse> rechargeList = transactionsResponseWithRechargeListDTO.getRechargeResponseList();

        // Recharge handling is skipped when the list is null or empty.
        if (rechargeList != null && !rechargeList.isEmpty()) {
            TransactionsUtil.manageRechargeResponseList(this, dbManager,
                    transactionsResponseWithRechargeListDTO, 0, false);
        }
    }

    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction taskAction) {

    }

    /**
     * The end of the backup queue is what moves the login on to Firebase registration.
     */
    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction taskAction) {
        Log.i(LOG_TAG, "onTaskQueueTerminated");
        getFirebaseToken();
    }

    @Override
    public void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction taskAction) {
        Log.e(LOG_TAG, "onTaskFailedWithHttpStatusCode: " + httpStatusCode);

        // Clearing the manager lets a later sendBackupTransactions start a new upload.
        sendTransactionsManager = null;

        switch (httpStatusCode) {
            // 409 wipes data, tells the user the account is in use elsewhere and clears the form,
            // without retrying the login.
            case HttpURLConnection.HTTP_CONFLICT:
                Util.resetApplicationData(this, dbManager);
                showAlertDialog(getString(R.string.logged_in_elsewhere, getString(R.string.app_name)),
                                getString(android.R.string.ok), null);

                if (emailEditTxt.getText() != null && passwordEditTxt.getText() != null) {
                    emailEditTxt.getText().clear();
                    passwordEditTxt.getText().clear();
                }
                break;

            // Each of the other statuses resets data and shows a toast, without starting a new
            // login.
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Util.resetApplicationDataFor400(this, dbManager);
                ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                Util.resetApplicationData(this, dbManager);
                ToastManager.showCustomToast(R.string.internalServerError, this);
                break;

            default:
                Util.resetApplicationData(this, dbManager);
                ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    /**
     * Unlike the HTTP failure path, an exception wipes data and starts login() again; the toast
     * depends on whether the server connection failed.
     */
    @Override
    public void onTaskFailedWithException(Exception e, boolean completeTransaction,
                                          SendTransactionsTaskAction taskAction) {
        Log.e(LOG_TAG, "onTaskFailedWithException:" + e.getMessage());

        Util.resetApplicationData(this, dbManager);
        this.login();
        if (e instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        }
        else {
            ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    ///////////////////////////////////////////////////////////////
    // FIREBASE TOKEN
    ///////////////////////////////////////////////////////////////
    private void getFirebaseToken() {
        // recupera il token corrente dall'SDK Firebase e lo registra sul server
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A non-null token is sent to the server; a null result or a failed task is logged,
            // and the user only gets the registration-failed toast, so the login stops on this
            // screen.
            if (task.isSuccessful()) {
                String token = task.getResult();

                if (token != null) {
                    registerFirebaseTokenToServer(token);
                    Log.d(LOG_TAG, "Il token Firebase è stato ottenuto");
                } else {
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase: task.getResult = null");
                    getFirebaseTokenFailed();
                }
            } else {
                Exception e = task.getException();
                if (e != null) {
                    String exceptionMsg = e.getMessage();
                    // The exception message can be null, so a fixed text is logged in its place.
                    if (exceptionMsg == null) {
                        exceptionMsg = "exception message == null";
                    }
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase\n" + exceptionMsg);
                }
                else {
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase");
                }
                getFirebaseTokenFailed();
            }
        });
    }

    /**
     * Shown through uiHandler so the toast is posted on the main thread, whichever thread makes
     * the call.
     */
    private void getFirebaseTokenFailed() {
        uiHandler.post(() -> {
            ToastManager.showCustomToast(R.string.firebase_registration_failed, this);
        });
    }

    /**
     * Both a non-zero stored user id and a stored access token are needed; if either is missing,
     * the failure toast replaces the server call.
     */
    private void registerFirebaseTokenToServer(@Nullable String fcmToken) {
        Log.i(LOG_TAG, "registerFirebaseTokenToServer");

        String sharedPrefAccessToken = Util.getStoredAccessToken(sharedPreferences);
        long sharedPrefUserId = sharedPreferences.getLong("id", 0);

        if (sharedPrefUserId == 0 || TextUtils.isEmpty(sharedPrefAccessToken)) {

            getFirebaseTokenFailed();
        }
        else {
            // Success goes to firebaseTokenSentSuccessfully, which finishes the login; failure
            // goes to firebaseTokenNotSent, which only shows a toast.
            uiHandler.post(() ->
                    new SendFirebaseTokenTask(EnterActivity.this).execute(
                            new SendFirebaseTokenTaskParameters(
                                    sharedPrefAccessToken, fcmToken, sharedPrefUserId)));
        }
    }

    @Override
    public void firebaseTokenSentSuccessfully() {
        // The only callback in the network sequence that reaches loginCompleted.
        loginCompleted();
    }

    @Override
    public void firebaseTokenNotSent() {
        // A refused registration leaves the user on this screen with the failure toast.
        getFirebaseTokenFailed();
    }

    ///////////////////////////////////////////////////////////////
    // TERMINE DELLA LOGIN
    ///////////////////////////////////////////////////////////////
    private void loginCompleted() {
        // Picks the destination from the two flags: neither set opens MainActivity; force-reset
        // alone shows a dialog, spoken aloud, whose OK opens ChangePasswordActivity; a
        // system-generated password, with or without force-reset, opens ChangePasswordActivity at
        // once.
        progressBar.setVisibility(View.INVISIBLE);

        if (!isForceResetPassword && !isPwdSystemGenerated) {
            Intent intent = new Intent(EnterActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (isForceResetPassword && !isPwdSystemGenerated) {
            //va lanciato un dialog programmatico che dice di cambiare la password
            showAlertDialog(getString(R.string.link_to_force_psw_reset),
                    getString(android.R.string.ok), new PositiveResetListener());
            // Any exception from the speech engine is only logged, so the reset dialog stays on
            // screen.
            try {
                speakResetPassword();
            }catch (Exception e){
                Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale "+e.getMessage());
            }
        } else {
            Intent intent = new Intent(EnterActivity.this, ChangePasswordActivity.class);
            startActivity(intent);
            finish();
        }
        sharedPreferencesEditor.putBoolean("FORCE_RESET_PASSWORD", isForceResetPassword);
        sharedPreferencesEditor.putBoolean("PASSWORD_SYSTEM_GENERATED", isPwdSystemGenerated);
    }

    ///////////////////////////////////////////////////////////////
    // altri
    ///////////////////////////////////////////////////////////////
    private void recoverAccount(@NonNull String merchantEmail) {
        // The message joins the logged-in-elsewhere text with a contact line holding the merchant
        // email; OK opens an email to that address with the recovery subject and an empty body.
        showAlertDialog(getString(R.string.logged_in_elsewhere, getString(R.string.app_name)) + ".\n"
                        + getString(R.string.logged_in_elsewhere_postfix, merchantEmail),
                getString(android.R.string.ok),
                (dialog, which) -> Util.sendEmail(EnterActivity.this, merchantEmail,
                        getString(R.string.email_subject_for_account_recovery), ""));
    }

    @Override
    public void merchantEmailRetrieved(@NonNull String merchantEmail) {
        // Called with the email the server returned for the merchant.
        recoverAccount(merchantEmail);
    }

    @Override
    public void merchantEmailTaskFailed() {
        // If the lookup fails, the recovery dialog shows the default merchant email.
        recoverAccount(getString(R.string.default_merchant_email));
    }

    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO,
                                                        SatispayGetNewPacketTaskParameters parameters) {
        // A status of "OK" applies the new packets; anything else is passed on with the error code
        // to the error handler.
        if (satispayGetNewPacketResponseDTO.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(satispayGetNewPacketResponseDTO.getDevicePacketV1(),
                    satispayGetNewPacketResponseDTO.getDevicePacketV2(),
                    satispayGetNewPacketResponseDTO.getWalletInfo(),
                    parameters);
        }
        else {
            Integer errorCode = satispayGetNewPacketResponseDTO.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, parameters);
        }
    }

    //non usato
    @Override
    public void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO satispayGetKoTransactionResponseDTO, SatispayKoTransaction parameters) {
    }

    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO, StripePendingTransaction parameters) {
        // On success the pending Stripe record is deleted; on failure, codes 108 and 103 keep it,
        // and every other code deletes it.
        if (stripeUpdateWalletResponseDTO.getStatus().equals("OK")) {
            dbManager.deleteStripePendingTransactionByPaymentId(
                    parameters.getPaymentId(),
                    parameters.getWalletId()
            );
        }
        else {
            Integer errorCode = stripeUpdateWalletResponseDTO.getError();
            switch (errorCode) {
                case 108:
                case 103:
                    // MANTENGO LE RICARICHE PENDING
                    break;

                default:
                    dbManager.deleteStripePendingTransactionByPaymentId(
                            parameters.getPaymentId(),
                            parameters.getWalletId()
                    );
            }
        }

        //generazione dei pacchetti e salvataggio con successo in transazione
        if (!stripeUpdateWalletResponseDTO.getStatus().equals("OK")) {
            // Only a successful response goes on to update the wallet and record the recharge.
            return;
        }

        String devicePacketV1 = stripeUpdateWalletResponseDTO.getDevicePacketV1();
        String devicePacketV2 = stripeUpdateWalletResponseDTO.getDevicePacketV2();

        //aggiornamento del wallet presente nel DB
        dbManager.refreshWallet(stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
                devicePacketV1, devicePacketV2,
                stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(), 0);

        //inserimento transazione avvenuto con successo
        Date d1 = new Date();

        // convert to cents
        long amount = (long) (parameters.getRechargeAmount() * Math.pow(10D, 2D));

        // The recharge is stored as a temporary RICARICA_BRAINTREE transaction with the current
        // time, the server's balance and the V2 packet.
        Transazione t1 = new Transazione(-1, stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
                SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(), 0, d1.getTime(),
                stripeUpdateWalletResponseDTO.getWalletInfo().getMerchantId(), 0, amount, 0,
                stripeUpdateWalletResponseDTO.getWalletInfo().getLocationCode(), 0,
                stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(), "",
                stripeUpdateWalletResponseDTO.getDevicePacketV2(), 0);
        dbManager.insertTempTransaction(t1);

        showAlertDialog(getString(R.string.walletRechargeDone),
                getString(android.R.string.ok), null);
    }

    @Override
    public void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO, StripeKoTransaction parameters) {

        // There is no status check here: the wallet is always refreshed, a recharge transaction is
        // recorded and the success dialog is shown.
        String devicePacketV1 = stripeUpdateWalletResponseDTO.getDevicePacketV1();
        String devicePacketV2 = stripeUpdateWalletResponseDTO.getDevicePacketV2();

        //aggiornamento del wallet presente nel DB
        dbManager.refreshWallet(stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
                devicePacketV1, devicePacketV2,
                stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(), 0);

        //inserimento transazione avvenuto con successo
        Date d1 = new Date();

        // convert to cents
        long amount = (long) (parameters.getAmount() * Math.pow(10D, 2D));

        Transazione t1 = new Transazione(-1, stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
                SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(), 0, d1.getTime(),
                stripeUpdateWalletResponseDTO.getWalletInfo().getMerchantId(), 0, amount, 0,
                stripeUpdateWalletResponseDTO.getWalletInfo().getLocationCode(), 0,
                stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(), "",
                stripeUpdateWalletResponseDTO.getDevicePacketV2(), 0);
        dbManager.insertTempTransaction(t1);

        showAlertDialog(getString(R.string.walletRechargeDone),
                getString(android.R.string.ok), null);
    }

    /**
     * OK handler for the forced-reset dialog: it opens the password change screen and closes this
     * one.
     */
    private class PositiveResetListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(EnterActivity.this, ChangePasswordActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void speakResetPassword(){
        String message = getString(R.string.vocal_message_reset_password);
        // QUEUE_FLUSH drops anything already queued, so only this message is spoken.
        textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null,null);
    }

}
