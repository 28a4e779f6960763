/*
 * Runs a card recharge for one wallet through the Stripe SDK, with server calls made by async
 * tasks that report back to this activity through the callback methods below. onCreate checks the
 * wallet id and stored credentials, locks the UI, then asks for the recharge sizes and for any
 * leftover recharge statuses in parallel. Loaded sizes fill the spinner and trigger the
 * publishable-key request, and the key sets up Stripe, a CustomerSession and a PaymentSession
 * whose listener reports the chosen card and unlocks the UI. The recharge button requests a client
 * secret, stores a pending transaction in the local DB, and either confirms the payment (the
 * result returns through onActivityResult) or finalizes it directly through StripeUtil. The
 * wallet-update callback then clears the pending row, refreshes the wallet and records a local
 * transaction; the UI is locked and unlocked throughout by detaching and reattaching click
 * listeners.
 */
package it.garnotix.myapplication.stripe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.BillingAddressFields;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.braintree.RechargeSizesTask;
import it.garnotix.myapplication.braintree.RechargeSizesTaskParameters;
import it.garnotix.myapplication.braintree.RechargeSizesTaskResponder;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;
import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.dto.StripeRechargeStatusDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;

/**
 * The activity is the responder for every task it starts, so each network result lands in one of
 * the numbered callback groups further down rather than in separate listener objects.
 */
public class StripeActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder, PublishableKeyTaskCallback, GetStripeClientSecretTaskCallback,
        StripeUpdateWalletTaskCallback, StripeUtilCallback, GetStripeRechargeStatusTaskCallback  {

    private static final String LOG_TAG = "StripeActivity";
    /**
     * Only the StripeCardsActivity launch uses this code; onActivityResult sends every other
     * request code to the Stripe branch, so the value must not match the codes the Stripe SDK
     * uses.
     */
    private static final int STRIPE_CARDS_REQUEST_CODE = 0;

    private DBManager dbManager;
    /**
     * Loaded in onCreate, which finishes the activity if it is null; every later method
     * dereferences it without checking.
     */
    private Wallet currentWallet;
    private AppCompatImageView addPaymentMethodButton, removePaymentMethodButton;
    private AppCompatSpinner rechargeAmountsSpinner;
    private AppCompatButton rechargeButton;
    private ProgressBar progressBar;
    private AppCompatTextView paymentMethodText, hintTextView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Overwritten in onCreate with the stored token before any task is started; if no token is
     * stored the activity finishes before reaching that point.
     */
    private String accessToken = "dummy";
    /**
     * Whole recharge units parsed from the spinner, set only when the recharge button is enabled;
     * startPayment, the pending-transaction insert and finalizePayment all read it.
     */
    private int selectedAmount = 0;
    private Stripe stripe = null;
    /**
     * Stays null until the publishable key arrives, and safelyUnlockUserInterface keeps the card
     * buttons inactive while it is null. executePaymentSessionFlow replaces it after a card is
     * removed.
     */
    private PaymentSession paymentSession = null;
    /**
     * The latest data delivered by PaymentSessionListener; safelyUnlockUserInterface uses it to
     * decide whether the recharge button gets a listener.
     */
    PaymentSessionData paymentSessionData = null;
    private SelfBlueEphemeralKeyProvider ephemeralKeyProvider;
    private String mobileUid = "dummy";
    /**
     * Task launches are posted here so they start from the main thread even when a callback
     * triggers them.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * onCreate leaves the UI locked while loading, so the first onResume must not unlock it; later
     * resumes, for example after a card or confirmation screen, do.
     */
    boolean isFirstOnResume = true;

    /**
     * Receives card-selection updates from the PaymentSession, and errors that go through the same
     * server error-code mapping.
     */
    private class PaymentSessionListener implements PaymentSession.PaymentSessionListener {

        @Override
        public void onCommunicatingStateChanged(boolean isCommunicating) { }

        @Override
        public void onPaymentSessionDataChanged(@NonNull PaymentSessionData data) {

            // Must be stored before unlocking, because safelyUnlockUserInterface reads this field
            // to enable or disable the recharge button.
            StripeActivity.this.paymentSessionData = data;
            safelyUnlockUserInterface();

            PaymentMethod paymentMethod = data.getPaymentMethod();

            // With no card chosen only the label is cleared; the unlock above has already run, so
            // the card buttons remain usable for picking one.
            if (paymentMethod == null) {
                paymentMethodText.setText("");
                return;
            }

            // Fills the placeholder with the brand's display name and the last four digits, then
            // uppercases the whole text.
            String paymentInfo = getString(R.string.card_data_placeholder, paymentMethod.card.brand.getDisplayName(), paymentMethod.card.last4).toUpperCase();
            paymentMethodText.setText(paymentInfo);
        }

        @Override
        public void onError(int errorCode, @NonNull String errorMessage) {
            Log.e(LOG_TAG, "PaymentSessionListener.onError(), errorCode = " + errorCode + ", errorMessage = " + errorMessage);
            manageErrorCode(errorCode);
        }
    }

    /**
     * Re-running the unlock on each selection is what copies the newly chosen amount into
     * selectedAmount and refreshes the recharge button.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
            safelyUnlockUserInterface();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * Captures the payment method id as it was when the UI was last unlocked; each unlock installs
     * a fresh listener, so the id follows the current card.
     */
    private class PaymentButtonListener implements View.OnClickListener {

        private final String paymentMethodId;

        PaymentButtonListener(@NonNull final String paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
        }

        @Override
        public void onClick(View paymentButton) {
            // Records that the Stripe service has been used, before the payment request is sent.
            sharedPreferencesEditor.putBoolean("STRIPE_SERVICE_USED", true);
            sharedPreferencesEditor.apply();

            // Locking first detaches every click listener, so a second tap cannot start a parallel
            // payment while the client secret request is running.
            lockUserInterface();
            startPayment(paymentMethodId);
        }
    }

    private class PaymentMethodClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // When Util reports the finish-activities developer option as enabled, the card
            // selection screen is not opened; the dialog's OK button opens the developer options
            // screen instead.
            if (Util.isFinishActivitiesOptionEnabled(StripeActivity.this)) {
                showAlertDialog(getString(R.string.disable_developer_options), getString(android.R.string.ok),
                        getString(android.R.string.cancel), (dialog, which) -> Util.showDeveloperOptionsScreen(StripeActivity.this), null);
                return;
            }

            lockUserInterface();
            // Leaves the UI locked; it is unlocked again by onResume on return or by the listener
            // when the session data changes.
            paymentSession.presentPaymentMethodSelection(null);
        }
    }

    /**
     * Opens the card list screen; its result comes back to onActivityResult under
     * STRIPE_CARDS_REQUEST_CODE.
     */
    private class RemovePaymentMethodClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            lockUserInterface();
            Intent intent = new Intent(StripeActivity.this, StripeCardsActivity.class);
            startActivityForResult(intent, STRIPE_CARDS_REQUEST_CODE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate()");

        setContentView(R.layout.activity_stripe_selfblue);
        progressBar = findViewById(R.id.activity_store_pBar);
        hintTextView = findViewById(R.id.activity_store_txtLegend);
        rechargeAmountsSpinner = findViewById(R.id.activity_store_spinner);
        paymentMethodText = findViewById(R.id.activity_stripe_payment_method_description);
        addPaymentMethodButton = findViewById(R.id.activity_stripe_payment_method_button);
        removePaymentMethodButton = findViewById(R.id.activity_stripe_delete_payment_method_button);
        rechargeButton = findViewById(R.id.activity_store_recharge_button);

        // Creo uno Spinner "fake"
        String[] initialSpinnerSelection = { "- - -" };
        // The single "- - -" item is compared literally in safelyUnlockUserInterface, so the
        // recharge button stays disabled until real sizes replace this adapter.
        ArrayAdapter<String> emptySpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, initialSpinnerSelection);
        rechargeAmountsSpinner.setAdapter(emptySpinnerAdapter);

        AppCompatTextView merchantName = findViewById(R.id.activity_store_merchant);
        AppCompatTextView currencyCode = findViewById(R.id.activity_store_txt_currency);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Returning false keeps the bottom bar from marking the tapped item as selected; the
        // wallets item simply finishes this screen.
        bottomNavigationView.setOnItemSelectedListener(item -> {

            switch(item.getItemId()) {

                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(StripeActivity.this, MainActivity.class));
                    break;

                case R.id.bottom_navigation_view_menu:
                    Intent intent = new Intent(StripeActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(intent);
                    break;

                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(StripeActivity.this, NotificationListActivity.class));
                    break;

                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;
            }
            return false;
        });

        dbManager = DBManager.getInstance(this);
        prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);

        // Il wallet id arriva dagli extras e può mancare (0)
        int currentWalletId = getIntent().getIntExtra("accountId", 0);

        // With the default id 0 this lookup may return null; the check below covers both the
        // missing extra and a missing wallet.
        currentWallet = dbManager.findWalletById(currentWalletId);
        String storedMobileUid = Util.getStoredMobileUid(prefs);
        String storedAccessToken = Util.getStoredAccessToken(prefs);

        // Any missing piece shows the generic error toast and finishes; the return keeps the rest
        // of onCreate from running with a null wallet or credentials.
        if (currentWalletId == 0 || currentWallet == null || storedMobileUid == null || storedAccessToken == null) {

            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            Log.e(LOG_TAG, "Error: walletId == 0 || currentWallet == null || mobileUid == null || tempAccessToken == null");
            StripeActivity.this.finish();
            return;
        }

        mobileUid = storedMobileUid;
        accessToken = storedAccessToken;

        sharedPreferencesEditor = prefs.edit();
        // Persists the id of the wallet being recharged under WALLET_ID_STRIPE; the same editor is
        // reused later by PaymentButtonListener.
        sharedPreferencesEditor.putInt("WALLET_ID_STRIPE", currentWallet.getId());
        sharedPreferencesEditor.apply();

        merchantName.setText(currentWallet.getName());

        // Voglio gestire i caratteri speciali per l'emoji Laviana
        if (currentWallet.getCurrency().equals("LAV"))
            currencyCode.setText("\u2615");
        else
            currencyCode.setText(currentWallet.getCurrencyCode());

        // Stays locked until the sizes, the publishable key and the PaymentSession have all loaded
        // and the session listener unlocks it.
        lockUserInterface();

        // Scarica i tagli di ricarica disponibili per il merchant
        getRechargeSizes();

        // Gestisce il caso in cui l'utente non capisce che la sua ricarica ko è fallita o è ancora in pending
        getRechargeStatus();
    }

    /**
     * Re-enables the controls on every resume after the first, through the same checks used
     * elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Al ritorno in primo piano (ad esempio dopo la schermata del 3D-Secure) riattiva l'interfaccia
        if (!isFirstOnResume)
            safelyUnlockUserInterface();
        else
            isFirstOnResume = false;
    }

    /**
     * The key provider and the Stripe instance exist only if the publishable key was loaded, hence
     * the null check before destroying it.
     */
    @Override
    protected void onDestroy() {

        if (ephemeralKeyProvider != null)
            ephemeralKeyProvider.destroy();

        // Ends the customer session opened in executeCustomerSessionAndPaymentSessionFlow so it
        // does not outlive the screen.
        CustomerSession.endCustomerSession();

        stripe = null;

        // Checked because this method may run again after the DB has already been closed and the
        // field set to null.
        if (dbManager != null) {
            dbManager.closeDB(this);
            dbManager = null;
        }

        Log.i(LOG_TAG, "onDestroy()");

        super.onDestroy();
    }

    /**
     * Splits results between the card list screen and everything else, which is handed to the
     * PaymentSession and the Stripe confirmation handler.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == STRIPE_CARDS_REQUEST_CODE) {

            // Le opzioni possono essere solo due:
            // 1) L'utente ha cancellato una carta
            // 2) L'utente ha cliccato indietro
            if (resultCode == RESULT_OK) {
                // A card was deleted, so a new PaymentSession is built to reload the customer's
                // cards; its listener unlocks the UI when data arrives.
                executePaymentSessionFlow();

            } else {
                // L'utente ha cliccato indietro, quindi sblocco la UI
                safelyUnlockUserInterface();
            }

        } else {

            // stripe and paymentSession are null if the publishable key never loaded, so any
            // result arriving before that is only logged.
            if (paymentSession == null || stripe == null || data == null) {
                Log.e(LOG_TAG, "Errore in onActivityResult: paymentSession == null || stripe == null || data == null");
                return;
            }

            // The session gets the result first; onPaymentResult then returns whether the result
            // belongs to a payment confirmation and, if so, reports the outcome asynchronously to
            // the callback.
            paymentSession.handlePaymentData(requestCode, resultCode, data);

            boolean isPaymentIntentResult = stripe.onPaymentResult(requestCode, data,
                    new ApiResultCallback<PaymentIntentResult>() {
                        @Override
                        public void onSuccess(final PaymentIntentResult paymentIntentResult) {
                            Log.i(LOG_TAG, "Stripe.onPaymentResult.onSuccess()");
                            processStripeIntentResult(paymentIntentResult);
                        }

                        @Override
                        public void onError(final Exception e) {
                            Log.e(LOG_TAG, "Errore: Stripe.onPaymentResult.onError(): " + e.getMessage());
                            processError();
                        }
                    });

            Log.i(LOG_TAG, String.format("onActivityResult: requestCode = %d, resultCode = %d, isPaymentIntentResult = %s", requestCode, resultCode, isPaymentIntentResult));
        }
    }

    /**
     * Controls are locked by removing their click listeners and showing inactive icons, rather
     * than by disabling the views; only the spinner is disabled directly.
     */
    public void lockUserInterface() {
        addPaymentMethodButton.setOnClickListener(null);
        removePaymentMethodButton.setOnClickListener(null);
        rechargeButton.setOnClickListener(null);
        rechargeAmountsSpinner.setEnabled(false);
        addPaymentMethodButton.setImageResource(R.drawable.ic_plus);
        removePaymentMethodButton.setImageResource(R.drawable.ic_minus);
        hintTextView.setText(R.string.getBToken);
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    /**
     * Always hides the progress bar and re-enables the spinner, then activates each further
     * control only when its precondition holds: a session for the card buttons, a real amount and
     * a ready payment for the recharge button.
     */
    private void safelyUnlockUserInterface() {
        hideProgressBarAndResetHint();
        rechargeAmountsSpinner.setEnabled(true);

        // Senza PaymentSession i pulsanti di Stripe restano disattivati
        if (paymentSession == null) {
            return;
        }

        addPaymentMethodButton.setImageResource(R.drawable.ic_plus_active);
        removePaymentMethodButton.setImageResource(R.drawable.ic_minus_active);
        addPaymentMethodButton.setOnClickListener(new PaymentMethodClickListener());
        removePaymentMethodButton.setOnClickListener(new RemovePaymentMethodClickListener());

        // With the placeholder adapter this returns "- - -", which the next check handles before
        // any number parsing.
        String rechargeAmount = rechargeAmountsSpinner.getSelectedItem().toString();

        // Nessun importo disponibile nella tendina: pulsante di ricarica disattivato
        if (rechargeAmount.equals("- - -")) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
            rechargeButton.setOnClickListener(null);
            return;
        }

        // Il metodo di pagamento non è ancora pronto
        if (paymentSessionData == null || !paymentSessionData.isPaymentReadyToCharge()) {
            rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
            rechargeButton.setOnClickListener(null);
            return;
        }

        // Spinner items other than the placeholder must be integer strings; for example "10" gives
        // selectedAmount 10, while any non-numeric item would throw here.
        selectedAmount = Integer.parseInt(rechargeAmount);
        rechargeButton.setTextColor(ContextCompat.getColor(this, R.color.finalButtonTextColor));

        // The recharge button gets a click listener only when the chosen card has an id; otherwise
        // it only changes colour.
        if (paymentSessionData != null && paymentSessionData.getPaymentMethod() != null && paymentSessionData.getPaymentMethod().id != null) {
            rechargeButton.setOnClickListener(new PaymentButtonListener(paymentSessionData.getPaymentMethod().id));
        }
    }

    private void hideProgressBarAndResetHint() {
        hintTextView.setText(null);
        progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * Maps a server or session error code to a dialog: codes 103, 130 and 127 let the user try
     * again, 108 is passed to Util with the DBManager, and every other code, including unknown
     * ones, ends the activity after the dialog.
     */
    private void manageErrorCode(final Integer errorCode) {

        Log.e(LOG_TAG, "Error code = " + errorCode);

        // The switch below unboxes the Integer, so null has to be handled first, here as an
        // exception dialog that finishes the activity.
        if (errorCode == null) {

            Exception e = new NullPointerException("errorCode = null");

            Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> StripeActivity.this.finish());
            return;
        }

        switch (errorCode) {

            case 106:
                showAlertAndFinishActivity(getString(R.string.walletNotFound));
                break;

            case 105:
                showAlertAndFinishActivity(getString(R.string.merchantNotEnabled));
                break;

            case 103:
                showAlertAndStartNewPayment(getString(R.string.recharge_exceeds_limit));
                break;

            case 130:
                showAlertAndStartNewPayment(getString(R.string.recharge_canceled_warning));
                break;

            case 131:
                showAlertAndFinishActivity(getString(R.string.firebase_recharge_used));
                break;

            case 133:
                showAlertAndFinishActivity(getString(R.string.satispay_payment_error));
                break;

            case 128:
                showAlertAndFinishActivity(getString(R.string.satispay_payment_error));
                break;

            case 132:
                showAlertAndFinishActivity(getString(R.string.satispay_115_affaire));
                break;

            case 129:
                showAlertAndFinishActivity(getString(R.string.satispay_recharge_id_not_found));
                break;

            case 126:
                showAlertAndFinishActivity(getString(R.string.braintree_bad_gateway));
                break;

            case 127:
                showAlertAndStartNewPayment(getString(R.string.stripe_payment_declined));
                break;

            case 108:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;

            default:
                Log.e(LOG_TAG, "Error code non previsto: " + errorCode);
                showAlertAndFinishActivity(getString(R.string.unexpected_error));
        }
    }

    /**
     * Used for errors that end the recharge: the dialog's OK finishes the activity.
     */
    private void showAlertAndFinishActivity(final String message) {
        hideProgressBarAndResetHint();
        showAlertDialog(message, getString(android.R.string.ok), (dialog, which) -> StripeActivity.this.finish());
    }

    /**
     * Used for errors after which the user may pay again: OK re-runs the unlock checks instead of
     * finishing.
     */
    private void showAlertAndStartNewPayment(final String message) {
        hideProgressBarAndResetHint();
        showAlertDialog(message, getString(android.R.string.ok), (dialog, which) -> StripeActivity.this.safelyUnlockUserInterface());
    }

    // Inizializza Stripe con la chiave pubblica, avvia la CustomerSession e poi la PaymentSession
    private void executeCustomerSessionAndPaymentSessionFlow(final String stripePublishableKey) throws NoSuchAlgorithmException, KeyManagementException, IOException {

        // The same key initialises both the Stripe instance, used for confirmPayment and
        // onPaymentResult, and the SDK-wide PaymentConfiguration.
        stripe = new Stripe(StripeActivity.this, stripePublishableKey);
        PaymentConfiguration.init(this, stripePublishableKey);

        final int walletId = currentWallet.getId();

        // La CustomerSession ottiene le ephemeral key tramite il provider legato al wallet
        ephemeralKeyProvider = new SelfBlueEphemeralKeyProvider(walletId, accessToken);
        // The CustomerSession has to be initialised before the PaymentSession is created, which is
        // why the session flow is started only on the next line.
        CustomerSession.initCustomerSession(StripeActivity.this, ephemeralKeyProvider);
        executePaymentSessionFlow();
    }

    // Crea e inizializza la PaymentSession
    private void executePaymentSessionFlow() {

        // Each call builds a new session with a new listener, replacing any previous session in
        // the field.
        PaymentSessionConfig config = createPaymentSessionConfig();
        paymentSession = new PaymentSession(StripeActivity.this, config);
        paymentSession.init(new PaymentSessionListener());
    }

    /**
     * Cards only, billing limited to the postal code, with no shipping info or shipping methods.
     */
    private PaymentSessionConfig createPaymentSessionConfig() {

        return new PaymentSessionConfig.Builder()
                .setShippingInfoRequired(false)
                .setShippingMethodsRequired(false)
                .setBillingAddressFields(BillingAddressFields.PostalCode)
                .setPaymentMethodTypes(Collections.singletonList(PaymentMethod.Type.Card))
                .build();
    }

    // Chiede al server il client secret del PaymentIntent per il metodo di pagamento scelto
    private void startPayment(final String paymentMethodId) {

        // The task receives the payment method id as well, and passes it back to
        // getPaymentIntentSuccess for the confirmation step.
        uiHandler.post(() -> {
            HttpAsyncTaskParametersBuilder parameters = new GetStripeClientSecretTaskParameters(accessToken, mobileUid, paymentMethodId, currentWallet.getId(), selectedAmount);
            new GetStripeClientSecretTask(StripeActivity.this, paymentMethodId).execute(parameters);
        });
    }


    /**
     * The payment-result API used here is deprecated in the Stripe SDK, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void processStripeIntentResult(final PaymentIntentResult paymentIntentResult) {

        Log.i(LOG_TAG, "processStripeIntentResult()");

        Log.d(LOG_TAG, String.valueOf(paymentIntentResult.getOutcome()));

        // Stays "unknown" for any outcome not listed in the switch, and is then stored and sent as
        // is.
        String statusStringToSendToServer = "unknown";

        switch (paymentIntentResult.getOutcome()) {

            case PaymentIntentResult.Outcome.SUCCEEDED:
                statusStringToSendToServer = "succeeded";
                break;

            case PaymentIntentResult.Outcome.CANCELED:
                statusStringToSendToServer = "canceled";
                break;

            // A timed-out confirmation is reported with the same "failed" status as a failed one.
            case PaymentIntentResult.Outcome.TIMEDOUT:
            case PaymentIntentResult.Outcome.FAILED:
                statusStringToSendToServer = "failed";
                break;
        }

        // Aggiorna lo stato della transazione sul DB
        if (paymentIntentResult.getIntent().getId() == null) {
            Log.e(LOG_TAG, "Errore: paymentIntentResult.getIntent().getId() == null");
            return;
        }

        try {
            // If the local update fails the method returns before completing the session or
            // finalizing, so the server is not told about this outcome.
            dbManager.updateStripeTransactionByRechargeId(paymentIntentResult.getIntent().getId(), statusStringToSendToServer, currentWallet.getId());

        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
            return;
        }

        // Dobbiamo mettere il busy a false
        paymentSession.onCompleted();

        // Reports the outcome with this activity as callback; the status string is the one
        // computed above.
        StripeUtil.finalizePayment(uiHandler, this, paymentIntentResult.getIntent().getId(), statusStringToSendToServer, accessToken, mobileUid, currentWallet.getId(), selectedAmount);
    }

    /**
     * Runs when the confirmation result itself fails, so there is no intent id: the last pending
     * row is marked failed and its own id, status and amount are used for finalizing.
     */
    private void processError() {

        try {
            dbManager.updateLastStripeTransaction("failed", currentWallet.getId());

        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
            return;
        }

        // Dobbiamo mettere il busy a false
        paymentSession.onCompleted();

        // Read after the update above, so the status passed to finalizePayment comes from the
        // updated row.
        StripePendingTransaction pendingTransaction = dbManager.findLastStripePendingTransaction(currentWallet.getId());

        if (pendingTransaction == null) {
            Log.e(LOG_TAG, "Errore in processError(): pendingTransaction == null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }

        StripeUtil.finalizePayment(uiHandler, this, pendingTransaction.getPaymentId(), pendingTransaction.getPaymentStatus(), accessToken, mobileUid, currentWallet.getId(), pendingTransaction.getRechargeAmount());
    }

    // Scarica i tagli di ricarica disponibili per il merchant
    private void getRechargeSizes() {

        // The merchant id of the current wallet is inserted into the endpoint path.
        final String endPoint = String.format("https://vending.payments.example/braintree/v1/recharges/merchant/%s", currentWallet.getMerchantId());

        uiHandler.post(() -> {
            HttpAsyncTaskParametersBuilder parameters = new RechargeSizesTaskParameters(accessToken, endPoint);
            new RechargeSizesTask(StripeActivity.this).execute(parameters);
        });
    }

    // Recupera dal server le ricariche Stripe rimaste in sospeso per il wallet
    private void getRechargeStatus() {

        // The progress dialog is hidden again in each of the three status-task callbacks.
        showProgressDialog();

        uiHandler.post(() -> {
            HttpAsyncTaskParametersBuilder parameters = new GetStripeRechargeStatusTaskParameters(accessToken, currentWallet.getId());
            new GetStripeRechargeStatusTask(StripeActivity.this).execute(parameters);
        });
    }


    // 1 Metodo callback implementato da RechargeSizesTaskResponder
    @Override
    public void rechargeSizesTaskSucceeded(final RechargeSizesResponseDTO rechargeSizesResponseDTO) {
        Log.i(LOG_TAG, "rechargeSizesTaskSucceeded(), status = " + rechargeSizesResponseDTO.getStatus());

        // PaymentActivitiesUtil replaces the placeholder adapter with the downloaded sizes and
        // attaches the selection listener that drives safelyUnlockUserInterface.
        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeAmountsSpinner, rechargeSizesResponseDTO, new SelectedRechargeAmountListener());

        uiHandler.post(() -> {
            // Ottiene la chiave pubblica in modo da instanziare l'oggetto Stripe
            HttpAsyncTaskParametersBuilder parameters = new PublishableKeyTaskParameters(accessToken, currentWallet.getId());
            new PublishableKeyTask(StripeActivity.this).execute(parameters);
        });
    }

    @Override
    public void rechargeSizesTaskStatusCode(final int httpStatusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);
        // Non-success HTTP codes from every task are handled by the same shared helper with the
        // DBManager.
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void rechargeSizesTaskException(final Exception e) {
        Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con eccezione: " + e.getMessage());

        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> StripeActivity.this.finish());
    }


    // 2 Metodi relativi alla secondo chiamata fatta dalla StripeActivity verso il server, quando ottengo la chiave pubblica, quindi metodi callback di PublishableKeyTaskCallback
    @Override
    public void publishableKeyTaskSuccess(final PublishableKeyResponseDTO response) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        Log.i(LOG_TAG, "PublishableKeyTask termina con successo (200)");

        if (response.getStatus() == null) {
            publishableKeyTaskFailedWithException(new NullPointerException("response.getStatus() = null"));
            return;
        }

        if (!response.getStatus().equals("OK")) {
            manageErrorCode(response.getError());
            return;
        }

        if (response.getPk() == null) {
            publishableKeyTaskFailedWithException(new NullPointerException("response.getPk() = null"));
            return;
        }

        executeCustomerSessionAndPaymentSessionFlow(response.getPk());
    }

    @Override
    public void publishableKeyTaskFailedWithHttpStatusCode(final int httpStatusCode) {

        Log.i(LOG_TAG, "PublishableKeyTask eseguito con http status code " + httpStatusCode);
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void publishableKeyTaskFailedWithException(final Exception e) {
        Log.e(LOG_TAG, "PublishableKeyTask fallisce con eccezione: " + e.getMessage());
        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> StripeActivity.this.finish());
    }


    // 3 Metodi relativi alla terza chiamata fatta dalla StripeActivity verso il server, quando ottengo il client secret, quindi metodi callback di GetStripeClientSecretTaskCallback
    @Override
    public void getPaymentIntentSuccess(final GetStripeClientSecretResponseDTO response, final String paymentMethodId) {

        Log.i(LOG_TAG, "getPaymentIntentSuccess()");

        if (!response.getStatus().equals("OK")) {
            manageErrorCode(response.getError());
            return;
        }

        if (response.getClientSecret() == null) {
            Log.e(LOG_TAG, "Errore: response.getClientSecret() = null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }

        if (response.getPaymentId() == null) {
            Log.e(LOG_TAG, "Errore: response.getPaymentId() = null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }

        // requiresAction is a boxed Boolean, so it is checked for null before being unboxed twice
        // below.
        if (response.requiresAction() == null) {
            Log.e(LOG_TAG, "Errore: response.requiresAction() = null");
            showAlertAndFinishActivity(getString(R.string.unexpected_error));
            return;
        }

        // Salva la transazione pending sul DB prima di eseguire il pagamento
        final String pendingState = response.requiresAction() ? "requires_action" : "succeeded";
        // Id 0 and the current time in milliseconds; the amount is the whole-unit selectedAmount.
        final StripePendingTransaction stripePendingTransaction = new StripePendingTransaction(0, currentWallet.getUserId().intValue(), currentWallet.getId(), response.getPaymentId(), pendingState, selectedAmount, new Date().getTime());

        try {
            // A failed insert is only logged, and the payment still proceeds.
            dbManager.insertStripePendingTransaction(stripePendingTransaction);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
        }

        if (response.requiresAction()) {
            // Starts the SDK confirmation flow; its outcome comes back through onActivityResult to
            // processStripeIntentResult.
            stripe.confirmPayment(StripeActivity.this, ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, response.getClientSecret()));

        } else {
            // Dobbiamo mettere il busy a false
            paymentSession.onCompleted();

            // No extra action needed, so the payment is finalized straight away with the
            // "succeeded" state.
            StripeUtil.finalizePayment(uiHandler, this, response.getPaymentId(), pendingState, accessToken, mobileUid, currentWallet.getId(), selectedAmount);
        }
    }

    @Override
    public void getPaymentIntentStatusCode(final int httpStatusCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void getPaymentIntentException(final Exception e) {
        Log.e(LOG_TAG, "Errore: GetStripeClientSecretTask fallito con eccezione: " + e.getMessage());

        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> StripeActivity.this.finish());
    }

    // Callback di StripeUtilCallback: riscarica i tagli di ricarica
    @Override
    public void syncComplete() {
        // Reloading the sizes also refetches the publishable key and rebuilds the sessions, as
        // rechargeSizesTaskSucceeded chains them.
        getRechargeSizes();
    }

    // 4 Metodo callback a cui ritorna l'esito della chiamata al micro-servizio di StripeController deputato a ritornare i recharge status di Stripe
    @Override
    public void stripeRechargeStatusTaskExecutedSuccessfully(final StripeRechargeStatusDTO stripeRechargeStatusDTO) {
        Log.i(LOG_TAG, "GetStripeRechargeStatusTaskExecutedSuccessfully()");

        hideProgressDialog();

        // An empty or missing list only logs and returns; the progress dialog has already been
        // hidden above.
        if (stripeRechargeStatusDTO.getStripeTransactions() == null || stripeRechargeStatusDTO.getStripeTransactions().isEmpty()) {
            Log.e(LOG_TAG, "Errore: in GetStripeRechargeStatusTask response.getStripeTransactions() \u00e8 null o vuoto");
            return;
        }

        for (StripeKoTransaction stripeTransaction : stripeRechargeStatusDTO.getStripeTransactions()) {

            // The status is taken from the response as a whole, so every transaction in the list
            // is stored and finalized with the same status.
            final String stripePaymentStatus = stripeRechargeStatusDTO.getStatus();
            // Time 0 is stored instead of a real timestamp; the amount comes from the server
            // entry.
            final StripePendingTransaction stripePendingTransaction = new StripePendingTransaction(0, currentWallet.getUserId().intValue(), currentWallet.getId(), stripeTransaction.getPaymentId(), stripePaymentStatus, stripeTransaction.getAmount(), 0);

            try {
                dbManager.insertStripePendingTransaction(stripePendingTransaction);

            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore: " + e.getMessage());
            }

            StripeUtil.finalizePayment(uiHandler, this, stripeTransaction.getPaymentId(), stripePaymentStatus, accessToken, mobileUid, currentWallet.getId(), stripeTransaction.getAmount());

        }
    }

    @Override
    public void stripeRechargeStatusTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con httpStatusCode: " + httpStatusCode);
        hideProgressDialog();
    }

    @Override
    public void stripeRechargeStatusTaskFailedWithException(Exception e) {

        Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con eccezione: " + e.getMessage());

        hideProgressDialog();
    }


    // 5 Metodi relativi alla quarta chiamata fatta dalla StripeActivity verso il server, quando dobbiamo informare il nostro backend sullo stato della transazione fatta, quindi metodi callback di StripeUpdateWalletTask
    @Override
    public void stripeUpdateWalletExecutedSuccessfully(final String json, final StripePendingTransaction stripePendingTransaction) {

        Log.i(LOG_TAG, "stripeUpdateWalletExecutedSuccessfully()");

        StripeUpdateWalletResponseDTO response;

        try {
            response = new Gson().fromJson(json, StripeUpdateWalletResponseDTO.class);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            stripeUpdateWalletFailedWithException(e);
            return;
        }

        // On OK the pending row is removed; a failed delete returns before the wallet refresh,
        // leaving the wallet data unchanged.
        if (response.getStatus().equals("OK")) {
            try {
                dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), currentWallet.getId());

            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore: " + e.getMessage());
                return;
            }

        } else {

            final int errorCode = response.getError();

            // Con i codici 108 e 103 la transazione pending resta sul DB
            if (errorCode != 108 && errorCode != 103) {
                try {
                    dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), currentWallet.getId());

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: " + e.getMessage());
                }
            }
        }

        // Error mapping is done after the cleanup above so the pending row has already been
        // handled when the dialog is shown.
        if (!response.getStatus().equals("OK")) {
            manageErrorCode(response.getError());
            return;
        }


        // Stores the account number, both device packets, the balance and the maximum charge
        // returned by the server.
        dbManager.refreshWallet(response.getWalletInfo().getAccountNumber(), response.getDevicePacketV1(), response.getDevicePacketV2(), response.getWalletInfo().getBalance(), response.getMaxCharge());

        final Date now = new Date();
        // Turns the whole-unit amount stored in the pending transaction into the smallest unit using the
        // wallet's decimal places. For example, 5 with 2 decimal places gives 5 × 10² = 500, and 5
        // with 0 decimal places stays 5. The cast truncates any fraction.
        final long cents = (long)(stripePendingTransaction.getRechargeAmount() * Math.pow(10, currentWallet.getDecimalPlaces()));

        // The local record takes the account number and new balance from the response, the
        // merchant and location codes from the wallet, and the cents computed above as amount,
        // with the Braintree recharge type value.
        final Transazione stripeTransaction = new Transazione(-1, response.getWalletInfo().getAccountNumber(),
                SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(), 0, now.getTime(), currentWallet.getMerchantId(),
                0, cents, 0, currentWallet.getLocationCode(), 0, response.getWalletInfo().getBalance(),
                "", response.getDevicePacketV2(), 0);

        // If this insert fails the method returns without the confirmation dialog, though the
        // wallet has already been refreshed.
        try {
            dbManager.insertTempTransaction(stripeTransaction);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: " + e.getMessage());
            return;
        }

        // Only reached on full success; the dialog's OK finishes the activity.
        showAlertAndFinishActivity(getString(R.string.walletRechargeDone));
    }

    @Override
    public void stripeUpdateWalletFailedWithHttpStatusCode(int httpStatusCode) {
        // HTTP failures of the wallet update go through the same shared status-code helper as the
        // other tasks.
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + httpStatusCode);
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, httpStatusCode);
    }

    @Override
    public void stripeUpdateWalletFailedWithException(final Exception e) {
        // Also reached when the reply JSON cannot be mapped; the dialog finishes the activity.
        Log.e(LOG_TAG, "Errore: StripeUpdateWalletTask fallito con eccezione: " + e.getMessage());
        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> StripeActivity.this.finish());
    }
}
