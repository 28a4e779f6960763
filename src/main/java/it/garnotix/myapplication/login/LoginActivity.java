/*
 * Drives the login screen. After an optional welcome wizard and a runtime permission check, it
 * enables an enter button that opens the main screen with a stored token, sends the user to a
 * password change, or starts a login: an embedded OAuth web view up to Android M, EnterActivity
 * above. When the web view reaches the callback URI, the access token and user name are cut out of
 * the URL, user info with wallets is fetched and stored, and any pending backup transactions are
 * sent. Then a Firebase token upload is attempted, and MainActivity opens whether or not it
 * succeeds. The webViewStatus field is shared state: it decides whether Back closes the web view
 * and whether the asynchronous cookie-clearing callback still loads the login page. Firebase
 * notification extras from incoming intents are written to the database, and results of the user
 * info, token, backup, merchant email and recharge tasks come back through the implemented
 * callback interfaces.
 */
package it.garnotix.myapplication.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.dto.WalletDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.firebase.FirebaseBroadcastReceiver;
import it.garnotix.myapplication.firebase.FirebaseNotificationsBuilder;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTask;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTaskObserver;
import it.garnotix.myapplication.firebase.SendFirebaseTokenTaskParameters;
import it.garnotix.myapplication.forgotten_password.ChangePasswordActivity;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.registration.RegisterActivityStep1;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.transactions.SendBackupTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.transactions.TransactionsUtil;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements four callback interfaces so the asynchronous tasks it starts report their results
 * back to methods of this activity.
 */
public class LoginActivity extends ActivityWithDialogs implements UserInfoWithWalletCallback,
        SendFirebaseTokenTaskObserver, SendTransactionsManagerResponder, GetMerchantEmailCallback {

    private final static String LOG_TAG = "LoginActivity";

    private WebView oauthWebView;
    private ProgressBar progressBar;
    /**
     * Lifecycle of the OAuth web view: OPENING while cookies are cleared, CANCELABLE while the
     * login page is shown, NOT_CANCELABLE once the callback URI is hit, CLOSING during teardown
     * and INVISIBLE otherwise. onBackPressed and RemoveCookiesCallback branch on it.
     */
    private WebViewStatus webViewStatus = WebViewStatus.INVISIBLE;
    private SharedPreferences sharedPreferences;
    /**
     * One editor, created in onCreate from the preferences above, is reused for every write in
     * this activity.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;
    private BroadcastReceiver firebaseBroadcastReceiver;
    private DBManager dbManager;
    /**
     * Created in safelyPerformPreliminaryOperations, so login() and sendBackupTransactions()
     * depend on that method having run with all permissions granted.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Bound to the main looper; used to start AsyncTasks and show toasts from callback code.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a backup-sending run is created; while it is non-null, sendBackupTransactions
     * starts no new run. Only onTaskFailedWithHttpStatusCode sets it back to null.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    /**
     * True from the permission request until onRequestPermissionsResult, so a later onStart cannot
     * issue a second request before the result arrives.
     */
    private boolean thereIsAPendingRuntimePermissionRequest = false;
    /**
     * Both password flags are re-read from preferences each time the buttons are wired; either one
     * sends the enter button to ChangePasswordActivity.
     */
    private boolean isForceResetPassword;
    private boolean isPswSystemGenerated;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The database must exist before savePendingFirebaseNotificationsFrom, which inserts
        // notifications and looks up wallets.
        dbManager = DBManager.getInstance(this);

        // Notification extras on the launching intent are saved before any UI is built.
        final Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            savePendingFirebaseNotificationsFrom(intentBundle);
        }

        setContentView(R.layout.activity_login);

        this.oauthWebView = findViewById(R.id.activity_login_web_view);
        this.progressBar = findViewById(R.id.activity_login_progress_bar);
        this.sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        this.sharedPreferencesEditor = this.sharedPreferences.edit();

        firebaseBroadcastReceiver = new FirebaseBroadcastReceiver();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        Util.safelyRegisterBroadcastReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter());


        // The activity closes itself when three conditions hold: another activity already sits
        // below it in the task, it came from a launcher tap (MAIN action plus LAUNCHER category),
        // and the THERE_IS_A_PENDING_ZETA_PAYMENT preference is true. Finishing reveals the
        // existing task instead of a new login screen.
        if (!isTaskRoot()) {

            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN)
                    && this.sharedPreferences.getBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false)) {

                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // While the welcome wizard still has to be shown, it is started, and the permission check
        // and button setup are skipped. They run on a later onStart when the wizard is no longer
        // needed.
        if (LoginUtil.wizardNeedsToBeShown(this.sharedPreferences)) {

            final Intent intent = new Intent(LoginActivity.this, ScreenSlidePagerActivity.class);
            intent.putExtra("WIZARD_TYPE", WizardType.WELCOME);
            startActivity(intent);
            return;
        }

        // Runs on every start: it either asks for permissions or initializes and enables the login
        // buttons.
        safelyPerformPreliminaryOperations();

        // The marker view appears only when the app_stage boolean resource is true.
        if (getResources().getBoolean(R.bool.app_stage)) {
            findViewById(R.id.activity_login_app_stage_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the web view client and blanks the page before the receiver and the database
        // are released.
        clearAndHideWebView();
        Util.safelyUnregisterBroadcastReceiver(this, this.firebaseBroadcastReceiver);
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back closes the web view only while the login page is CANCELABLE, and leaves the
        // activity only when no web view is shown. Any other state, such as OPENING,
        // NOT_CANCELABLE or CLOSING, ignores the key, so token handling or teardown is not
        // interrupted.
        switch (this.webViewStatus) {
            case CANCELABLE:
                clearAndHideWebView();
                break;
            case INVISIBLE:
                super.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // A running instance that receives a new intent saves its notification extras the same way
        // onCreate does.
        Bundle intentBundle = intent.getExtras();
        if (intentBundle != null) {
            savePendingFirebaseNotificationsFrom(intentBundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission "
                + Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResults));

        // Cleared first so the retries below can issue a fresh request.
        this.thereIsAPendingRuntimePermissionRequest = false;

        switch (requestCode) {
            // Request code 1 is the one passed to ActivityCompat.requestPermissions in
            // safelyPerformPreliminaryOperations.
            case 1:

                // Outcome 1 retries at once, and so does 4 after logging a cancel. Outcome 2
                // explains the denial and retries after OK. Outcome 3 explains and then closes the
                // activity. Any other value does nothing further.
                switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
                    case 1:
                        safelyPerformPreliminaryOperations();
                        break;
                    case 2:

                        showAlertDialog(
                                PermissionsUtil.createPermissionsDeniedMessage(this, permissions,
                                        grantResults), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        safelyPerformPreliminaryOperations();
                                    }
                                });
                        break;
                    case 3:

                        showAlertDialog(
                                PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions,
                                        grantResults), getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        break;
                    case 4:
                        safelyPerformPreliminaryOperations();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                }

                break;
            default:
                Log.e(LOG_TAG, "Errore: in onRequestPermissionsResult arriva un request code non previsto");
        }
    }

    /**
     * Handles an OK new-packet response: the wallet takes the server's packets and balance, a
     * local recharge transaction is recorded, the pending entry is removed and a success alert is
     * shown.
     */
    private void satispayGetNewPacketTaskSuccessful(final String devicePacketV1, final String devicePacketV2,
                                                    final WalletInfo walletInfo, final SatispayGetNewPacketTaskParameters parameters) {

        final int accountNumber = walletInfo.getAccountNumber();
        final int balance = walletInfo.getBalance();
        final long merchantId = walletInfo.getMerchantId();
        final long locationCode = walletInfo.getLocationCode();

        // Overwrites the stored packets and balance for this account with the server's values.
        dbManager.refreshWallet(accountNumber, devicePacketV1, devicePacketV2, balance, 0);

        final Date date = new Date();

        // Builds a local Satispay recharge record with id -1, the current time, the amount from
        // the request parameters, the new balance and the V2 packet; the remaining numeric fields
        // are zero and the text field is empty.
        Transazione transazione = new Transazione(
                -1,
                accountNumber,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                date.getTime(),
                merchantId,
                0,
                parameters.getAmount(),
                0L,
                locationCode,
                0,
                balance,
                "",
                devicePacketV2,
                0L

        );

        // Stored as a temporary transaction; after that, the pending Satispay entry is deleted by
        // charge id and account number.
        dbManager.insertTempTransaction(transazione);
        dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), walletInfo.getAccountNumber());

        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
    }

    private void satispayGetNewPacketTaskExecutedWithErrorCode(final Integer errorCode,
                                                               final SatispayGetNewPacketTaskParameters parameters) {

        // errorCode is unboxed for the switch, so it must not be null. Codes 103 and 115 keep the
        // pending Satispay record, and 108 hands off to the 409 data-wipe alert. Every other code,
        // unknown ones included, deletes the pending record by charge id and wallet id before
        // showing its alert.
        switch (errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit), getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG,
                        "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
                        parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG,
                        "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
                        parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found), getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
                        parameters.getWalletId());
                showAlertDialog(getString(R.string.firebase_recharge_used), getString(android.R.string.ok), null);
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
                        parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_canceled), getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(),
                        parameters.getWalletId());
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), null);
        }
    }

    private void showWebViewAndLoadUrl() {
        // OPENING marks that a login page load is wanted. The page is loaded only in
        // RemoveCookiesCallback, after cookies are cleared, and only if the status is still
        // OPENING by then.
        this.webViewStatus = WebViewStatus.OPENING;
        // The login content is hidden at once, although the web view becomes visible only in the
        // cookie callback.
        findViewById(R.id.activity_login_content).setVisibility(View.GONE);
        // Cookies are cleared asynchronously so the OAuth page starts without a previous session.
        CookieManager.getInstance().removeAllCookies(new RemoveCookiesCallback());
    }

    private void clearAndHideWebView() {

        // CLOSING is set first. RemoveCookiesCallback acts only on OPENING, so closing while
        // cookies are still being cleared prevents the later page load.
        this.webViewStatus = WebViewStatus.CLOSING;

        // The client is detached before stopping and blanking, so the about:blank load does not
        // reach onWebViewPageStarted and disable the buttons again.
        this.oauthWebView.setWebViewClient(null);
        this.oauthWebView.getSettings().setJavaScriptEnabled(false);
        this.oauthWebView.stopLoading();
        this.oauthWebView.loadUrl("about:blank");

        this.oauthWebView.setVisibility(View.GONE);
        findViewById(R.id.activity_login_content).setVisibility(View.VISIBLE);
        this.webViewStatus = WebViewStatus.INVISIBLE;

        // Closing ends with the progress bar hidden and both login buttons listening again.
        hideProgressBarAndEnableLoginButtons();
    }

    /*
     * Imposta i due bottoni di login (bottone di login vero e proprio e bottone di registrazione) e nasconde
     * la progress bar
     */
    private void hideProgressBarAndEnableLoginButtons() {

        // The flags are read from preferences on each call, not cached once.
        isForceResetPassword = sharedPreferences.getBoolean("FORCE_RESET_PASSWORD", false);
        isPswSystemGenerated = sharedPreferences.getBoolean("PASSWORD_SYSTEM_GENERATED", false);

        this.progressBar.setVisibility(View.INVISIBLE);

        // Enter button: a forced or system-generated password goes to ChangePasswordActivity
        // first. Otherwise an empty stored token starts a fresh login, while a stored token skips
        // login and opens MainActivity directly.
        findViewById(R.id.activity_login_btn_enter).setOnClickListener(view -> {

            final String accessToken = Util.getStoredAccessToken(sharedPreferences);

            if (isPswSystemGenerated || isForceResetPassword) {
                Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            } else {
                if (TextUtils.isEmpty(accessToken)) {
                    login();
                } else {
                    // Listeners are removed before leaving so a second tap cannot start another
                    // flow.
                    showProgressBarAndDisableLoginButtons();
                    loginCompleted();
                }
            }
        });

        findViewById(R.id.activity_login_btn_register).setOnClickListener(view -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivityStep1.class));
        });
    }

    /*
     * Imposta i due bottoni di login (bottone di login vero e proprio e bottone di registrazione) come non cliccabili
     * e mostra la progress bar
     */
    private void showProgressBarAndDisableLoginButtons() {
        this.progressBar.setVisibility(View.VISIBLE);
        // Removing the click listeners is how the buttons are disabled;
        // hideProgressBarAndEnableLoginButtons sets them again.
        findViewById(R.id.activity_login_btn_enter).setOnClickListener(null);
        findViewById(R.id.activity_login_btn_register).setOnClickListener(null);
    }

    private void login() {

        // internetConnectivityMonitor must already exist; safelyPerformPreliminaryOperations
        // creates it just before the buttons first get the enter listener.
        if (!this.internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            ToastManager.showCustomToast(R.string.no_networks_available, this);
            return;
        }

        // Up to Android 6.0 (API 23) the OAuth page runs in the embedded web view; newer versions
        // hand login to EnterActivity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            showWebViewAndLoadUrl();
        } else {
            startActivity(new Intent(this, EnterActivity.class));
        }
    }

    private void onWebViewPageStarted(final String url) {

        // Every page start, not only the callback, shows the progress bar and disables the
        // buttons; onWebViewPageFinished re-enables them for non-callback pages.
        showProgressBarAndDisableLoginButtons();

        // Reaching the callback URI freezes the web view before the URL is parsed: Back is
        // ignored, the client is detached, loading stops and JavaScript is turned off.
        if (url.startsWith(LoginUtil.getCallbackUri(this))) {

            this.webViewStatus = WebViewStatus.NOT_CANCELABLE;
            this.oauthWebView.setWebViewClient(null);
            this.oauthWebView.stopLoading();
            this.oauthWebView.getSettings().setJavaScriptEnabled(false);

            extractAndStoreAccessToken(url);
        }
    }

    private void onWebViewPageFinished(final String url) {
        // Any finished page other than the callback re-enables the buttons.
        if (!url.startsWith(LoginUtil.getCallbackUri(this))) {
            hideProgressBarAndEnableLoginButtons();
        } else {
            // svuota la WebView una volta raggiunto l'URI di callback
            this.oauthWebView.loadUrl("about:blank");
        }
    }

    private void manageErrorCode(final String failingUrl, final int errorCode, final String description) {
        // Errors on the callback URI only blank the view, because the token is taken from the URL
        // in onWebViewPageStarted. Any other failure closes the web view and shows a toast.
        if (!failingUrl.startsWith(LoginUtil.getCallbackUri(this))) {
            clearAndHideWebView();

            // ERROR_HOST_LOOKUP, where the server name could not be resolved, gets the connection
            // message; all other codes get the generic login failure.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
            } else {
                ToastManager.showCustomToast(R.string.login_failed, this);
            }
            Log.e(LOG_TAG, "Errore: login fallito con error code " + errorCode + ". " + description);
        } else {
            this.oauthWebView.loadUrl("about:blank");
        }
    }

    private void extractAndStoreAccessToken(final String url) {

        // Parses by plain index search. For a callback ending in
        // access_token=abc&token_type=bearer&userName=bob&userRole=user, the token is the text
        // between access_token= and &token_type, here abc, and the user name is bob.
        int accessTokenStartIndex = url.indexOf("access_token=");
        int accessTokenEndIndex = url.indexOf("&token_type");

        int userNameStartIndex = url.indexOf("userName=");
        int userNameEndIndex = url.indexOf("&userRole");

        // All four markers must be present and in order, and neither start may be at index 0;
        // indexOf returns -1 when a marker is absent. Otherwise the login fails with a toast and
        // the web view closes.
        if (accessTokenStartIndex > 0 && accessTokenEndIndex > accessTokenStartIndex
                && userNameStartIndex > 0 && userNameEndIndex > userNameStartIndex) {

            String accessToken = url.substring(accessTokenStartIndex + "access_token=".length(), accessTokenEndIndex);

            String userName = url.substring(userNameStartIndex + "userName=".length(), userNameEndIndex);

            // The stored user name decides the kind of reset: when none is stored, this is a first
            // login on the device and resetApplicationData runs.
            String storedUserName = this.sharedPreferences.getString("userName", null);

            if (TextUtils.isEmpty(storedUserName)) {
                // first login

                Util.resetApplicationData(this, this.dbManager);
                // apply() updates the in-memory preferences immediately, so the token can be read
                // through sharedPreferences when the task parameters are built.
                this.sharedPreferencesEditor.putString("access_token", accessToken);
                this.sharedPreferencesEditor.apply();

                // The task reports back through userInfoSucceeded,
                // userInfoFailedWithHttpStatusCode or userInfoFailedWithException.
                new UserInfoWithWalletTask(this).execute(new UserInfoWithWalletTaskParameters(this.sharedPreferences));
            } else {
                if (storedUserName.equals(userName)) {
                    // accesso con lo stesso utente già memorizzato
                    Util.resetApplicationDataFor400(this, this.dbManager);
                    // For the same user, resetApplicationDataFor400 runs instead of
                    // resetApplicationData; the token is then stored and user info fetched as
                    // above.
                    this.sharedPreferencesEditor.putString("access_token", accessToken);
                    this.sharedPreferencesEditor.apply();
                    new UserInfoWithWalletTask(LoginActivity.this).execute(new UserInfoWithWalletTaskParameters(this.sharedPreferences));
                } else {
                    // For a different user, no data is reset and no token is stored. The web view
                    // stays NOT_CANCELABLE with the buttons disabled until OK closes it through
                    // clearAndHideWebView.
                    progressBar.setVisibility(View.INVISIBLE);
                    showAlertDialog(getString(R.string.login_user_mismatch_error, storedUserName), getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearAndHideWebView();
                                }
                            });
                }
            }
        } else {
            ToastManager.showCustomToast(R.string.login_failed, this);
            clearAndHideWebView();
        }
    }

    private void sendBackupTransactions() {
        Log.i(LOG_TAG, "sendBackupTransactions");
        final SendTransactionsTaskFields taskFields = new SendBackupTransactionsTaskFields();
        // An already created manager makes this call a no-op.
        if (this.sendTransactionsManager == null) {
            if (this.internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                // Manager creation and its first task are posted to the main thread; results come
                // back through the SendTransactionsManagerResponder methods below.
                this.uiHandler.post(() -> {
                    sendTransactionsManager = new SendTransactionsManager(LoginActivity.this, dbManager,
                            taskFields);
                    sendTransactionsManager.executeNextTask();
                });
            } else {
                // When offline, the session is abandoned: local data is reset and the user returns
                // to the login buttons.
                ToastManager.showCustomToast(R.string.no_networks_available, this);
                Util.resetApplicationData(this, this.dbManager);
                clearAndHideWebView();
            }
        }
    }

    private void loginCompleted() {
        // Reached from the enter button with a stored token, after a successful Firebase upload,
        // or after a failed one; this activity is finished so MainActivity replaces it.
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Verifica il possesso di tutte le permission necessarie e, in caso positivo, procede col flusso di
     * inizializzazione dell'app al login.
     * <p>
     * In caso contrario procede alla richiesta delle permission tramite dialog runtime.
     * <p>
     * Il flag thereIsAPendingRuntimePermissionRequest registra lo stato intermedio in cui una richiesta di permission
     * è in corso, per evitare di procedere o di ripetere la richiesta prima dell'arrivo del callback.
     */
    private void safelyPerformPreliminaryOperations() {

        // Returns while a request is still waiting for onRequestPermissionsResult.
        if (this.thereIsAPendingRuntimePermissionRequest) {
            return;
        }

        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.getAllNecessaryPermissions())) {
            this.thereIsAPendingRuntimePermissionRequest = true;
            // Request code 1 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, PermissionsUtil.getAllNecessaryPermissions(), 1);

            return;
        }

        // The steps below run only when every permission is held, and they run again on each
        // onStart.
        LoginUtil.initUniqueMobileId(this, this.sharedPreferences, this.sharedPreferencesEditor);

        final String safeAppName = Util.createSafeAppNameWithProductFlavor(this);
        final String backupFileName = Util.getBackupFileName(this);
        this.dbManager.initializeBackupManager(safeAppName, backupFileName);

        // A new monitor replaces any earlier one each time this method completes.
        this.internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
        hideProgressBarAndEnableLoginButtons();
    }

    private void savePendingFirebaseNotificationsFrom(final Bundle intentBundle) {

        // The type arrives as a string under the key type; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        final String type = intentBundle.getString("type");

        if (type != null) {
            int notificationType = Integer.parseInt(type);

            // Types 4, 5 and 6 are free-drinks promotions, 10 is info, 1 and 2 are front-end
            // bonuses and 3 is P2P; any other type is not saved.
            switch (notificationType) {
                case 4:
                case 5:
                case 6:
                    saveFreeDrinksNotification(intentBundle, notificationType);
                    break;
                case 10:
                    saveInfoNotification(intentBundle);
                    break;
                case 1:
                case 2:
                    saveFrontEndBonusNotification(intentBundle);
                    break;
                case 3:
                    saveP2PNotification(intentBundle);
                    break;
                default:
                    break;
            }
        }
    }

    private void saveFreeDrinksNotification(final Bundle intentBundle, final int notificationType) {
        final FirebaseNotification firebaseNotification;
        // An exception while building the notification is logged and shown as a generic toast, and
        // nothing is stored.
        try {
            FirebaseNotificationsBuilder firebaseNotificationsBuilder = new FirebaseNotificationsBuilder();
            firebaseNotification = firebaseNotificationsBuilder
                    .setDefaultPromotionNotificationFrom(intentBundle, notificationType)
                    .build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveFreeDrinksNotification:" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        // The merchant id comes from the locally stored wallet; when no wallet with that id
        // exists, 0 is stored.
        final Wallet wallet = this.dbManager.findWalletById(firebaseNotification.getWalletId());
        final long merchantId = (wallet != null ? wallet.getMerchantId() : 0);
        firebaseNotification.setMerchantId(merchantId);

        // Free-drinks notifications use the same insert method as info notifications, unlike bonus
        // and P2P ones.
        this.dbManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
    }

    private void saveFrontEndBonusNotification(final Bundle intentBundle) {
        final FirebaseNotification firebaseNotification;
        try {
            final FirebaseNotificationsBuilder firebaseNotificationsBuilder = new FirebaseNotificationsBuilder();
            firebaseNotification = firebaseNotificationsBuilder
                    .setDefaultBonusNotificationFrom(intentBundle)
                    .build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveFrontEndBonusNotification" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        final Wallet wallet = this.dbManager.findWalletById(firebaseNotification.getWalletId());
        final long merchantId = (wallet != null ? wallet.getMerchantId() : 0);
        firebaseNotification.setMerchantId(merchantId);
        // Bonus notifications go through insertUnknownNotificationOrUpdateNotificationAsUsed, the
        // same method P2P notifications use.
        this.dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
    }

    private void saveInfoNotification(final Bundle intentBundle) {
        final FirebaseNotification firebaseNotification;
        try {
            final FirebaseNotificationsBuilder firebaseNotificationsBuilder = new FirebaseNotificationsBuilder();
            firebaseNotification = firebaseNotificationsBuilder
                    .setDefaultInfoNotificationFrom(intentBundle)
                    .build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveInfoNotification" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        // Info notifications are inserted without a merchant id lookup.
        this.dbManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
    }

    private void saveP2PNotification(final Bundle intentBundle) {
        final FirebaseNotification firebaseNotification;
        try {
            final FirebaseNotificationsBuilder firebaseNotificationsBuilder = new FirebaseNotificationsBuilder();
            firebaseNotification = firebaseNotificationsBuilder
                    .setDefaultP2PNotificationFrom(intentBundle)
                    .build();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Exception in saveP2PNotification" + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }
        // P2P notifications are stored without a merchant id lookup.
        this.dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
    }

    private void getFirebaseToken() {

        // The token is requested asynchronously. Every outcome ends in either the server upload or
        // getFirebaseTokenFailed, and the latter continues to MainActivity.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                final String firebaseToken = task.getResult();

                if (firebaseToken != null) {
                    registerFirebaseTokenToServer(firebaseToken);
                    Log.d(LOG_TAG, "Il token \u00e8 pari a : " + firebaseToken);
                } else {
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase: task.getResult = null");
                    getFirebaseTokenFailed();
                }
            } else {
                Exception taskException = task.getException();
                if (taskException != null) {
                    final String exceptionMessage = taskException.getMessage();
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase\n" + (exceptionMessage == null ? "exception message == null" : exceptionMessage));
                } else {
                    Log.e(LOG_TAG, "Errore: durante la generazione del token Firebase");
                }
                getFirebaseTokenFailed();
            }
        });
    }

    private void registerFirebaseTokenToServer(final String firebaseToken) {
        Log.i(LOG_TAG, "registerFirebaseTokenToServer");
        final String accessToken = Util.getStoredAccessToken(this.sharedPreferences);
        // The user id is the one written by userInfoSucceeded; 0 is the default when none is
        // stored.
        final long userId = this.sharedPreferences.getLong("id", 0);

        // Without a user id or an access token, the upload is skipped and login proceeds as a
        // failed registration.
        if (userId == 0 || TextUtils.isEmpty(accessToken)) {
            getFirebaseTokenFailed();
        } else {
            // The task's result returns through firebaseTokenSentSuccessfully or
            // firebaseTokenNotSent.
            this.uiHandler.post(() -> {
                new SendFirebaseTokenTask(LoginActivity.this).execute(
                        new SendFirebaseTokenTaskParameters(accessToken, firebaseToken, userId));
            });
        }
    }

    private void getFirebaseTokenFailed() {
        // The toast is posted while loginCompleted runs immediately, so a failed Firebase
        // registration does not stop the login.
        this.uiHandler.post(() -> {
            ToastManager.showCustomToast(R.string.firebase_registration_failed,
                    LoginActivity.this);
        });
        loginCompleted();
    }

    private void recoverAccount(final String merchantEmail) {

        // The message joins the logged-in-elsewhere text, with the app name, to a line naming the
        // merchant email to contact.
        final String alertMessage = getString(R.string.logged_in_elsewhere, getString(R.string.app_name))
                + ".\n" + getString(R.string.logged_in_elsewhere_postfix, merchantEmail);

        showAlertDialog(alertMessage, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // OK opens an email to the merchant with the recovery subject and an empty body.
                Util.sendEmail(LoginActivity.this, merchantEmail,
                        getString(R.string.email_subject_for_account_recovery), "");
            }
        });
    }
    // METODI DELLE INTERFACCE DI CALLBACK

    @Override
    public void userInfoSucceeded(final UserInfoWithWalletResponseDTO userInfoWithWallet) {

        // Profile fields are stored first, so registerFirebaseTokenToServer later finds the user
        // id and the next login can compare userName.
        final Long userId = userInfoWithWallet.getUserInfo().getUserProfile().getUserId();
        Log.i(LOG_TAG, "UserInfoSucceeded. UserId: " + userId);

        this.sharedPreferencesEditor.putLong("id", userInfoWithWallet.getUserInfo().getUserProfile().getUserId());
        this.sharedPreferencesEditor.putString("userName", userInfoWithWallet.getUserInfo().getUserProfile().getUserName());
        this.sharedPreferencesEditor.putString("email", userInfoWithWallet.getUserInfo().getUserProfile().getEmail());
        this.sharedPreferencesEditor.putString("firstName", userInfoWithWallet.getUserInfo().getUserProfile().getFirstName());
        this.sharedPreferencesEditor.putString("lastName", userInfoWithWallet.getUserInfo().getUserProfile().getLastName());
        this.sharedPreferencesEditor.putString("user_gender", userInfoWithWallet.getUserInfo().getUserProfile().getGender());
        this.sharedPreferencesEditor.apply();

        // One Wallet row is built and inserted per returned wallet from the account and merchant
        // data; the run of zero arguments fills the constructor's remaining numeric fields.
        for (final WalletDTO walletDTO : userInfoWithWallet.getWallets()) {
            Wallet wallet = new Wallet(walletDTO.getAccountId(), walletDTO.getMerchantInfo()
                    .getCompanyName(), walletDTO.getBalance(),
                    walletDTO.getMerchantId(), walletDTO.getLocationCode(),
                    walletDTO.getCreatedAt(), walletDTO.getDevicePacketV1(),
                    walletDTO.getDevicePacketV2(),
                    walletDTO.getMerchantInfo().getCurrency(),
                    walletDTO.getMerchantInfo().getDecimalPlaces(),
                    walletDTO.getMerchantInfo().getCountry(),
                    userId,
                    walletDTO.getMerchantInfo().getScaleFactor(),
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    walletDTO.getMerchantInfo().getMaxCharge());


            this.dbManager.insertWallet(wallet);
            Log.i(LOG_TAG, "Inserito nel DB wallet con merchant id: " + walletDTO.getMerchantId()
                    + " e location code: " + walletDTO.getLocationCode());


            // The id read after insertWallet keys the social-drinks expiration stored below.
            int walletId = wallet.getId();

            /*
             * Salviamo le promozioni SocialDrinks
             */
            final Long endPromotionTimeStampUTC = walletDTO.getEndPromotion();
            // A null end of promotion stores null for this wallet; otherwise the value is
            // multiplied by 1000 before storing, so 90 becomes 90000.
            if (endPromotionTimeStampUTC == null) {
                Util.storeSocialDrinksExpirationTime(this.sharedPreferencesEditor, walletId, null);
            } else {
                Util.storeSocialDrinksExpirationTime(this.sharedPreferencesEditor, walletId,
                        endPromotionTimeStampUTC * 1000);
                String merchantName = walletDTO.getMerchantInfo().getCompanyName();
                // The V2 device packet is parsed to decide on a toast. A null parser or no
                // free-drinks promotion shows nothing; otherwise the toast names the merchant and
                // the promotion counter.
                AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(
                        walletDTO.getDevicePacketV2()).build();

                if (accessPacketParser != null && accessPacketParser.hasFreeDrinksPromotion()) {
                    ToastManager.showCustomToast(getString(R.string.free_drinks_on_sync, merchantName,
                            String.valueOf(accessPacketParser.getPromotionCounter())), this);
                }
            }
        }

        /*
         * Salviamo nelle sharedPreference le credenziali NFC dell'utente
         */
        NfcUtils.initNfcCredentials(this.sharedPreferences, userInfoWithWallet);

        // Pending backup transactions are sent before Firebase registration, and
        // onTaskQueueTerminated then calls getFirebaseToken, so both branches reach the Firebase
        // step.
        if (this.dbManager.isThereAPendingBackupTransaction()) {
            sendBackupTransactions();
        } else {
            getFirebaseToken();
        }
    }

    @Override
    public void userInfoFailedWithHttpStatusCode(int statusCode) {
        Log.e(LOG_TAG, "userInfoFailedWithHttpStatusCode: " + statusCode);

        // 400 and 401 use resetApplicationDataFor400 and return to the login buttons. 409 starts
        // account recovery. 500 and any other code fully reset data and differ only in the toast.
        switch (statusCode) {
            case 400:
                Util.resetApplicationDataFor400(this, this.dbManager);
                clearAndHideWebView();
                ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                break;
            case 401:
                Util.resetApplicationDataFor400(this, this.dbManager);
                clearAndHideWebView();
                ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                break;
            case 409:
                // The access token is read before resetApplicationData runs, and that copy is what
                // the merchant email request uses.
                final String accessToken = Util.getStoredAccessToken(this.sharedPreferences);
                Util.resetApplicationData(this, this.dbManager);

                // The runtime_merchant_email_required boolean resource chooses between asking the
                // server for the merchant email and using the default string. The server path
                // finishes in merchantEmailRetrieved or merchantEmailTaskFailed.
                if (getResources().getBoolean(R.bool.runtime_merchant_email_required)) {
                    this.uiHandler.post(() -> {
                        new GetMerchantEmailTask(LoginActivity.this).execute(
                                new GetMerchantEmailTaskParameters(accessToken));
                    });
                } else {
                    clearAndHideWebView();
                    recoverAccount(getString(R.string.default_merchant_email));
                }
                break;
            case 500:
                Util.resetApplicationData(this, this.dbManager);

                clearAndHideWebView();

                ToastManager.showCustomToast(R.string.internalServerError, this);
                break;
            default:
                Util.resetApplicationData(this, this.dbManager);

                clearAndHideWebView();

                ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    @Override
    public void userInfoFailedWithException(Exception ex) {
        Log.e(LOG_TAG, "userInfoFailedWithException:" + ex.getMessage());

        // Any exception resets data and closes the web view; only the toast depends on the
        // exception type.
        Util.resetApplicationData(this, this.dbManager);
        clearAndHideWebView();

        // A ConnectionFailedException gets the server-connection message, and anything else gets
        // the generic failure.
        if (ex instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    @Override
    public void firebaseTokenSentSuccessfully() {
        // A successful upload is the last step before MainActivity.
        loginCompleted();
    }

    @Override
    public void firebaseTokenNotSent() {
        getFirebaseTokenFailed();
    }

    @Override
    public void onSatispayGetKoTransactionResponseAvailable(
            final SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO,
            final SatispayKoTransaction satispayKoTransaction) {

    }

    @Override
    public void onSatispayGetNewPacketResponseAvailable(final SatispayGetNewPacketResponseDTO satispayGetNewPacketResponseDTO,
                                                        final SatispayGetNewPacketTaskParameters parameters) {

        // getStatus must not be null. Only the exact string OK counts as success; anything else is
        // routed by its error code.
        if (satispayGetNewPacketResponseDTO.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(satispayGetNewPacketResponseDTO.getDevicePacketV1(),
                    satispayGetNewPacketResponseDTO.getDevicePacketV2(),
                    satispayGetNewPacketResponseDTO.getWalletInfo(),
                    parameters);
        } else {
            final Integer errorCode = satispayGetNewPacketResponseDTO.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, parameters);
        }
    }

    @Override
    public void onStripeStatusKoTransactionsResponseAvailable(
            final StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO,
            final StripeKoTransaction stripeKoTransaction) {

    }

    @Override
    public void onStripePendingTransactionsResponseAvailable(
            final StripeUpdateWalletResponseDTO stripeUpdateWalletResponseDTO,
            final StripePendingTransaction stripePendingTransaction) {

        // Pending record handling: OK removes it, error codes 103 and 108 keep it, and every other
        // error removes it.
        if (stripeUpdateWalletResponseDTO.getStatus().equals("OK")) {

            this.dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(),
                    stripePendingTransaction.getWalletId());

        } else {

            int error = stripeUpdateWalletResponseDTO.getError();
            switch (error) {
                case 103:
                case 108:
                    break;
                default:
                    this.dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(),
                            stripePendingTransaction.getWalletId());
                    break;
            }
        }

        // The wallet refresh and the local transaction happen only on OK.
        if (!stripeUpdateWalletResponseDTO.getStatus().equals("OK")) {
            return;
        }

        this.dbManager.refreshWallet(stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
                stripeUpdateWalletResponseDTO.getDevicePacketV1(),
                stripeUpdateWalletResponseDTO.getDevicePacketV2(),
                stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(),
                0);


        final Date date = new Date();
        // The recharge amount is multiplied by 10^2 and cast to long, which drops any fractional
        // remainder: 12.5 becomes 1250.
        long amountWithFraction = (long) (stripePendingTransaction.getRechargeAmount() * Math.pow(10.0, 2.0));

        // Recorded with the RICARICA_BRAINTREE type, id -1, the current time, and the server's
        // merchant, location, balance and V2 packet.
        Transazione transazione = new Transazione(
                -1,
                stripeUpdateWalletResponseDTO.getWalletInfo().getAccountNumber(),
                SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                0,
                date.getTime(),
                stripeUpdateWalletResponseDTO.getWalletInfo().getMerchantId(),
                0,
                amountWithFraction,
                0L,
                stripeUpdateWalletResponseDTO.getWalletInfo().getLocationCode(),
                0,
                stripeUpdateWalletResponseDTO.getWalletInfo().getBalance(),
                "",
                stripeUpdateWalletResponseDTO.getDevicePacketV2(),
                0L
        );

        // Stored as a temporary transaction before the success alert.
        this.dbManager.insertTempTransaction(transazione);
        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), null);
    }

    @Override
    public void onTransactionsResponseDataAvailable(
            TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO,
            SendTransactionsTaskFields taskFields) {
        // This activity uses only the backup path; a regular transactions response is logged and
        // changes nothing.
        Log.e(LOG_TAG, "Errore: LoginActivity invia transazioni!");
    }

    @Override
    public void onBackupTransactionsResponseDataAvailable(
            TransactionsResponseWithRechargeListDTO transactionsResponseWithRechargeListDTO) {

        // Once the server answers the backup, every local transaction for this account, location
        // and merchant is deleted; the wallet then takes the server's packets and balance.
        final int accountNumber = transactionsResponseWithRechargeListDTO.getWalletInfo().getAccountNumber();
        final int locationCode = transactionsResponseWithRechargeListDTO.getWalletInfo().getLocationCode();
        final int merchantId = transactionsResponseWithRechargeListDTO.getWalletInfo().getMerchantId();
        Log.i(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + locationCode + "->" + merchantId);
        this.dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(accountNumber, locationCode, merchantId);

        String devicePacketV1 = transactionsResponseWithRechargeListDTO.getDevicePacketV1();
        final String devicePacketV2 = transactionsResponseWithRechargeListDTO.getDevicePacketV2();
        int balance = transactionsResponseWithRechargeListDTO.getWalletInfo().getBalance();

        this.dbManager.refreshWallet(accountNumber, devicePacketV1, devicePacketV2, balance, 0);

        final List<RechargeResponse> rechargeResponseList = transactionsResponseWithRechargeListDTO.getRechargeResponseList();
        // A null or empty recharge list ends the handling here; otherwise TransactionsUtil
        // processes the whole response.
        if (rechargeResponseList == null || rechargeResponseList.isEmpty()) {
            return;
        }

        TransactionsUtil.manageRechargeResponseList(this, this.dbManager,
                transactionsResponseWithRechargeListDTO, 0L, false);
    }

    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction taskAction) {

    }

    @Override
    public void onTaskFailedWithHttpStatusCode(final int statusCode, final SendTransactionsTaskAction taskAction) {

        Log.e(LOG_TAG, "onTaskFailedWithHttpStatusCode: " + statusCode);

        // Any HTTP failure closes the web view and drops the manager so a later
        // sendBackupTransactions can start a new run.
        clearAndHideWebView();
        this.sendTransactionsManager = null;

        // 400 and 401 use resetApplicationDataFor400. 409 shows the logged-in-elsewhere alert
        // without a merchant email. 500 and any other code fully reset data with different toasts.
        switch (statusCode) {
            case 400:
                Util.resetApplicationDataFor400(this, this.dbManager);
                ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                break;
            case 401:
                Util.resetApplicationDataFor400(this, this.dbManager);
                ToastManager.showCustomToast(getString(R.string.mustLogin), this);
                break;
            case 409:
                Util.resetApplicationData(this, this.dbManager);
                showAlertDialog(getString(R.string.logged_in_elsewhere, getString(R.string.app_name)),
                        getString(android.R.string.ok), null);
                break;
            case 500:
                Util.resetApplicationData(this, this.dbManager);
                ToastManager.showCustomToast(R.string.internalServerError, this);
                break;
            default:
                Util.resetApplicationData(this, this.dbManager);
                ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction taskAction) {
        Log.i(LOG_TAG, "onTaskQueueTerminated");
        // The finished backup queue hands over to Firebase registration, which leads to
        // MainActivity.
        getFirebaseToken();
    }

    @Override
    public void onTaskFailedWithException(final Exception ex,
                                          final boolean isCriticalException,
                                          final SendTransactionsTaskAction taskAction) {

        Log.e(LOG_TAG, "onTaskFailedWithException:" + ex.getMessage());

        // Handled like userInfoFailedWithException: full reset, web view closed, toast chosen by
        // exception type.
        Util.resetApplicationData(this, this.dbManager);
        clearAndHideWebView();

        if (ex instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            ToastManager.showCustomToast(R.string.login_failed, this);
        }
    }

    @Override
    public void merchantEmailRetrieved(final String merchantEmail) {
        // Both merchant-email outcomes close the web view and show the recovery alert; on failure
        // the default_merchant_email string is used instead.
        clearAndHideWebView();
        recoverAccount(merchantEmail);
    }

    @Override
    public void merchantEmailTaskFailed() {
        clearAndHideWebView();
        recoverAccount(getString(R.string.default_merchant_email));
    }

    // INNER CLASSES

    @Deprecated
    private class PreMarshmallowLoginWebViewClient extends WebViewClient {

        /**
         * This is the client RemoveCookiesCallback installs; each callback forwards to the
         * activity's page and error handlers.
         */
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            onWebViewPageStarted(url);
        }

        public void onPageFinished(final WebView view, final String url) {
            onWebViewPageFinished(url);
        }

        /**
         * Uses the older error callback that supplies the code, description and failing URL
         * separately.
         */
        @SuppressWarnings("deprecation")
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                                    final String failingUrl) {
            manageErrorCode(failingUrl, errorCode, description);
        }
    }

    private class MarshmallowLoginWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            onWebViewPageStarted(url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            onWebViewPageFinished(url);
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest webResourceRequest,
                                    final WebResourceError webResourceError) {
            // Converts the request-based error into the URL, code and description text that
            // manageErrorCode takes.
            manageErrorCode(webResourceRequest.getUrl().toString(), webResourceError.getErrorCode(),
                    webResourceError.getDescription().toString());
        }
    }

    /**
     * Completion callback for CookieManager.removeAllCookies; the Boolean result is not checked.
     */
    private class RemoveCookiesCallback implements ValueCallback<Boolean> {

        public void onReceiveValue(Boolean callback) {

            // The page loads only if the status is still OPENING. If clearAndHideWebView ran in
            // the meantime, the status is INVISIBLE and nothing happens.
            switch (LoginActivity.this.webViewStatus) {
                case OPENING:
                    LoginActivity.this.oauthWebView.setVisibility(View.VISIBLE);
                    LoginActivity.this.oauthWebView.setWebViewClient(new PreMarshmallowLoginWebViewClient());
                    // JavaScript is turned on and caching off, and CANCELABLE is set before
                    // loadUrl so Back can close the page as soon as loading begins.
                    LoginActivity.this.oauthWebView.getSettings().setJavaScriptEnabled(true);
                    LoginActivity.this.oauthWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    LoginActivity.this.webViewStatus = WebViewStatus.CANCELABLE;
                    LoginActivity.this.oauthWebView.loadUrl(LoginUtil.buildOauthUrl(LoginActivity.this));
                    break;
                default:
                    break;
            }
        }
    }
}
