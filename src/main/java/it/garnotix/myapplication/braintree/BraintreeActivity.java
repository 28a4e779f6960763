/*
 * Runs a wallet top-up through Braintree Drop-in. onCreate loads the wallet named by the
 * "accountId" extra and posts a RechargeSizesTask, whose responder callbacks fill the amount
 * spinner. Choosing an amount enables the button, and a click locks the UI and starts
 * BraintreeGetTokenTask. Later steps arrive as broadcasts handled by the inner receiver: a token
 * launches Drop-in, onActivityResult stores the nonce and method type and starts
 * BraintreeGetPaymentMethodsTask, and that reply, once checked, starts MakePaymentTask. The fields
 * selectedAmount, nonce, selectedPaymentMethod, accessToken and currentWallet carry state between
 * steps, so each step relies on the earlier ones having set them.
 */
package it.garnotix.myapplication.braintree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInPaymentMethod;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.PaymentMethodNonce;
import com.braintreepayments.api.ThreeDSecureRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.BraintreeGetPaymentMethodsResponseDTO;
import it.garnotix.myapplication.dto.BraintreeGetTokenResponseDTO;
import it.garnotix.myapplication.dto.BraintreeMakePaymentResponseDTO;
import it.garnotix.myapplication.dto.Payment;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.PaymentActivitiesUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Implements RechargeSizesTaskResponder so RechargeSizesTask can report success, an HTTP status
 * code or an exception back to this screen, and each of the three callbacks unlocks the UI first.
 */
public class BraintreeActivity extends ActivityWithDialogs implements RechargeSizesTaskResponder {
    private static final String LOG_TAG = "BraintreeActivity";
    /**
     * One instance is created with the activity, registered in onCreate and unregistered in
     * onDestroy; the same object must be passed to both calls.
     */
    private final BroadcastReceiver braintreeBroadcastReceiver = new BraintreeActivityBroadcastReceiver();
    private Wallet currentWallet;
    /**
     * Kept apart from currentWallet so CloseActivityListener can hand the id back to the summary
     * screen.
     */
    private int walletId;
    private DBManager dbManager;
    private ProgressBar progressBar;
    private AppCompatTextView hintTextView;
    private String accessToken;
    /**
     * Whole-unit amount parsed from the spinner text; 0 means no amount has been chosen yet, a
     * value caseBraintreeGetPaymentMethods refuses.
     */
    private long selectedAmount = 0L;
    /**
     * Payment nonce string set in onActivityResult and later sent with MakePaymentTask.
     */
    private String nonce;
    private AppCompatSpinner rechargeAmountsSpinner;
    private AppCompatButton rechargeButton;
    /**
     * Passed to launchDropInForResult and matched in onActivityResult; results with other request
     * codes are ignored there.
     */
    private static final int DROP_IN_REQUEST_CODE = 1;
    /**
     * Identifier of the DropInPaymentMethod constant the user picked, compared against each
     * Payment's type string.
     */
    private String selectedPaymentMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_braintree);

        progressBar = findViewById(R.id.activity_braintree_pBar);
        hintTextView = findViewById(R.id.activity_braintree_txtLegend);

        rechargeAmountsSpinner = findViewById(R.id.activity_braintree_spinner);
        rechargeButton = findViewById(R.id.activity_braintree_recharge_button);

        // Gives the spinner a selection before real amounts load; safelyActivateRechargeButton
        // treats this exact text as "no amount".
        String[] dummyArray = new String[]{"- - -"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dummyArray);
        rechargeAmountsSpinner.setAdapter(adapter);

        AppCompatTextView merchant = findViewById(R.id.activity_braintree_merchant);
        AppCompatTextView currency = findViewById(R.id.activity_braintree_txt_currency);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    Intent itHomeIntent = new Intent(BraintreeActivity.this, MainActivity.class);
                    startActivity(itHomeIntent);
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sideBarIntent = new Intent(BraintreeActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sideBarIntent);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    Intent itIntent = new Intent(this, NotificationListActivity.class);
                    startActivity(itIntent);
                    break;
                case R.id.bottom_navigation_view_wallets:
                    // Wallets is this screen's own section, so tapping it just closes the
                    // activity.
                    finish();
                    break;
            }
            // Returning false tells the navigation view not to show the tapped item as selected,
            // so the wallets item stays highlighted.
            return false;
        });

        // Shared database manager, closed again in onDestroy.
        dbManager = DBManager.getInstance(this);
        Intent fromSummaryIntent = getIntent();
        // Defaults to 0 when the extra is absent; the lookup below handles a wallet that cannot be
        // found.
        walletId = fromSummaryIntent.getIntExtra("accountId", 0);

        currentWallet = dbManager.findWalletById(walletId);
        // With no wallet none of the later steps can run, so the activity ends before the receiver
        // is registered or any task starts.
        if (currentWallet == null) {
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            finish();
            return;
        }

        // Sent with every task this screen starts.
        accessToken = Util.getStoredAccessToken(getSharedPreferences("myPreferences", Context.MODE_PRIVATE));

        merchant.setText(currentWallet.getName());

        // Wallets in this currency show a fixed symbol instead of their currency code.
        String currencyEntryForCustomTokenAndNonZeroDecimals = "LAV";
        if (currentWallet.getCurrency().equals(currencyEntryForCustomTokenAndNonZeroDecimals))
            currency.setText("☕");
        else
            currency.setText(currentWallet.getCurrencyCode());

        // Registered before any task is started here, so the receiver is listening before a reply
        // can come in.
        registerBraintreeActivityBroadcastReceiver();


        // Recharge amounts are requested per merchant, using the wallet's merchant id.
        String rechargeSizesUrl = String.format("https://api.service.example/braintree/v1/recharges/merchant/%s", currentWallet.getMerchantId());
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper runs the task only after onCreate has returned; its result
        // comes back through the RechargeSizesTaskResponder methods, not through the receiver.
        mainHandler.post(() -> new RechargeSizesTask(this).execute(new RechargeSizesTaskParameters(accessToken, rechargeSizesUrl)));

    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before the database is closed, so no late broadcast reaches the
        // handlers after closeDB.
        unregisterBraintreeActivityBroadcastReceiver();
        dbManager.closeDB(this);

        super.onDestroy();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DROP_IN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // read the nonce and the chosen payment method, then check the customer's payment methods
                DropInResult result = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT");
                PaymentMethodNonce paymentMethodNonce;
                DropInPaymentMethod dropInPaymentMethod;
                try {
                    // requireNonNull turns a missing nonce or method type into the
                    // NullPointerException caught below, and a null result fails the same way when
                    // its getters run, so any gap aborts the payment.
                    paymentMethodNonce = Objects.requireNonNull(result.getPaymentMethodNonce());
                    nonce = paymentMethodNonce.getString();

                    dropInPaymentMethod = Objects.requireNonNull(result.getPaymentMethodType());
                    // name() yields the enum constant's identifier, which is the form
                    // caseBraintreeGetPaymentMethods compares with the server's list.
                    selectedPaymentMethod = dropInPaymentMethod.name();

                } catch (NullPointerException npe) {
                    ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                    Log.e(LOG_TAG, "Errore: " + npe.getMessage());
                    finish();
                    return;
                }


                // The flow continues when the receiver's caseBraintreeGetPaymentMethods handles
                // the "braintreeGetPaymentMethods" broadcast.
                BraintreeGetPaymentMethodsTaskParameters braintreePaymentMethodsBraintreeGetPaymentMethodsTaskParameters = new BraintreeGetPaymentMethodsTaskParameters(accessToken, currentWallet.getId());
                (new BraintreeGetPaymentMethodsTask(this)).execute(braintreePaymentMethodsBraintreeGetPaymentMethodsTaskParameters);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // the user canceled
                safelyUnlockUserInterface();
            } else {
                // Any other result code is treated as a Drop-in error carried in this extra; the
                // UI is unlocked so the user can choose an amount and try again.
                Exception exception = (Exception) data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");
                Log.e(LOG_TAG, "Errore in onActivityResult(): resultCode = " + resultCode + ", exception.getMessage() = " + exception.getMessage());
                ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                safelyUnlockUserInterface();
            }
        }
    }

    /**
     * Shows progress with a status message and blocks both the amount choice and the button, so a
     * second transaction cannot be started while one is running.
     */
    private void lockUserInterface(String inputLegend) {
        progressBar.setVisibility(View.VISIBLE);
        hintTextView.setText(inputLegend);
        rechargeAmountsSpinner.setEnabled(false);
        deactivateRechargeButton();
    }

    /**
     * Reverses lockUserInterface, but the button comes back only if the spinner currently holds a
     * real amount.
     */
    private void safelyUnlockUserInterface() {
        safelyActivateRechargeButton();
        rechargeAmountsSpinner.setEnabled(true);
        hintTextView.setText(R.string.paypal_instructions);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void safelyActivateRechargeButton() {
        // Example: an entry "20" sets selectedAmount to 20 and attaches the click listener, while
        // the placeholder leaves selectedAmount as it was and the button inert; Long.parseLong
        // needs the entry text to be a plain integer.
        String chosenAmount = rechargeAmountsSpinner.getSelectedItem().toString();
        if (chosenAmount.equals("- - -")) {
            deactivateRechargeButton();
        } else {
            selectedAmount = Long.parseLong(chosenAmount);
            rechargeButton.setTextColor(getResources().getColor(R.color.finalButtonTextColor));
            rechargeButton.setOnClickListener(new StartTransactionListener());
        }
    }

    /**
     * Disabling works by greying the text and removing the click listener; the view itself stays
     * enabled, so taps simply do nothing.
     */
    private void deactivateRechargeButton() {
        rechargeButton.setTextColor(getResources().getColor(R.color.textColorDisabledButton));
        rechargeButton.setOnClickListener(null);
    }

    private void unregisterBraintreeActivityBroadcastReceiver() {

        Log.d(LOG_TAG, "unregisterBraintreeActivityBroadcastReceiver");

        // Unregistering a receiver that is not registered throws IllegalArgumentException; this is
        // only logged, so onDestroy can call the method whatever happened in onCreate.
        try {
            unregisterReceiver(braintreeBroadcastReceiver);
        } catch (Exception e) {
            Log.d(LOG_TAG, "unregisterBraintreeActivityBroadcastReceiver():\n" + e.getMessage());
        }
    }

    /**
     * Starts a payment; the token reply is handled by caseBraintreeGetToken.
     */
    private void startTransaction() {
        Log.d(LOG_TAG, "walletId: " + currentWallet.getId());
        lockUserInterface(getString(R.string.callBt));
        BraintreeGetTokenTaskParameters braintreePaymentGetTokenTaskParameters = new BraintreeGetTokenTaskParameters(accessToken, currentWallet.getId());
        (new BraintreeGetTokenTask(this)).execute(braintreePaymentGetTokenTaskParameters);
    }

    private void registerBraintreeActivityBroadcastReceiver() {
        Log.d(LOG_TAG, "registerBraintreeActivityBroadcastReceiver");

        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; a
            // registration failure is only logged.
            ContextCompat.registerReceiver(this, braintreeBroadcastReceiver, getBraintreeActivityIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.d(LOG_TAG, "registerBraintreeActivityBroadcastReceiver():\n" + e.getMessage());
        }
    }

    /**
     * Each action listed here reaches onReceive; BRAINTREE_TASK_STATUS_UNEXPECTED has no case of
     * its own and falls to the default branch.
     */
    private IntentFilter getBraintreeActivityIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("braintreeGetToken");
        filter.addAction("braintreeGetPaymentMethods");
        filter.addAction("BraintreeOK");
        filter.addAction("BRAINTREE_TASK_STATUS_400_401");
        filter.addAction("BRAINTREE_TASK_STATUS_409");
        filter.addAction("BRAINTREE_TASK_STATUS_500");
        filter.addAction("BRAINTREE_TASK_STATUS_UNEXPECTED");
        return filter;
    }

    @Override
    public void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO rechargeSizesResponse) {
        // Unlocking before the spinner is filled keeps the button disabled, because the spinner
        // still holds the placeholder; SelectedRechargeAmountListener enables it on the first
        // selection.
        safelyUnlockUserInterface();
        PaymentActivitiesUtil.rechargeSizesTasksSucceeded(this, LOG_TAG, rechargeAmountsSpinner, rechargeSizesResponse, new SelectedRechargeAmountListener());
    }

    @Override
    public void rechargeSizesTaskStatusCode(int errorCode) {
        Log.i(LOG_TAG, "RechargeSizesTask eseguito con http status code " + errorCode);
        safelyUnlockUserInterface();
        // Handling of the HTTP status is passed to PaymentActivitiesUtil, together with the
        // database manager.
        PaymentActivitiesUtil.preliminaryTaskStatusCode(this, dbManager, errorCode);
    }

    @Override
    public void rechargeSizesTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: rechargeSizesTask fallito con eccezione: " + e.getMessage());
        safelyUnlockUserInterface();
        // Dismissing the exception dialog closes the activity.
        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> finish());
    }

    private class StartTransactionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startTransaction();
        }
    }

    /**
     * Every selection re-runs safelyUnlockUserInterface, which re-parses the spinner and updates
     * selectedAmount, so the field follows the current choice.
     */
    private class SelectedRechargeAmountListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            safelyUnlockUserInterface();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    private class CloseActivityListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reopens the summary for the same wallet by passing walletId under the "accountId"
            // key that onCreate reads.
            Intent summaryActivity = new Intent(BraintreeActivity.this, SummaryActivity.class);
            summaryActivity.putExtra("accountId", walletId);
            startActivity(summaryActivity);
            finish();
        }
    }

    private class BraintreeActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents with no action are ignored.
            if (action == null) {
                return;
            }
            Intent broadcastIntent;
            switch (action) {
                case "braintreeGetToken":
                    caseBraintreeGetToken(intent);
                    break;
                case "braintreeGetPaymentMethods":
                    caseBraintreeGetPaymentMethods(intent);
                    break;
                case "BraintreeOK":
                    caseBraintreeOk(context, intent);
                    break;
                case "BRAINTREE_TASK_STATUS_400_401":
                    // HTTP 400 or 401 is forwarded under a new action with all extras copied, then
                    // this screen closes.
                    broadcastIntent = new Intent("HTTP_ERROR_400_OR_401");
                    broadcastIntent.putExtras(intent);
                    context.sendBroadcast(broadcastIntent);
                    finish();
                    break;
                case "BRAINTREE_TASK_STATUS_409":
                    broadcastIntent = new Intent("409Flux");
                    broadcastIntent.putExtras(intent);
                    context.sendBroadcast(broadcastIntent);
                    finish();
                    break;
                case "BRAINTREE_TASK_STATUS_500":
                    // A server error only shows a toast before closing; nothing is forwarded.
                    ToastManager.showCustomToast(R.string.internalServerError, BraintreeActivity.this);
                    finish();
                    break;
                // Covers BRAINTREE_TASK_STATUS_UNEXPECTED and any other action, forwarding the
                // extras under a generic action before closing.
                default:
                    broadcastIntent = new Intent("http_status_code_unexpected");
                    broadcastIntent.putExtras(intent);
                    context.sendBroadcast(broadcastIntent);
                    finish();
                    break;
            }
        }

        /**
         * Dismissing the dialog opens the wallet's summary screen and finishes this activity.
         */
        private void showAlertAndFinishActivity(String message) {
            showAlertDialog(message, getString(android.R.string.ok), new CloseActivityListener());
        }

        private void caseBraintreeGetToken(Intent intent) {
            Log.i(LOG_TAG, "caseBraintreeGetToken()");

            BraintreeGetTokenResponseDTO readValue;

            // Raw JSON body carried by the broadcast.
            String jObject = intent.getStringExtra("response_body");

            try {
                Gson gson = new Gson();
                readValue = gson.fromJson(jObject, BraintreeGetTokenResponseDTO.class);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Errore di deserializzazione: " + e.getMessage());
                showAlertAndFinishActivity(getString(R.string.unexpected_error));
                return;
            }

            // Only an "OK" status goes on to Drop-in; otherwise the error number chooses the alert
            // text, with 105 and 106 getting their own messages and any other number a generic
            // one.
            if (readValue.getStatus().equals("OK")) {
                dropIn(readValue.getToken());
            } else {
                switch (readValue.getError()) {
                    case 105:
                        showAlertAndFinishActivity(getString(R.string.merchantNotEnabled));
                        break;
                    case 106:
                        showAlertAndFinishActivity(getString(R.string.walletNotFound));
                        break;
                    default:
                        showAlertAndFinishActivity(getString(R.string.unexpected_error));
                        break;
                }
            }
        }

        private void dropIn(String token) {
            Log.i(LOG_TAG, "dropIn: " + token);

            // Start Drop-in
            // Update the amount with the corresponding spinner value
            ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
            // Asks for 3-D Secure version 2 on the whole-unit amount, e.g. selectedAmount 20 sends
            // "20"; conversion to the smallest unit happens only later, for MakePaymentTask.
            threeDSecureRequest.setVersionRequested("2");
            threeDSecureRequest.setAmount(String.valueOf(selectedAmount));

            DropInRequest dropInRequest = new DropInRequest();
            dropInRequest.setThreeDSecureRequest(threeDSecureRequest);
            // With the vault manager enabled, Drop-in lets the user manage saved payment methods.
            dropInRequest.setVaultManagerEnabled(true);

            DropInClient dropInClient = new DropInClient(BraintreeActivity.this, token, dropInRequest);
            // The outcome returns to onActivityResult under DROP_IN_REQUEST_CODE.
            dropInClient.launchDropInForResult(BraintreeActivity.this, DROP_IN_REQUEST_CODE);
        }

        private void caseBraintreeGetPaymentMethods(Intent intent) {
            // Keeps the UI locked with a checking message while the payment is verified and sent;
            // each failed check below shows a toast and closes the activity.
            lockUserInterface(getString(R.string.checkPayments));
            BraintreeGetPaymentMethodsResponseDTO btCustomerInfoResponse;

            String jObject = intent.getStringExtra("response_body");
            SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

            try {
                Gson gson = new Gson();
                btCustomerInfoResponse = gson.fromJson(jObject, BraintreeGetPaymentMethodsResponseDTO.class);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Errore: JsonSyntaxException in caseBraintreeGetPaymentMethods: " + e.getMessage());
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                finish();
                return;
            }

            // Any non-zero error code stops the flow, even if a payment list is present.
            if (btCustomerInfoResponse.getError() != 0) {
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods readValue.getError() = " + btCustomerInfoResponse.getError() + " e readValue.getStatus() = " + btCustomerInfoResponse.getStatus());
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                finish();
                return;
            }

            List<Payment> payments = btCustomerInfoResponse.getPayments();
            if (payments == null || payments.isEmpty()) {
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods readValue.getPayments() è null o vuoto");
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                finish();
                return;
            }

            boolean selectedPaymentMethodsFoundInList = false;
            // The method chosen in Drop-in must appear in the customer's list from the server; the
            // check is an exact, case-sensitive match on the enum name.
            for (Payment payment : payments) {
                if (payment.getPaymentMethodType().equals(selectedPaymentMethod)) {
                    selectedPaymentMethodsFoundInList = true;
                    break;
                }
            }

            if (!selectedPaymentMethodsFoundInList) {
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods metodo di pagamento non trovato");
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                finish();
                return;
            }

            // Stops a payment of zero when no spinner amount was ever parsed.
            if (selectedAmount == 0L) {
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                Log.e(LOG_TAG, "Errore: in caseBraintreeGetPaymentMethods selectedAmount = 0L");
                finish();
                return;
            }
            // Converts whole units to the smallest unit: 20 with 2 decimal places gives 20 × 100 =
            // 2000, and with 0 places it stays 20; the cast truncates the double result.
            long selectedAmountInMinimumCurrencyUnit = (long) (selectedAmount * java.lang.Math.pow(10d, currentWallet.getDecimalPlaces()));
            // The same minimum-unit value goes to both the parameters and the task constructor.
            MakePaymentTaskParameters makePaymentTaskParameters = new MakePaymentTaskParameters(accessToken, nonce, selectedPaymentMethod, sharedPreferences, currentWallet.getId(), selectedAmountInMinimumCurrencyUnit);
            (new MakePaymentTask(BraintreeActivity.this, selectedAmountInMinimumCurrencyUnit)).execute(makePaymentTaskParameters);
        }

        private void caseBraintreeOk(Context context, Intent intent) {
            // The UI is unlocked first, whatever the outcome below.
            safelyUnlockUserInterface();

            BraintreeMakePaymentResponseDTO readValue;

            String jObject = intent.getStringExtra("response_body");
            // This local shadows the field and is read from the broadcast, defaulting to 0; it is
            // the amount written into the transaction record.
            long selectedAmount = intent.getLongExtra("SELECTED_BRAINTREE_AMOUNT", 0);

            try {
                Gson gson = new Gson();
                readValue = gson.fromJson(jObject, BraintreeMakePaymentResponseDTO.class);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Errore: JsonSyntaxException in caseBraintreeOk: " + e.getMessage());
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, BraintreeActivity.this);
                finish();
                return;
            }


            if (readValue.getStatus().equals("OK")) {
                // Stores the server's new balance, device packets and maximum charge for the
                // account before the transaction is recorded.
                dbManager.refreshWallet(readValue.getWalletInfo().getAccountNumber(), readValue.getDevicePacketV1(), readValue.getDevicePacketV2(), readValue.getWalletInfo().getBalance(), readValue.getMaxCharge());

                Date now = new Date();
                // Records the recharge with the response's account number and balance, the current
                // time in milliseconds and the wallet's merchant and location codes.
                Transazione t = new Transazione(-1,
                        readValue.getWalletInfo().getAccountNumber(),
                        SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                        0,
                        now.getTime(),
                        currentWallet.getMerchantId(),
                        0,
                        selectedAmount,
                        0L,
                        currentWallet.getLocationCode(),
                        0,
                        readValue.getWalletInfo().getBalance(),
                        "",
                        readValue.getDevicePacketV2(),
                        0L);
                dbManager.insertTempTransaction(t);
                // Dismissing this alert moves on to the summary screen.
                showAlertAndFinishActivity(getString(R.string.walletRechargeDone));
            } else {
                Log.e(LOG_TAG, "Errore: in caseBraintreeOk() si ha readValue.getError() = " + readValue.getError() + " e readValue.getErrorMessage() = " + readValue.getErrorMessage());
                switch (readValue.getError()) {
                    case 101:
                        showAlertAndFinishActivity(getString(R.string.paymentMethodNotAllowed));
                        break;
                    case 102:
                        showAlertAndFinishActivity(getString(R.string.transactionError));
                        break;
                    case 103:
                        showAlertAndFinishActivity(getString(R.string.overflowRecharge));
                        break;
                    case 105:
                        showAlertAndFinishActivity(getString(R.string.merchantNotEnabled));
                        break;
                    case 106:
                        showAlertAndFinishActivity(getString(R.string.walletNotFound));
                        break;
                    case 107:
                        showAlertAndFinishActivity(getString(R.string.braintree_bad_gateway));
                        break;
                    case 108:
                        // Code 108 is re-sent as the 409 action; this same receiver handles that
                        // by forwarding "409Flux" and finishing, so this branch does not close the
                        // screen itself.
                        Intent broadcastIntent2 = new Intent("BRAINTREE_TASK_STATUS_409");
                        broadcastIntent2.putExtras(intent);
                        context.sendBroadcast(broadcastIntent2);
                        break;
                    default:
                        showAlertAndFinishActivity(getString(R.string.unexpected_error));
                        break;
                }
            }
        }
    }
}
