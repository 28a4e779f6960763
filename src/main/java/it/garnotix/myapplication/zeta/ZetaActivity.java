/*
 * Lets the user top up one locally stored wallet through a web checkout shown inside the activity.
 * On create it loads the wallet named by the "accountId" extra and asks the server for the allowed
 * recharge amounts for that wallet's merchant; picking a real amount in the spinner makes the
 * recharge button active. The button runs a checkout task whose redirect URL is loaded in a
 * WebView while back navigation is blocked. When the WebView finishes a success URL, a balance
 * task fetches the new wallet state, refreshes the local database and stores a temporary
 * transaction. Each task reports back through the public callback methods here, which share
 * selectedAmountString, accessToken, currentWallet and backButtonEnabled.
 */
package it.garnotix.myapplication.zeta;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;
import java.util.Date;

public class ZetaActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder {

    private static final String LOG_TAG = "ZetaActivity";
    /**
     * Placeholder item shown before the amounts arrive; both selection listeners compare the
     * spinner text against it to decide whether the recharge button may act.
     */
    private static final String NO_AMOUNT_SELECTED = "- - -";

    /**
     * Instance used by onBackPressed so that repeated back presses during checkout do not stack
     * warning toasts.
     */
    private final ToastManager toastManager = new ToastManager();

    /**
     * Loaded once in onCreate; every later step reads its id, merchant id or decimal places, so
     * onCreate finishes early if the lookup returns null.
     */
    private Wallet currentWallet;
    /**
     * Read once from preferences in onCreate and sent with all three server tasks.
     */
    private String accessToken;
    /**
     * Raw text of the selected spinner item; checkout sends it as is, and zetaBalanceTaskSucceeded
     * parses it with Long.parseLong, so it must be a whole number by then.
     */
    private String selectedAmountString;
    private AppCompatSpinner rechargeSizesSpinner;
    private AppCompatButton rechargeButton;
    private ProgressBar progressBar;
    private DBManager dbManager;
    /**
     * Becomes false when the checkout WebView is shown and returns to true only on the failure URL
     * or a balance task HTTP error or exception; onBackPressed reads it.
     */
    private boolean backButtonEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zeta);

        progressBar = findViewById(R.id.activity_zeta_progress_bar);
        progressBar.setVisibility(View.GONE);
        AppCompatTextView legend = findViewById(R.id.activity_zeta_txtLegend);
        legend.setVisibility(View.INVISIBLE);

        rechargeSizesSpinner = findViewById(R.id.activity_zeta_spinner);
        rechargeButton = findViewById(R.id.activity_zeta_btn_recharge);

        // The spinner starts with the placeholder as its only item and disabled, so no amount can
        // be chosen until rechargeSizesTaskSucceeded enables it and fills it.
        String[] rechargeSizesSpinnerFirstItem = new String[]{NO_AMOUNT_SELECTED};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rechargeSizesSpinnerFirstItem);
        rechargeSizesSpinner.setAdapter(adapter);
        disableRechargeSpinner();

        AppCompatTextView walletCurrency = findViewById(R.id.activity_zeta_txt_currency);
        BottomNavigationView menu = findViewById(R.id.bottom_navigation_view);
        menu.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        menu.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Returning false leaves the wallets tab marked as selected whichever item is tapped; the
        // wallets item closes this screen and goes back.
        menu.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(ZetaActivity.this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent i = new Intent(ZetaActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(i);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(ZetaActivity.this, NotificationListActivity.class));
                    break;
            }
            return false;
        });

        dbManager = DBManager.getInstance(this);
        // A missing extra gives 0, which is looked up like any other id; if no wallet is found the
        // activity logs, shows a toast and finishes, and the return stops the rest of onCreate
        // from dereferencing the null wallet.
        int walletId = getIntent().getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById((long) walletId);
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        // Mode 0 is MODE_PRIVATE; the same "myPreferences" file holds the token, the mobile uid
        // and the pending-payment flag.
        SharedPreferences myPreferences = getSharedPreferences("myPreferences", 0);
        accessToken = Util.getStoredAccessToken(myPreferences);

        AppCompatTextView walletTitle = findViewById(R.id.activity_zeta_merchant);
        walletTitle.setText(currentWallet.getName());

        // Wallets whose currency is "LAV" show a coffee cup symbol instead of a currency code.
        if (currentWallet.getCurrency().equals("LAV")) {
            walletCurrency.setText("☕");
        } else {
            walletCurrency.setText(currentWallet.getCurrencyCode());
        }

        showProgressBar();

        String urlString = String.format("https://vending.example/braintree/v1/recharges/merchant/%s", String.valueOf(currentWallet.getMerchantId()));
        Looper looper = Looper.getMainLooper();
        // The task is posted to the main looper's queue, so it starts after onCreate returns; its
        // outcome comes back through the three rechargeSizesTask callbacks below.
        new Handler(looper).post(() -> new RechargeSizesTask(this).execute(new RechargeSizesTaskParameters(accessToken, urlString)));
    }

    @Override
    protected void onDestroy() {
        // Clears the pending-payment flag whenever the activity is destroyed, whatever the
        // checkout outcome, then closes the database handle obtained in onCreate.
        SharedPreferences myPreferences = getSharedPreferences("myPreferences", 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false);
        editor.apply();
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @SuppressLint("GestureBackNavigation")
    @Override
    public void onBackPressed() {
        // While the checkout page is showing, back shows a warning toast instead of leaving the
        // page.
        if (backButtonEnabled) {
            super.onBackPressed();
        } else {
            toastManager.showNonOverlappingCustomToast(R.string.zeta_ongoing_payment_warning, this);
        }
    }

    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item text rather than the position, so the placeholder leaves the button
            // inactive and any other item makes it active.
            selectedAmountString = rechargeSizesSpinner.getSelectedItem().toString();
            if (selectedAmountString.equals(NO_AMOUNT_SELECTED)) {
                disableRechargeButton();
            } else {
                enableRechargeButton();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout, unlike the GONE used in onCreate.
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void enableRechargeSpinner() {
        rechargeSizesSpinner.setEnabled(true);
    }

    private void disableRechargeSpinner() {
        rechargeSizesSpinner.setEnabled(false);
    }

    /**
     * The button is never disabled with setEnabled; it is made active by giving it a click
     * listener and the normal text color, and inactive by removing the listener and graying the
     * text.
     */
    private void enableRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.finalButtonTextColor));
            rechargeButton.setOnClickListener(new RechargeButtonListener());
        }
    }

    private void disableRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
            rechargeButton.setOnClickListener(null);
        }
    }

    private class RechargeButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Locks the spinner and button before the task starts so the amount cannot change and
            // a second tap cannot start another checkout.
            disableRechargeSpinner();
            disableRechargeButton();
            showProgressBar();

            SharedPreferences myPreferences = getSharedPreferences("myPreferences", 0);
            String mobileUid = Util.getStoredMobileUid(myPreferences);
            Looper looper = Looper.getMainLooper();
            // Sends the token, the selected amount text, the stored mobile uid and the wallet id;
            // the result returns through the zetaCheckoutTask callbacks.
            new Handler(looper).post(() -> new ZetaCheckoutTask(ZetaActivity.this).execute(new ZetaCheckoutTaskParameters(accessToken, selectedAmountString, mobileUid, currentWallet.getId())));
        }
    }

    /**
     * Swaps the form for the WebView and blocks back navigation in one step, then returns the
     * WebView for the caller to configure.
     */
    private WebView hideMainLayoutShowWebViewAndDisableBackButton() {
        ConstraintLayout mainLayout = findViewById(R.id.activity_zeta_main_constraint_layout);
        WebView myWebView = findViewById(R.id.activity_zeta_web_view);
        mainLayout.setVisibility(View.GONE);
        myWebView.setVisibility(View.VISIBLE);
        backButtonEnabled = false;
        return myWebView;
    }

    /**
     * Does not touch backButtonEnabled; on the failure URL the caller turns it back on, and on the
     * success URL it stays off while the balance task runs.
     */
    private void showMainLayoutAndHideWebView() {
        ConstraintLayout mainLayout = findViewById(R.id.activity_zeta_main_constraint_layout);
        WebView myWebView = findViewById(R.id.activity_zeta_web_view);
        mainLayout.setVisibility(View.VISIBLE);
        myWebView.setVisibility(View.GONE);
    }

    /**
     * FASE 3
     * <p/>
     * Metodi richiamati da ZetaCheckoutTask
     */

    public void zetaCheckoutTaskExecuted(ZetaCheckoutResponseDTO result) {
        // On "OK" the checkout page opens and the form stays locked; on any other status the
        // server error code picks the dialog shown.
        if (result.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "ZetaCheckoutTask ritorna status OK");
            zetaCheckoutTaskSucceeded(result.getRedirectUserTo(), result.getTransactionId());
        } else {
            hideProgressBar();
            Integer error = result.getError();
            Log.d(LOG_TAG, "ZetaCheckoutTask ritorna error code " + error);
            zetaCheckoutTaskFailedWithErrorCode(error);
        }
    }

    public void zetaCheckoutTaskStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "ZetaCheckoutTask fallito con http status code" + httpStatusCode);
        // 400 and 401 share the token-deleting alert, 409 the data-deleting alert, and 500 and any
        // other code show a dialog that finishes the activity; back needs no reset here because
        // the WebView has not been shown yet.
        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:       // 401 -> Unauthorized
            case HttpURLConnection.HTTP_BAD_REQUEST:        // 400 -> Bad Request
                hideProgressBar();
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_CONFLICT:           // 409 -> Conflict
                hideProgressBar();
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:     // 500
                hideProgressBar();
                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: ZetaCheckoutTask fallito con http status code IMPREVISTO " + httpStatusCode);
                hideProgressBar();
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    private void zetaCheckoutTaskSucceeded(String redirectUserTo, String transactionId) {
        // The flag is set before the page loads and is cleared only in onDestroy.
        SharedPreferences myPreferences = getSharedPreferences("myPreferences", 0);
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", true);
        editor.apply();

        WebView myWebView = this.hideMainLayoutShowWebViewAndDisableBackButton();
        // The client keeps the checkout transaction id so the balance task can be started with it
        // once the success page loads.
        myWebView.setWebViewClient(new ZetaWebViewClient(transactionId));
        // JavaScript is enabled only on this WebView, just before it loads the redirect URL.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(redirectUserTo);
    }

    private void zetaCheckoutTaskFailedWithErrorCode(Integer errorCode) {
        // The switch unboxes the Integer, so the code must be non-null; 108 gets the same
        // data-deleting alert as HTTP 409, and every other branch shows a dialog whose button
        // finishes the activity.
        switch (errorCode) {
            case 103:
                showAlertDialog(getString(R.string.overflowRecharge), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 108:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 118:
                showAlertDialog(getString(R.string.braintree_bad_gateway), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 105:
                showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 106:
                showAlertDialog(getString(R.string.walletNotFound), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: ZetaCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    private class ZetaWebViewClient extends WebViewClient {

        /**
         * Checkout transaction id handed to ZetaBalanceTask when the success URL is reached.
         */
        private String transactionId;

        ZetaWebViewClient(String transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i(LOG_TAG, "onPageFinished: " + url);
            // Both checks match by substring on every finished page, so intermediate pages of the
            // checkout do nothing; only a URL containing the success or failure address changes
            // the screen.
            if (url.contains("https://vending.example/uaa/zeta/success")) {
                ZetaActivity.this.showMainLayoutAndHideWebView();

                // The form comes back with the spinner still locked, back still blocked and the
                // progress bar showing until the balance task answers.
                disableRechargeSpinner();
                showProgressBar();
                SharedPreferences myPreferences = getSharedPreferences("myPreferences", 0);
                String mobileUid = Util.getStoredMobileUid(myPreferences);
                Looper looper = Looper.getMainLooper();
                new Handler(looper).post(() -> new ZetaBalanceTask(ZetaActivity.this).execute(new ZetaBalanceTaskParameters(accessToken, transactionId, mobileUid, currentWallet.getId())));
            } else if (url.contains("https://vending.example/uaa/zeta/failure")) {
                ZetaActivity.this.showMainLayoutAndHideWebView();
                ZetaActivity.this.hideProgressBar();
                // A failed payment leaves the activity open: back is unblocked, and dismissing the
                // alert unlocks the form so the user can try again.
                backButtonEnabled = true;
                showAlertDialog(getString(R.string.satispay_115_affaire), getString(android.R.string.ok), new DismissDialogListener());
            }
        }
    }

    /**
     * Any exception thrown by the checkout task is shown through the shared helper, and the dialog
     * finishes the activity.
     */
    public void zetaCheckoutTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: ZetaCheckoutTask fallito con eccezione: " + exception.getMessage());
        this.hideProgressBar();
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Reopens the form after a failed payment: the spinner always becomes usable, and the button
     * only if a real amount is still selected, with the same check as
     * SelectedRechargeAmountListener.
     */
    private class DismissDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            enableRechargeSpinner();
            if (rechargeSizesSpinner != null && !rechargeSizesSpinner.getSelectedItem().toString().equals(NO_AMOUNT_SELECTED)) {
                enableRechargeButton();
            }
        }
    }

    /**
     * FASE 5
     * <p/>
     * Metodi richiamati da ZetaBalanceTask
     */

    public void zetaBalanceTaskExecuted(ZetaBalanceResponseDTO result) {
        // The progress bar is hidden first, for both the OK and the error outcome.
        hideProgressBar();
        if (result.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "ZetaBalanceTask ritorna status OK");
            zetaBalanceTaskSucceeded(result.getWalletInfo(), result.getDevicePacketV1(), result.getDevicePacketV2());
        } else {
            Integer error = result.getError();
            Log.d(LOG_TAG, "ZetaBalanceTask ritorna error code " + error);
            zetaBalanceTaskFailedWithErrorCode(error);
        }
    }

    /**
     * Every HTTP status is treated alike: back is unblocked and a payment error dialog finishes
     * the activity.
     */
    public void zetaBalanceTaskStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "ZetaBalanceTask eseguito con http status code " + httpStatusCode);
        backButtonEnabled = true;
        hideProgressBar();
        showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    private void zetaBalanceTaskSucceeded(WalletInfo walletInfo, String devicePacketV1, String devicePacketV2) {
        // The local wallet is overwritten with the server's account number, both device packets
        // and the new balance before the transaction is recorded.
        dbManager.refreshWallet(walletInfo.getAccountNumber(), devicePacketV1, devicePacketV2, walletInfo.getBalance(), 0);

        long now = new Date().getTime();
        // The whole amount is scaled to minor units, for example "10" with 2 decimal places gives
        // 10 × 10² = 1000.0, cast to 1000; text that is not a number makes parseLong throw
        // NumberFormatException.
        long unitRechargeAmount = (long) (Long.parseLong(selectedAmountString) * Math.pow(10, currentWallet.getDecimalPlaces()));
        // The transaction takes the server's account number, merchant, location code and new
        // balance rather than the cached wallet's values, with the current time in milliseconds
        // and devicePacketV2.
        Transazione transazione = new Transazione(-1, walletInfo.getAccountNumber(), SelfBlueTransactionType.RICARICA_ZETA.getValue(), 0, now,
                walletInfo.getMerchantId(), 0, unitRechargeAmount, 0, walletInfo.getLocationCode(), 0, walletInfo.getBalance(), "", devicePacketV2, 0L);
        dbManager.insertTempTransaction(transazione);
        // The success dialog finishes the activity, which also clears the pending-payment flag in
        // onDestroy.
        showAlertDialog(getString(R.string.walletRechargeDone), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    private void zetaBalanceTaskFailedWithErrorCode(Integer errorCode) {
        // Codes 121, 123 and 124 share the payment error dialog; 122 takes no action and leaves
        // the screen as it is; unknown codes are logged and end in a generic error.
        switch (errorCode) {
            case 108:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 121:
            case 123:
            case 124:
                showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case 122:
                break;
            default:
                Log.e(LOG_TAG, "Errore: ZetaBalanceTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    /**
     * Unlike the checkout exception handler, this one also unblocks back before showing the
     * dialog.
     */
    public void zetaBalanceTaskException(Exception exception) {
        Log.e(LOG_TAG, "ZetaBalanceTask fallito con eccezione: " + exception.getMessage());
        backButtonEnabled = true;
        this.hideProgressBar();
        showAlertDialog(getString(R.string.satispay_payment_error), getString(android.R.string.ok), (dialog, which) -> finish());
    }

    /**
     * FASE 2
     * <p/>
     * Metodi richiamati da RechargeSizesTask
     */

    @Override
    public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO result) {
        hideProgressBar();
        // The spinner is unlocked before PaymentActivitiesUtil fills it and attaches the listener,
        // and the button stays inactive until that listener reports a non-placeholder item.
        enableRechargeSpinner();
        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeSizesSpinner, result, new SelectedRechargeAmountListener());
    }

    @Override
    public void rechargeSizesTaskStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);
        hideProgressBar();
        // The handling of each status code is left to the shared helper, which also gets
        // dbManager.
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void rechargeSizesTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: RechargeSizesTask fallito con eccezione: " + exception.getMessage());
        hideProgressBar();
        // The shared exception dialog finishes the activity, since no amounts could be loaded.
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }
}
