/*
 * Recharges a wallet through Satispay: onCreate loads the wallet named by the "accountId" extra,
 * locks the screen and posts the recharge-sizes and recharge-status requests, and the sizes reply
 * fills the amount spinner and unlocks the inputs. The Recharge button is active only while the
 * phone number is valid and a real amount is chosen. Tapping it probes the installed Satispay app,
 * runs the checkout request for a charge id, records a pending transaction and opens the Satispay
 * payment screen. A valid result from that screen schedules a delayed get-new-packet request,
 * repeated on error code 115 up to a cap; its success refreshes the wallet, writes a temp
 * transaction and removes the pending one. The callbacks share annotatedChargeId,
 * selectedAmountWithDecimalPlaces, currentWallet and accessToken, so checkout must finish before
 * the payment result arrives.
 */
package it.garnotix.myapplication.satispay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hbb20.CountryCodePicker;
import com.satispay.satispayintent.SatispayIntent;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.SatispayCheckoutResponseDTO;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.SatispayRechargeStatusDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.Date;
import java.util.List;

/**
 * Ricarica di un wallet tramite Satispay.
 * L'utente sceglie l'importo e inserisce un numero di cellulare valido; premendo il pulsante
 * Ricarica si verifica l'app Satispay, si esegue il checkout e infine si ottiene dal back end
 * il nuovo pacchetto del wallet.
 */
public class SatispayActivity extends ActivityWithDialogs
                                implements RechargeSizesTaskResponder,
                                            SatispayGetNewPacketTaskResponder,
                                            GetSatispayRechargeStatusTaskResponder
{
    private static final String LOG_TAG = "SatispayActivity";
    /**
     * Both fields are static and are written in onCreate from the app_stage boolean resource. The
     * Satispay calls below read them, so those calls depend on onCreate having run first.
     */
    private static String SATISPAY_SCHEME;
    private static String SATISPAY_PACKAGE;
    // Safety delay between consecutive getNewPacketTasks in milliseconds
    private static final int SAFETY_SELFBLUE_DELAY_MILLISECONDS = 60000;
    /**
     * launchSatispayGetNewPacketTask schedules a request while the count it receives is at most
     * this value. Counts 0, 1, 2 and 3 each schedule one request, and a count of 4 ends in the
     * satispay_115_affaire dialog instead.
     */
    private static final int MAX_NUMBER_OF_ASYNC_TASK_ATTEMPTS = 3;
    /**
     * Request code passed to startActivityForResult for the Satispay payment screen;
     * onActivityResult acts only on results carrying it and logs any other code.
     */
    private static final int REQUEST_PAY_CHARGE_ID = 1;
    private SharedPreferences preferences;
    /**
     * Created once in onCreate and reused by the Recharge click listener to set
     * SATISPAY_SERVICE_USED, so the listener relies on onCreate having got past the wallet check.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Read once in onCreate and handed to every back end request this screen starts.
     */
    private String accessToken;
    private CountryCodePicker countryCodePicker;
    private AppCompatEditText phoneNumberEditText;
    private DBManager dbManager;
    private Wallet currentWallet;
    private AppCompatButton rechargeButton;
    private AppCompatSpinner rechargeSizesSpinner;
    private ProgressBar progressBar;
    /**
     * Amount in the wallet's smallest unit, set by SelectedRechargeAmountListener. It stays 0
     * until a non-placeholder size is selected, and it is passed to the checkout request, the
     * pending transaction, the get-new-packet parameters and the temp transaction.
     */
    private long selectedAmountWithDecimalPlaces;

    // Id della charge Satispay ottenuto dal nostro back end con SatispayCheckoutTask
    private String annotatedChargeId = null;

    /**
     * Bound to the main looper; onDestroy clears all its callbacks, which cancels a get-new-packet
     * request still waiting out its delay. executeSatispayCheckout posts on its own handler, which
     * is not cleared there.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Views are looked up first because showProgressBarAndLockUserInterface, called before the
     * wallet lookup, touches them. The wallet check then returns early, so nothing after it runs
     * with a null wallet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_satispay);
        AppCompatTextView txtCurrency = findViewById(R.id.activity_satispay_txt_currency);
        rechargeButton = findViewById(R.id.activity_satispay_btn_recharge);
        progressBar = findViewById(R.id.activity_satispay_progress_bar);
        countryCodePicker =  findViewById(R.id.activity_satispay_prefix_picker);
        phoneNumberEditText = findViewById(R.id.activity_satispay_insert_phone_number);
        rechargeSizesSpinner = findViewById(R.id.activity_satispay_spinner);

        /********* Bottom navigation view ***********/
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        int menuSelectedItem = R.id.bottom_navigation_view_wallets;
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(menuSelectedItem);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    // The wallets entry is the current section, so it closes this screen instead
                    // of opening another one.
                    finish();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sidebarIntent = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebarIntent);
                    break;
            }
            // Returning false leaves the tapped item unselected, so the wallets entry stays
            // highlighted after navigating.
            return false;
        });
        /********* Fine Bottom navigation view ***********/

        // Associamo la casella di testo stampata sulla schermata al widget (?) che riconosce il prefisso
        countryCodePicker.registerCarrierNumberEditText(phoneNumberEditText);
        // Qui creo il listener per sapere se il valore inserito è un valore valido per un numero di cellulare
        countryCodePicker.setPhoneNumberValidityChangeListener(new SatispayPhoneNumberValidityChangeListener());

        // Inizalizzo con un array contenente solo "- - -", sostituito dopo l'esecuzione del RechargeSizesTask
        String[] rechargeSizes = {"- - -"};
        // The single placeholder entry makes isRechargeAmountValid false, which keeps the Recharge
        // button off until real sizes arrive.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rechargeSizes);
        rechargeSizesSpinner.setAdapter(adapter);

        // Blocco l'interfaccia finché non arrivano i tagli di ricarica
        showProgressBarAndLockUserInterface();

        // This same instance is closed in onDestroy.
        dbManager = DBManager.getInstance(this);

        Intent intent = getIntent();
        // A missing extra yields 0. When no wallet matches, the screen shows the unexpected-error
        // toast and finishes, and the return keeps the lines below from using the null wallet.
        int accountId = intent.getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById((long) accountId);

        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        accessToken = Util.getStoredAccessToken(preferences);

		sharedPreferencesEditor = preferences.edit();
        // Stores the current wallet id under WALLET_ID_SATISPAY; apply writes it asynchronously.
        sharedPreferencesEditor.putInt("WALLET_ID_SATISPAY", currentWallet.getId());
        sharedPreferencesEditor.apply();

        AppCompatTextView txtMerchant = findViewById(R.id.activity_satispay_merchant);
        txtMerchant.setText(currentWallet.getName());
        // Wallets whose currency is "LAV" show a cup symbol; all others show their currency code.
        if (currentWallet.getCurrency().equals("LAV")) {
            txtCurrency.setText("☕");
        } else {
            String currenCodecurrency = currentWallet.getCurrencyCode();
            txtCurrency.setText(currenCodecurrency);
        }

        // When app_stage is true, the staging scheme and package are used; both static fields are
        // overwritten on each onCreate.
        SATISPAY_SCHEME = getResources().getBoolean(R.bool.app_stage)
                ? "satispay-stag" : "satispay";
        SATISPAY_PACKAGE = getResources().getBoolean(R.bool.app_stage)
                ? "com.satispay.customer.staging.debug" : "com.satispay.customer";

        // Recharge sizes are requested per merchant, using the wallet's merchant id.
        String url = String.format("https://vending.example/braintree/v1/satispay/recharges/merchant/%s",
                                    currentWallet.getMerchantId());

        // Lancio il task
        uiHandler.post(() -> {
            // Posting defers the request until after onCreate returns. Its outcome comes back
            // through rechargeSizesTaskSucceeded, rechargeSizesTaskStatusCode or
            // rechargeSizesTaskException.
            RechargeSizesTask rechargeSizesTask = new RechargeSizesTask(SatispayActivity.this);
            RechargeSizesTaskParameters rechargeSizesTaskParameters =
                    new RechargeSizesTaskParameters(accessToken, url);
            rechargeSizesTask.execute(new HttpAsyncTaskParametersBuilder[]{rechargeSizesTaskParameters});
        });

        // Ottieni lo stato della ricarica
        getRechargeStatus();
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler first stops posted or delayed tasks from starting after the
        // database is closed on the next line.
        uiHandler.removeCallbacksAndMessages(null);
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private boolean isPhoneNumberValid() {
        // Checks the prefix chosen in the picker together with the number typed in the edit text
        // registered in onCreate.
        return countryCodePicker.isValidFullNumber();
    }

    private boolean isRechargeAmountValid() {
        // The placeholder text is the only value treated as no amount. Any other entry counts as
        // valid here and is parsed as a whole number in SelectedRechargeAmountListener.
        return !rechargeSizesSpinner.getSelectedItem().toString().equals("- - -");
    }

    /**
     * Attivare il pulsante Ricarica. Quando il pulsante Ricarica viene premuto si registra l'uso
     * del servizio Satispay, si blocca l'interfaccia e si verifica lo stato dell'app Satispay.
     */
    private void activateRechargeButton() {
        // Each call replaces the click listener. A click sets SATISPAY_SERVICE_USED and locks the
        // screen, and the lock clears this listener, so a second tap cannot start a second
        // checkout while the first is running.
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.finalButtonTextColor));
            rechargeButton.setOnClickListener(view -> {
                sharedPreferencesEditor.putBoolean("SATISPAY_SERVICE_USED", true);
                sharedPreferencesEditor.apply();
                showProgressBarAndLockUserInterface();
                checkSatispayAppStatus();
            });
        }
    }



    /**
     * The button itself stays enabled. Removing the listener is what makes taps do nothing; the
     * disabled text colour only shows that state.
     */
    private void deactivateRechargeButton() {
        if (rechargeButton != null) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
            rechargeButton.setOnClickListener(null);
        }
    }

    /**
     * Locking is separate from the progress bar: hideProgressBar leaves the inputs disabled and
     * unlockUserInterface leaves the bar visible, so callers pair them as needed.
     */
    private void showProgressBarAndLockUserInterface() {
        progressBar.setVisibility(View.VISIBLE);
        phoneNumberEditText.setEnabled(false);
        countryCodePicker.setEnabled(false);
        rechargeSizesSpinner.setEnabled(false);
        deactivateRechargeButton();
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The button is reactivated only when both checks pass; otherwise it stays as the lock left
     * it, with no listener.
     */
    private void unlockUserInterface() {
        phoneNumberEditText.setEnabled(true);
        countryCodePicker.setEnabled(true);
        rechargeSizesSpinner.setEnabled(true);
        if (isPhoneNumberValid() && isRechargeAmountValid()) {
            activateRechargeButton();
        }
    }

    /**
     * Recupera lo stato della ricarica
     * */
    private void getRechargeStatus() {
        // Lancio il task
        uiHandler.post(() -> {
            // Runs alongside the recharge sizes request started in onCreate. Its callbacks only
            // log and call hideProgressDialog, so it never changes the inputs or the button.
            GetSatispayRechargeStatusTask getSatispayRechargeStatusTask = new GetSatispayRechargeStatusTask(SatispayActivity.this);
            GetSatispayRechargeStatusTaskParameters rechargeSizesTaskParameters =
                    new GetSatispayRechargeStatusTaskParameters(accessToken, currentWallet.getId());
            getSatispayRechargeStatusTask.execute(new HttpAsyncTaskParametersBuilder[]{rechargeSizesTaskParameters});
        });
    }

    private boolean isNotSatispayAppInstalled() {
        // Probes whether the Satispay scheme chosen in onCreate can be handled on this device.
        return !SatispayIntent.isSatispayAvailable(this, SATISPAY_SCHEME);
    }

    private void requireSatispayAppInstallation() {
        // OK runs InstallSatispayAppListener, which opens the store page; Cancel finishes the
        // activity.
        showAlertDialog(getString(R.string.satispay_require_app_installation),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                new InstallSatispayAppListener(),
                (dialog, which) -> finish()
        );
    }

    /**
     * Two probes run before any charge is created on the back end: the first asks whether the app
     * answers the open-app uri, the second whether it accepts a pay-charge uri built with fixed
     * arguments. The checkout runs only when both report a valid request; otherwise the code from
     * the first failing probe goes to handleIntentErrorCode.
     */
    private void checkSatispayAppStatus() {
        if (isNotSatispayAppInstalled()) {
            Log.e(LOG_TAG, "SatispayIntent.isSatispayAvailable(this, " + SATISPAY_SCHEME + ") --> false");
            requireSatispayAppInstallation();
        } else {
            Log.i(LOG_TAG, "SatispayIntent.isSatispayAvailable(this, " + SATISPAY_SCHEME + ") --> true");
            Uri schemeUri = SatispayIntent.uriForOpenApp(SATISPAY_SCHEME);
            Log.i(LOG_TAG, "SatispayIntent.ApiStatus apiStatus = SatispayIntent.getApiStatus(this, " + SATISPAY_PACKAGE + ", " + schemeUri + ");");
            SatispayIntent.ApiStatus apiStatus = SatispayIntent.getApiStatus(this, SATISPAY_PACKAGE, schemeUri);


            if (apiStatus.isValidRequest()) {
                Log.i(LOG_TAG, "apiStatus.isValidRequest() -> true");
                // This uri only serves the probe; no charge exists yet at this point.
                Uri paymentUri = SatispayIntent.uriForPayChargeId(SATISPAY_SCHEME, "generic", "TEST_API");
                Log.i(LOG_TAG, "SatispayIntent.getApiStatus(this, " + SATISPAY_PACKAGE + ", " + paymentUri + ");");
                SatispayIntent.ApiStatus paymentApiStatus = SatispayIntent.getApiStatus(this, SATISPAY_PACKAGE, paymentUri);
                if (paymentApiStatus.isValidRequest()) {
                    Log.i(LOG_TAG, "apiStatus.isValidRequest() -> true");
                    executeSatispayCheckout();
                } else {
                    Log.e(LOG_TAG, "apiStatus.isValidRequest() -> false");
                    handleIntentErrorCode(paymentApiStatus.getCode());
                }
            } else {
                Log.e(LOG_TAG, "apiStatus.isValidRequest() -> false");
                handleIntentErrorCode(apiStatus.getCode());

            }

        }
    }

    private void executeSatispayCheckout() {
        // The uid and the full number, with its plus and prefix, are read now at tap time; the
        // screen stays locked for the whole request, so they cannot be edited meanwhile.
        String androidId = Util.getStoredMobileUid(preferences);
        String phoneNumber = countryCodePicker.getFullNumberWithPlus();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            SatispayCheckoutTask satispayCheckoutTask = new SatispayCheckoutTask(SatispayActivity.this);
            SatispayCheckoutTaskParameters satispayCheckoutTaskParameters =
                    new SatispayCheckoutTaskParameters(accessToken, phoneNumber, androidId, currentWallet.getId(), selectedAmountWithDecimalPlaces);
            satispayCheckoutTask.execute(new HttpAsyncTaskParametersBuilder[]{satispayCheckoutTaskParameters});
        });
    }



    /**
     * Receives the parsed checkout reply. Status "OK" carries the charge id and leads to the
     * payment screen; any other status carries an error code that
     * satispayCheckoutTaskFailedWithErrorCode maps to a dialog. The inputs stay locked on both
     * paths.
     */
    public void satispayCheckoutTaskExecuted(SatispayCheckoutResponseDTO response)
    {
        hideProgressBar();
        // Controlla la presenza dell'oggetto status con il valore "OK"
        if (response.getStatus().equals("OK")) {
            // Caso status OK
            Log.d(LOG_TAG, "SatispayCheckoutTask ritorna status OK");
            satispayCheckoutTaskSucceeded(response.getChargeId());

        } else {
            // Caso status != OK
            hideProgressBar();
            Log.d(LOG_TAG, "SatispayCheckoutTask ritorna error code " + response.getError());
            satispayCheckoutTaskFailedWithErrorCode(response.getError());
        }
    }

    /**
     * Codes 400 and 401 both go to the helper that deletes the stored token and exits; 500 and any
     * other code show a dialog whose OK finishes the screen.
     */
    public void satispayCheckoutTaskStatusCode(int code) {
        Log.d(LOG_TAG, "SatispayCheckoutTask eseguito con http status code" + code);
        switch (code) {
            case 400:
            case 401:
                hideProgressBar();
                Util.showAlertFor401DeleteTokenAndExit(SatispayActivity.this, dbManager);
                break;
            case 500:
                hideProgressBar();
                showAlertDialog(getString(R.string.internalServerError),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask fallito con http status code IMPREVISTO " + code);
                hideProgressBar();
                showAlertDialog(getString(R.string.unexpected_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
        }
    }



    /**
     * The dialog shown by Util.asyncTaskExecutedWithException gets a listener that finishes the
     * screen.
     */
    public void satispayCheckoutTaskException(Exception e)
    {
        Log.e(LOG_TAG, "Errore: SatispayCheckoutTask fallito con eccezione " + e.getMessage());
        hideProgressBar();
        Util.asyncTaskExecutedWithException(this, e, (DialogInterface dialog, int which) -> finish());
    }



    /**
     * Keeps the charge id in a field because onActivityResult only gets the Satispay result and
     * needs the id for the get-new-packet request. The pending transaction is written before the
     * payment screen opens, so the charge is on record if the flow stops midway. It is removed on
     * success and on get-new-packet codes 112, 113, 116, 117 and unrecognised codes.
     */
    private void satispayCheckoutTaskSucceeded(String chargeId) {
        // Abbiamo ottenuto il chargeId dal nostro back end
        Log.i(LOG_TAG, "Abbiamo ottenuto il chargeId dal nostro back end");
        annotatedChargeId = chargeId;

        // Creo una pendingtransaction su db
        dbManager.insertSatispayPendingTransaction(currentWallet.getId(), annotatedChargeId, selectedAmountWithDecimalPlaces);

        Log.i(LOG_TAG, "Intent intent = SatispayIntent.payChargeId(" + SATISPAY_SCHEME + ", \"generic\", chargeId);");
        Intent intent = SatispayIntent.payChargeId(SATISPAY_SCHEME, "generic", chargeId);
        
        // isIntentSafe checks that the intent resolves to an activity. If it does not, the generic
        // failure dialog is shown and the pending transaction just written is kept.
        if (SatispayIntent.isIntentSafe(this, intent)) {
            Log.i(LOG_TAG, "SatispayIntent.isIntentSafe(this, intent) -> true");
            Log.i(LOG_TAG, "startActivityForResult(intent, chargeId);");
            // The outcome comes back in onActivityResult under REQUEST_PAY_CHARGE_ID.
            startActivityForResult(intent, REQUEST_PAY_CHARGE_ID);
        } else {
            Log.e(LOG_TAG, "SatispayIntent.isIntentSafe(this, intent) -> false");
            paymentFailedForUnknownReason();
        }
    }

    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     *
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");

        // Il chargeId è già memorizzato nella variabile annotatedChargeId
        if (requestCode == REQUEST_PAY_CHARGE_ID) {
            Log.i(LOG_TAG, "SatispayIntent.ApiStatus apiStatus = SatispayIntent.ApiStatus.from(" + resultCode + ", data)");
            // The payment screen's result code and data are turned into the same ApiStatus type
            // the probes use, so a failure can reuse handleIntentErrorCode.
            SatispayIntent.ApiStatus apiStatus = SatispayIntent.ApiStatus.from(resultCode, data);
            if (apiStatus.isValidRequest()) {
                Log.i(LOG_TAG, "apiStatus.isValidRequest() --> true");
                // Preferences are fetched again here only to read the stored mobile uid for the
                // parameters.
                preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                String mobileUid = Util.getStoredMobileUid(preferences);
                int walletId = currentWallet.getId();
                // These parameters are built once and reused unchanged by every retry on code 115.
                SatispayGetNewPacketTaskParameters parameters =
                        new SatispayGetNewPacketTaskParameters(accessToken,
                                annotatedChargeId,
                                mobileUid,
                                walletId,
                                selectedAmountWithDecimalPlaces);
                // Zero attempts so far: the first request becomes attempt 1 and starts after the
                // safety delay.
                launchSatispayGetNewPacketTask(0, parameters);
            } else {
                Log.e(LOG_TAG, "apiStatus.isValidRequest() --> false");
                // A failed payment reuses the probe error handling, and the pending transaction
                // stays recorded.
                handleIntentErrorCode(apiStatus.getCode());
            }
        } else {
            Log.e(LOG_TAG, "Errore in onActivityResult(): requestCode NON PREVISTO: " + requestCode);
        }
    }

    /**
     * Locks the screen, then either schedules the request after the safety delay or, past the cap,
     * hides the bar and shows a dialog that finishes. For example, a first call with 0 schedules
     * attempt 1 sixty seconds later; if that reply carries code 115,
     * satispayGetNewPacketTaskExecutedWithErrorCode calls this again with the count received
     * alongside the reply.
     */
    private void launchSatispayGetNewPacketTask(int numberOfAlreadyExecutedAttempts,
                                                SatispayGetNewPacketTaskParameters parameters)
    {
        showProgressBarAndLockUserInterface();
        if (numberOfAlreadyExecutedAttempts <= MAX_NUMBER_OF_ASYNC_TASK_ATTEMPTS) {
            Log.d(LOG_TAG, "launchSatispayGetNewPacketTask(): tentativo "
                    + (numberOfAlreadyExecutedAttempts + 1));
            int delay = SAFETY_SELFBLUE_DELAY_MILLISECONDS;
            int numberOfAttempt = numberOfAlreadyExecutedAttempts + 1;
            uiHandler.postDelayed(()-> {
                // The activity is passed both as context and as responder, along with the 1-based
                // attempt number; the same parameters go to the constructor and to execute.
                SatispayGetNewPacketTask satispayGetNewPacketTask = new SatispayGetNewPacketTask(SatispayActivity.this, parameters, SatispayActivity.this, numberOfAttempt);
                satispayGetNewPacketTask.execute(new HttpAsyncTaskParametersBuilder[]{parameters});
            }, delay);
        } else {
            Log.d(LOG_TAG, "launchSatispayGetNewPacketTask(): raggiunto numero massimo di tentativi");
            hideProgressBar();
            // The pending transaction is not removed when the attempts run out.
            showAlertDialog(getString(R.string.satispay_115_affaire),
                    getString(android.R.string.ok),
                    (dialog, which) -> finish());
        }
    }

    /**
     * Maps a checkout error code to a dialog whose OK finishes the screen. Code 108 goes to
     * Util.showAlertFor409DeleteDataAndExit instead, and an unrecognised code is logged and shown
     * as an unexpected error.
     */
    private void satispayCheckoutTaskFailedWithErrorCode(Integer errorCode)
    {
        switch (errorCode)
        {
            case 103:
                showAlertDialog(getString(R.string.overflowRecharge),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 105:
                showAlertDialog(getString(R.string.merchantNotEnabled),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 106:
                showAlertDialog(getString(R.string.walletNotFound),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 108:
                // No dialog is built here; the Util helper handles this code with the shared
                // DBManager.
                Util.showAlertFor409DeleteDataAndExit(SatispayActivity.this, dbManager);
                break;
            case 111:
                showAlertDialog(getString(R.string.satispay_payment_creation_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 114:
                showAlertDialog(getString(R.string.satispay_phone_number_not_found),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                showAlertDialog(getString(R.string.unexpected_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
        }
    }

    /**
     * OK action of the install prompt: it dismisses the dialog, locks the screen, opens the store
     * page for SATISPAY_PACKAGE and finishes this screen.
     */
    private class InstallSatispayAppListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();

            showProgressBarAndLockUserInterface();

            Intent intent = SatispayIntent.openPlayStore(SatispayActivity.this, SATISPAY_PACKAGE);

            startActivity(intent);
            finish();
        }
    }

    /**
     * Handles codes from the two probes and from the payment result. -1 is checked again against
     * the installed app to choose between the install prompt and the generic failure; 0, 400, 403
     * and 429 have their own dialogs; any other code gets the generic failure. The bar is hidden
     * first but the inputs stay locked, since every branch ends in a dialog that finishes the
     * screen when answered.
     */
    private void handleIntentErrorCode(int errorCode) {
        Log.i(LOG_TAG, "apiStatus.getCode() = " + errorCode);
        hideProgressBar();
        switch (errorCode)
        {
            case -1:
                if (isNotSatispayAppInstalled()) {
                    requireSatispayAppInstallation();
                } else {
                    // SatispayIntent.RESULT_ERROR_SCHEME_NOT_FOUND anche se l'app Satispay è installata
                    Log.e(LOG_TAG, "Errore in handleIntentErrorCode(): caso SatispayIntent.RESULT_ERROR_SCHEME_NOT_FOUND anche se l'app Satispay è installata");
                    paymentFailedForUnknownReason();
                }
                break;
            case 400:
                showAlertDialog(getString(R.string.satispay_check_inserted_data),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 403:
                showAlertDialog(getString(R.string.satispay_user_might_not_be_logged),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 429:
                showAlertDialog(getString(R.string.satispay_too_many_requests),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 0:
                showAlertDialog(getString(R.string.satispay_app_might_be_outdated),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore in handleIntentErrorCode(): caso IMPREVISTO " + errorCode);
                paymentFailedForUnknownReason();
        }
    }

    /**
     * Shared final dialog for payment failures without a specific message; OK finishes the screen.
     */
    private void paymentFailedForUnknownReason() {
        hideProgressBar();
        showAlertDialog(getString(R.string.satispay_payment_failed_unknown_reason),
                getString(android.R.string.ok),
                (dialog, which) -> finish());
    }

    /**
     * Applies a successful reply. The wallet row is refreshed with both device packets and the
     * server balance, and a temp transaction tagged as a Satispay recharge records the amount with
     * the current time and new balance. Then the pending transaction for annotatedChargeId is
     * deleted before the success dialog appears.
     */
    private void satispayGetNewPacketTaskSuccessful(String newDevicePacket1,
                                                    String newDevicePacket2,
                                                    WalletInfo walletInfo)
    {
        // The wallet to refresh and the transaction's wallet come from the reply's account number,
        // while the pending deletion below uses currentWallet's id.
        int walletId = walletInfo.getAccountNumber();
        int newBalance = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long pos = walletInfo.getLocationCode();

        dbManager.refreshWallet(walletId, newDevicePacket1, newDevicePacket2, newBalance, 0);

        // Importo ricaricato
        long amountWithDecimalPlaces = selectedAmountWithDecimalPlaces;
        // These fixed values, -1 and the zeros, are passed unchanged. Only the wallet, type, time,
        // merchant, amount, location, balance and packet 2 come from this recharge.
        int id = -1;
        int type = 0;
        // IMPORTANTE: impostare BENE il tipo
        int selfBlueTransactionType = SelfBlueTransactionType.RICARICA_SATISPAY.getValue();
        int promotion = 0;
        long returned = 0;
        long creditOnAcceptance = 0;
        int status = 0;

        // Creo la temp transaction della ricarica
        Date date = new Date();
        Transazione transazione = new Transazione(id,
                walletId,
                selfBlueTransactionType,
                promotion,
                date.getTime(),
                merchantId,
                type,
                amountWithDecimalPlaces,
                creditOnAcceptance,
                pos,
                status,
                newBalance,
                "",
                newDevicePacket2,
                returned);
        dbManager.insertTempTransaction(transazione);
        // Elimino la pending transaction collegata al chargeId
        dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
        // OK on the success dialog finishes the screen.
        showAlertDialog(getString(R.string.walletRechargeDone),
                getString(android.R.string.ok),
                (dialog, which) -> finish());
    }

    /**
     * Handles a reply whose status is not "OK". 115 starts another attempt with the same
     * parameters and the count received; 103 and 108 leave the pending transaction in place; 116
     * deletes it and only logs; 117 deletes it and gives the inputs back. 112, 113 and
     * unrecognised codes delete it and show a dialog that finishes.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode,
                                                               SatispayGetNewPacketTaskParameters parameters,
                                                               int numberOfAlreadyExecutedAttempts)
    {
        switch (errorCode)
        {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                showAlertDialog(getString(R.string.recharge_exceeds_limit),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 108:
                Util.showAlertFor409DeleteDataAndExit(SatispayActivity.this, dbManager);
                break;
            case 115:
                // Riprova la richiesta
                launchSatispayGetNewPacketTask(numberOfAlreadyExecutedAttempts, parameters);
                break;
            case 116:
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                Log.e(LOG_TAG, "Errore: ricarica duplicata");
                break;
            case 117:
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                // Only this code returns the screen to an editable state; the button comes back
                // only if the number and the amount are still valid.
                unlockUserInterface();
                hideProgressBar();
                break;
            case 112:
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                showAlertDialog(getString(R.string.satispay_payment_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            case 113:
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                showAlertDialog(getString(R.string.satispay_recharge_id_not_found),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(annotatedChargeId, currentWallet.getId());
                showAlertDialog(getString(R.string.satispay_payment_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
        }
    }

    /**
     * The inputs are unlocked before PaymentActivitiesUtil fills the spinner and attaches
     * SelectedRechargeAmountListener. From then on, that listener decides whether the button is
     * active.
     */
    @Override
    public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO response) {
        unlockUserInterface();
        hideProgressBar();
        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(
                this,
                LOG_TAG,
                rechargeSizesSpinner,
                response,
                new SelectedRechargeAmountListener());
    }

    @Override
    public void rechargeSizesTaskStatusCode(int code) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + code);
        unlockUserInterface();
        hideProgressBar();
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, code);
    }
    @Override
    public void rechargeSizesTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: RechargeSizesTask fallito con eccezione " + e.getMessage());
        hideProgressBar();
        Util.asyncTaskExecutedWithException(SatispayActivity.this, e, (dialog, which) -> finish());
    }

    /**
     * Needs both a valid number and a selected amount; the amount side is read from the spinner at
     * the moment the validity changes.
     */
    private class SatispayPhoneNumberValidityChangeListener implements CountryCodePicker.PhoneNumberValidityChangeListener
    {
        @Override
        public void onValidityChanged(boolean isValidNumber) {
            // Chiamata quando il valore di inseriemento cambia
            if (isValidNumber && isRechargeAmountValid()) {
                activateRechargeButton();
            } else {
                deactivateRechargeButton();
            }
        }
    }

    /**
     * Recomputes the amount and the button state on each selection. Picking the placeholder keeps
     * the previous amount but turns the button off.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            if (isRechargeAmountValid()) {
                // Calcolo l'importo selezionata con tutte le cifre decimali
                // Esempio: currentWallet.getDecimalPlaces() è uguale a 2
                // rechargeSizesSpinner.getSelectedItem().toString() è uguale a 5
                // selectedAmountWithDecimalPlaces sarà uguale a 500
                long selectedAmount = Long.parseLong(rechargeSizesSpinner.getSelectedItem().toString());
                long decimalPlaces = currentWallet.getDecimalPlaces().longValue();
                // Math.pow works in double and the product is cast back to long; with 3 decimal
                // places, a size of 10 gives 10 × 1000 = 10000.
                selectedAmountWithDecimalPlaces = (long) (selectedAmount * Math.pow(10, decimalPlaces));
            }
            if (isPhoneNumberValid() && isRechargeAmountValid()) {
                activateRechargeButton();
            } else {
                deactivateRechargeButton();
            }
        }

        /**
         * Nothing changes when the selection clears; the last amount and button state remain.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Required by the responder interface; nothing happens when the request starts.
     */
    @Override
    public void satispayGetNewPacketStarted() {

    }

    /**
     * The raw reply is parsed here with Gson, and a parse failure goes to
     * satispayGetNewPacketException and stops. Status "OK" applies the new packets. Otherwise the
     * error code, parameters and attempt count go to
     * satispayGetNewPacketTaskExecutedWithErrorCode, so that code 115 can retry.
     */
    @Override
    public void satispayGetNewPacketExecuted(String response,
                                             SatispayGetNewPacketTaskParameters parameters,
                                             int numberOfAlreadyExecutedAttempts)
    {
        SatispayGetNewPacketResponseDTO deserializedResponse = null;
        try {
            deserializedResponse = new Gson().fromJson(response, new TypeToken<SatispayGetNewPacketResponseDTO>(){}.getType());
        } catch (Exception e) {
            satispayGetNewPacketException(e);
            return;
        }

        // Controlla la presenza dell'oggetto status con il valore "OK"
        if (deserializedResponse.getStatus().equals("OK")) {
            // Caso status OK
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(deserializedResponse.getDevicePacketV1(),
                    deserializedResponse.getDevicePacketV2(),
                    deserializedResponse.getWalletInfo());
        } else {
            // Caso status != OK
            Integer errorCode = deserializedResponse.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code " + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, parameters, numberOfAlreadyExecutedAttempts);
        }
    }

    /**
     * Same mapping as satispayCheckoutTaskStatusCode: 400 and 401 delete the token and exit, while
     * 500 and other codes show a dialog that finishes. The pending transaction is left as it is.
     */
    @Override
    public void satispayGetNewPacketStatusCode(int code) {
        Log.i(LOG_TAG, "SatispayGetNewPacketTask ritorna http status code " + code);
        hideProgressBar();
        switch (code) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case 500:
                showAlertDialog(getString(R.string.internalServerError),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayGetNewPacketTask ritorna http status code IMPREVISTO " + code);
                showAlertDialog(getString(R.string.unexpected_error),
                        getString(android.R.string.ok),
                        (dialog, which) -> finish());
                break;
        }
    }

    @Override
    public void satispayGetNewPacketException(Exception e) {
        Log.e(LOG_TAG, "Errore: SatispayGetNewPacketTask fallito con eccezione " + e.getMessage());
        hideProgressBar();
        Util.asyncTaskExecutedWithException(SatispayActivity.this, e, (dialog, which) -> finish());
    }

    /**
     * A null or empty list of transactions is logged as an error. hideProgressDialog is the
     * inherited dialog helper, separate from progressBar.
     */
    @Override
    public void satispayRechargeStatusTaskExecutedSuccessfully(SatispayRechargeStatusDTO body) {
        Log.d(LOG_TAG, "GetSatispayRechargeStatusTask eseguito con successo");
        hideProgressDialog();
        List<SatispayKoTransaction> list = body.getSatispayTransactions();
        if (list == null || list.isEmpty()) {
            Log.e(LOG_TAG, "Errore: in GetSatispayRechargeStatusTask response.getSatispayTransactions() è null o vuoto");
        }
    }

    @Override
    public void satispayRechargeStatusTaskFailedWithHttpStatusCode(int httpStatusCode) {
        // Failures of this request are only logged, and the rest of the screen carries on
        // unaffected.
        Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con httpStatusCode " + httpStatusCode);
        hideProgressDialog();
    }

    @Override
    public void satispayRechargeStatusTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con eccezione " + e.getMessage());
        hideProgressDialog();
    }
}
