/*
 * Lets the user pick a top-up amount for a wallet, pays it through a checkout page shown in a
 * WebView, and records the result locally. onCreate loads the wallet named by the "accountId"
 * extra and posts a task that fetches the allowed amounts; the RechargeSizesTaskResponder
 * callbacks fill the spinner and unlock the UI. Choosing an amount computes
 * selectedAmountWithDecimalPlaces and arms the recharge button, whose click hides the form and
 * loads the checkout URL. When a checkout page finishes loading, MyWebViewClient injects script
 * built from the wallet, amount and token, and the page reports back through WebAppInterface,
 * which acts only while the current page is on the checkout origin. A successful execution
 * refreshes the wallet and stores a temporary transaction; the outcome dialogs close the activity
 * on OK.
 */
package it.garnotix.myapplication.paypal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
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
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.PayPalPaymentResponseDTO;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

public class PayPalActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder {
    private static final String LOG_TAG = "PayPalActivity";

    private WebView webView;
    /**
     * Name under which WebAppInterface is exposed to page script; it is also passed into the
     * injected script, so both sides use the same name.
     */
    private static final String webViewInterfaceName = "AndroidTest";
    /**
     * Loaded by createPayment; isCheckoutPage compares other URLs only against its scheme, host
     * and port, so any path on that origin counts as a checkout page.
     */
    private static final String CHECKOUT_URL = "https://vending.payments.example/uaa/paypal/checkout";
    /**
     * Written by the MyWebViewClient callbacks and read by the WebAppInterface methods, which the
     * WebView calls on its own bridge thread; volatile makes the latest URL visible across those
     * threads.
     */
    private volatile String currentPageUrl;
    private String accessToken;
    private String mobileUid;
    private ProgressBar progressBar;
    private AppCompatSpinner rechargeSizesSpinner;
    private AppCompatButton rechargeButton;
    private Wallet currentWallet;
    /**
     * Selected amount in the wallet's smallest units, set only when a real amount is selected and
     * null before that; it feeds both the injected script and the transaction stored on success.
     */
    private Integer selectedAmountWithDecimalPlaces;
    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal);
        AppCompatTextView currencyCodeTextView = findViewById(R.id.activity_paypal_txt_currency);
        webView = findViewById(R.id.activity_paypal_web_view);
        progressBar = findViewById(R.id.activity_paypal_progress_bar);
        rechargeSizesSpinner = findViewById(R.id.activity_paypal_spinner);
        rechargeButton = findViewById(R.id.activity_paypal_recharge_button);
        // Placeholder so the spinner has a selection before the amounts arrive;
        // safelyActivateRechargeButton treats this exact text as "no amount chosen".
        String[] tempItemList = {"- - -"};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tempItemList);
        rechargeSizesSpinner.setAdapter(spinnerAdapter);

        // Menu
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // Wallets is preselected because this screen belongs to the wallet flow; tapping it again
        // just finishes back to the previous screen.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    Intent homeIntent = new Intent(PayPalActivity.this, MainActivity.class);
                    startActivity(homeIntent);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    Intent notificationsIntent = new Intent(PayPalActivity.this, NotificationListActivity.class);
                    startActivity(notificationsIntent);
                    break;
                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sideBarIntent = new Intent(PayPalActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sideBarIntent);
                    break;
            }
            // Returning false keeps the tapped item from being shown as selected, so Wallets stays
            // highlighted while other screens open on top.
            return false;
        });

        // Recupero di token, mobile uid e wallet
        dbManager = DBManager.getInstance(this);
        Intent intent = getIntent();
        // A missing extra gives 0, which is looked up like any other id; only a null wallet ends
        // the activity here.
        int accountId = intent.getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById(accountId);
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException("PayPalActivity", this);
            finish();
            // finish() does not end onCreate, and everything below dereferences currentWallet, so
            // the explicit return is required.
            return;
        }

        // Token and mobile uid are read once here and later handed to the checkout page through
        // the injected script.
        SharedPreferences prefs = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(prefs);
        mobileUid = Util.getStoredMobileUid(prefs);
        AppCompatTextView merchantNameTextView = findViewById(R.id.activity_paypal_merchant);
        merchantNameTextView.setText(currentWallet.getName());
        // Wallets whose currency is "LAV" show a coffee symbol instead of a currency code.
        if (currentWallet.getCurrency().equals("LAV"))
            currencyCodeTextView.setText("☕");
        else
            currencyCodeTextView.setText(currentWallet.getCurrencyCode());

        // I possibili importi di ricarica sono recuperati in base al merchant del wallet
        String url = String.format("https://vending.payments.example/braintree/v1/paypal/recharges/merchant/%s",
                String.valueOf(currentWallet.getMerchantId()));
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper starts the task only after the current message, including
        // onCreate, completes; its result arrives through rechargeSizesTaskSucceeded,
        // rechargeSizesTaskStatusCode or rechargeSizesTaskException.
        mainHandler.post(() -> new RechargeSizesTask(this).execute(new RechargeSizesTaskParameters(accessToken, url)));
    }

    @Override
    protected void onDestroy() {
        // With the field cleared, createPayment and onPageFinished hit their null checks and do
        // nothing if they run after destruction.
        webView = null;
        super.onDestroy();
    }

    /**
     * Blocca la UI.
     */
    private void lockUserInterface() {
        // Used while checkout starts: the spinner is disabled and the button loses its listener,
        // so a second click cannot start another payment.
        progressBar.setVisibility(View.VISIBLE);
        rechargeSizesSpinner.setEnabled(false);
        deactivateRechargeButton();
    }

    /**
     * Sblocca la UI, riattivando il pulsante di ricarica se è selezionato un importo.
     */
    private void safelyUnlockUserInterface() {
        // The button state is decided from whatever the spinner currently shows, so calling this
        // after new items are set re-evaluates the selection.
        safelyActivateRechargeButton();
        rechargeSizesSpinner.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * In base alla ricarica selezionata, si permette alla ricarica di essere effettuata
     * tramite l'apposito pulsante
     */
    private void safelyActivateRechargeButton() {
        // Any item other than the placeholder must be an integer string, because it goes straight
        // into Integer.parseInt.
        if (rechargeSizesSpinner.getSelectedItem().toString().equals("- - -"))
            deactivateRechargeButton();
        else {
            int selectedAmount = Integer.parseInt(rechargeSizesSpinner.getSelectedItem().toString());
            // Scales by the wallet's decimal places, e.g. 5 with 2 decimal places gives 5 × 10² =
            // 500; the cast truncates the double product.
            selectedAmountWithDecimalPlaces = (int) ((double) selectedAmount *
                    Math.pow(10, currentWallet.getDecimalPlaces().longValue()));
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.finalButtonTextColor));
            // The button is never disabled through setEnabled: it is armed by attaching a listener
            // and enabled text colour, and disarmed by removing them, so each call installs a
            // fresh listener.
            rechargeButton.setOnClickListener(new StartTransactionListener());
        }
    }

    /**
     * Permette di rendere non cliccabile il pulsante per la ricarica
     */
    private void deactivateRechargeButton() {
        rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
        rechargeButton.setOnClickListener(null);
    }

    /**
     * Crea il pagamento nella webView caricando la pagina di checkout.
     * L'esito viene notificato all'applicazione tramite WebAppInterface.
     */
    private void createPayment() {
        // Returns quietly when the activity has already been destroyed.
        if (webView == null) return;
        // Runs before every load, so each checkout starts without cache, history or cookies from
        // earlier payments; flush writes the cookie store's current state to disk.
        deletePayPalCredentialsFromWebView(webView);
        ConstraintLayout constraintLayout = findViewById(R.id.activity_paypal_main_constraint_layout);
        // The form is hidden for the rest of the screen's life; every outcome below leaves through
        // finish or the 409 handler rather than showing it again.
        constraintLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        WebAppInterface appInterface = new WebAppInterface();
        // Registered before loadUrl so the first page can call it; the bridge stays attached
        // across navigations, which is why its methods check currentPageUrl.
        webView.addJavascriptInterface(appInterface, webViewInterfaceName);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(CHECKOUT_URL);
    }

    /**
     * Verifica che l'url appartenga all'origine della pagina di checkout.
     */
    private boolean isCheckoutPage(String url) {
        if (url == null) return false;
        Uri page = Uri.parse(url);
        Uri checkout = Uri.parse(CHECKOUT_URL);
        return checkout.getScheme().equalsIgnoreCase(page.getScheme())
                && checkout.getHost().equalsIgnoreCase(page.getHost())
                && checkout.getPort() == page.getPort();
    }

    /**
     * Per assicurare l'utente che le sue credenziali non vengano conservate,
     * ripulisco ad ogni pagamento cache, cronologia e cookie
     */
    private void deletePayPalCredentialsFromWebView(WebView webView) {
        // Passing true also deletes the disk cache, not only the in-memory one.
        webView.clearCache(true);
        webView.clearHistory();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Permette di gestire la response della creazione del pagamento
     */
    private void handlePaymentCreationOutcome(String status) {
        Log.d(LOG_TAG, "Creazione del pagamento ritorna status " + status);
        switch (status) {
            // Nothing happens on success here: the UI stays locked and the flow waits for
            // responseExecutePayment or errorExecutePayment from the page.
            case "OK": // Nessuna azione, il pagamento prosegue nella webView
                break;
            case "103": // Ricarica fallita, effettuata oltre il massimo del balance
                showAlertDialog(
                        getString(R.string.overflowRecharge),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
                break;
            case "105": // Ricarica fallita, merchant (vending machine) non abilitato
                showAlertDialog(
                        getString(R.string.merchantNotEnabled),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
                break;
            case "106": // Ricarica fallita, wallet non trovato
                showAlertDialog(
                        getString(R.string.walletNotFound),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
                break;
            case "108": // Ricarica fallita, conflitto (409): si cancellano i dati e si esce
                // Util shows its own dialog and clears local data through dbManager, so no finish
                // callback is passed from here.
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            default: // Ricarica fallita per motivi imprevisti
                Log.e(LOG_TAG, "Errore: creazione del pagamento ritorna status IMPREVISTO "
                        + status);
                showAlertDialog(
                        getString(R.string.unexpected_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
        }
    }

    /**
     * Permette di gestire la response dell'esecuzione del pagamento
     */
    private void handlePaymentExecutionOutcome(PayPalPaymentResponseDTO responseDTO) {
        Log.d(LOG_TAG, "Esecuzione del pagamento ritorna status " + responseDTO.getStatus());
        // Same handling as creation except that "103" has no case here, so it falls into default
        // along with any other unlisted status.
        switch (responseDTO.getStatus()) {
            case "OK": // Ricarica avvenuta con successo
                // Si aggiorna il wallet locale con i nuovi pacchetti e il balance,
                // poi si registra la transazione di ricarica.
                dbManager.refreshWallet(responseDTO.getWalletInfo().getAccountNumber(),
                        responseDTO.getDevicePacketV1(),
                        responseDTO.getDevicePacketV2(),
                        responseDTO.getWalletInfo().getBalance(),
                        0);
                // Transaction time is the device clock in milliseconds since the epoch, taken
                // after the wallet refresh.
                java.util.Date now = new java.util.Date();
                // Re-read after the refresh to get the merchant id and location code for the
                // transaction; the account number comes from the response, not from currentWallet.
                Wallet wallet = dbManager.findWalletById(responseDTO.getWalletInfo().getAccountNumber());
                if (wallet == null) {
                    Log.e(LOG_TAG, "Errore: wallet = null");
                    showAlertDialog(
                            getString(R.string.walletNotFound),
                            getString(android.R.string.ok),
                            (dialog, which) -> finish()
                    );
                    return;
                }
                // The recorded amount is selectedAmountWithDecimalPlaces chosen on this screen,
                // while balance and device packet V2 come from the server response.
                Transazione transactionDTO = new Transazione(
                        -1,
                        responseDTO.getWalletInfo().getAccountNumber(),
                        SelfBlueTransactionType.RICARICA_PAYPAL.getValue(), 0, now.getTime(),
                        wallet.getMerchantId(), 0,
                        selectedAmountWithDecimalPlaces.longValue(), 0L,
                        wallet.getLocationCode(), 0,
                        responseDTO.getWalletInfo().getBalance(), "",
                        responseDTO.getDevicePacketV2(),
                        0L);
                // Stored as a temporary transaction before the success dialog appears, so it is
                // saved even if the user never taps OK.
                dbManager.insertTempTransaction(transactionDTO);
                showAlertDialog(
                        getString(R.string.walletRechargeDone),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
                break;
            case "105": // Ricarica fallita, merchant (vending machine) non abilitato
                showAlertDialog(
                        getString(R.string.merchantNotEnabled),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
                break;
            case "106": // Ricarica fallita, wallet non trovato
                showAlertDialog(
                        getString(R.string.walletNotFound),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
                break;
            case "108": // Ricarica fallita, conflitto (409): si cancellano i dati e si esce
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            default: // Ricarica fallita per motivi imprevisti
                Log.e(LOG_TAG, "Errore: esecuzione del pagamento ritorna status IMPREVISTO"
                        + responseDTO.getStatus());
                showAlertDialog(
                        getString(R.string.unexpected_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish()
                );
        }
    }

    /**
     * Classe che funge da interfaccia tra la webView (javascript) e l'applicazione.
     */
    public class WebAppInterface {

        /**
         * Riceve lo status della creazione del pagamento e ne gestisce l'esito.
         *
         * @param status Valore dello status
         */
        @JavascriptInterface
        public void responseCreatePayment(String status) {
            // Calls from pages outside the checkout origin are ignored; the same guard heads every
            // method of this bridge.
            if (!isCheckoutPage(currentPageUrl)) return;
            handlePaymentCreationOutcome(status);
        }

        /**
         * Gestione delle response non-successful della creazione del pagamento.
         * Visualizza un messaggio d'errore.
         *
         * @param responseBody Messaggio di errore dietro la response non-successful (status code diverso da 200)
         */
        @JavascriptInterface
        public void errorCreatePayment(String responseBody) {
            if (!isCheckoutPage(currentPageUrl)) return;
            Log.e(LOG_TAG, "Errore: creazione pagamento ritorna http status code diverso da 200: " + responseBody);
            // The body is only logged; the user sees a generic server error and the activity
            // closes on OK.
            showAlertDialog(
                    getString(R.string.internalServerError),
                    getString(android.R.string.ok),
                    (dialog, which) -> finish()
            );
        }

        /**
         * Riceve la response dell'esecuzione del pagamento, la converte nel DTO
         * e ne gestisce l'esito.
         *
         * @param serverResponse JSON ritornato dall'esecuzione del pagamento
         */
        @JavascriptInterface
        public void responseExecutePayment(String serverResponse) {
            if (!isCheckoutPage(currentPageUrl)) return;
            PayPalPaymentResponseDTO responseDTO = new PayPalPaymentResponseDTO();
            try {
                // Malformed JSON raises JsonSyntaxException and ends in the mapping dialog; fields
                // absent from valid JSON stay null in the DTO.
                responseDTO = new Gson().fromJson(serverResponse, PayPalPaymentResponseDTO.class);
            } catch (JsonSyntaxException exception) {
                Log.e(LOG_TAG, "Errore: fallito mapping della response dell'esecuzione del pagamento");
                showAlertDialog(getString(R.string.utils_mapping_exception),
                        getString(android.R.string.ok),
                        ((dialog, which) -> finish()));
                return;
            }
            handlePaymentExecutionOutcome(responseDTO);
        }

        /**
         * Gestione delle response non-successful dell'esecuzione del pagamento.
         * Visualizza un messaggio d'errore.
         *
         * @param responseBody Messaggio di errore dietro la response non-successful
         */
        @JavascriptInterface
        public void errorExecutePayment(String responseBody) {
            if (!isCheckoutPage(currentPageUrl)) return;
            Log.e(LOG_TAG, "Errore: esecuzione pagamento ritorna http status code diverso da 200: " + responseBody);
            showAlertDialog(
                    getString(R.string.internalServerError),
                    getString(android.R.string.ok),
                    (dialog, which) -> finish()
            );
        }
    }

    /**
     * Modella il listener che permette di eseguire la transazione in risposta al click sul pulsante
     */
    private class StartTransactionListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Locking first strips the button's listener before the WebView work starts,
            // preventing a double submission.
            lockUserInterface();
            createPayment();
        }
    }

    @Override
    public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO responseDTO) {
        // Unlocking first while the spinner still holds the placeholder keeps the button disarmed;
        // the listener passed in handles each later selection.
        safelyUnlockUserInterface();
        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(
                this,
                LOG_TAG,
                rechargeSizesSpinner,
                responseDTO,
                new SelectedRechargeAmountListener());
    }

    /**
     * Listener per quando l'utente seleziona un importo per la ricarica.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Each selection reruns the unlock, which recomputes the scaled amount and re-arms or
            // disarms the button for the new item.
            safelyUnlockUserInterface();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    @Override
    public void rechargeSizesTaskStatusCode(int code) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + code);
        safelyUnlockUserInterface();
        // Handling of non-success HTTP codes is delegated, with dbManager passed so shared
        // handling can touch local data.
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, code);
    }

    @Override
    public void rechargeSizesTaskException(Exception exception) {
        Log.e(LOG_TAG, "Errore: RechargeSizesTask fallito con eccezione " + exception.getMessage());
        safelyUnlockUserInterface();
        // The exception dialog closes the activity when OK is tapped.
        Util.asyncTaskExecutedWithException(this, exception, (dialog, which) -> finish());
    }

    /**
     * Al termine del caricamento della pagina inietta nella webview il javascript
     * del pagamento, parametrizzato con i dati del wallet e dell'importo selezionato.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded at load start so bridge calls made while the page is still loading are
            // checked against that page.
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The finished URL overwrites the one from onPageStarted, so the origin check follows
            // the page actually loaded.
            currentPageUrl = url;
            if (webView == null) return;
            // Script, including the access token, is injected only into checkout-origin pages.
            if (!isCheckoutPage(url)) return;
            // The array's order is the contract with PayPalUtil.getJavascript: environment,
            // locale, wallet id, mobile uid, scaled amount, token, bridge name, create URL,
            // execute URL. The amount was set by safelyActivateRechargeButton before the click
            // that led here.
            String[] coeffs = {
                    getString(R.string.paypal_environment),
                    Util.getLocale(PayPalActivity.this).toString(),
                    String.valueOf(currentWallet.getId()),
                    mobileUid,
                    String.valueOf(selectedAmountWithDecimalPlaces),
                    accessToken,
                    webViewInterfaceName,
                    "https://vending.payments.example/braintree/v1/paypal/payment/create",
                    "https://vending.payments.example/braintree/v3/paypal/payment/execute"
            };
            String javascript = PayPalUtil.getJavascript(coeffs);
            // Runs on every finished checkout-origin load; the null callback discards the script's
            // return value.
            webView.evaluateJavascript(javascript, null);
        }
    }
}
