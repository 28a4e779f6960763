/*
 * Shows one wallet's balance and maximum charge, loaded from the local database by the id in the
 * launching intent, and wires buttons that open related screens or start network tasks. The card
 * and loyalty buttons start asynchronous tasks, and their outcomes come back through the callback
 * methods here, which pick the next screen or show an error. Two broadcast receivers are
 * registered in onCreate and unregistered in onDestroy. One closes this screen on payment
 * outcomes; the other handles QR code recharge results by updating the stored wallet, recording a
 * temporary transaction and refreshing the balance text. Most launches copy the launching intent's
 * extras, so this screen relies on being started with extras.
 */
package it.garnotix.myapplication.summary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.braintree.BraintreeActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.dto.PaymentMethodsResponseDTO;
import it.garnotix.myapplication.dto.QrCodeResponseDTO;
import it.garnotix.myapplication.fragment.PaymentMethodFragment;
import it.garnotix.myapplication.loyalty_card.LoyaltyCardActivity;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.p2p_send.SendP2PActivity;
import it.garnotix.myapplication.paypal.PayPalActivity;
import it.garnotix.myapplication.promotions.PromotionsActivity;
import it.garnotix.myapplication.qrcode.QrCodeActivity;
import it.garnotix.myapplication.satispay.SatispayActivity;
import it.garnotix.myapplication.stripe.StripeActivity;
import it.garnotix.myapplication.transactions.TransactionListActivity;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.myapplication.zeta.ZetaActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * SummaryActivity is the Activity displaying the wallet information of the user
 * and the actions that can be performed.
 */
public class SummaryActivity extends ActivityWithDialogs implements PaymentMethodFragment.PaymentMethodInteractionListener, LoyaltyPointsResponder {

    private static final String LOG_TAG = "SummaryActivity";

    /**
     * Read from the "accountId" extra, defaulting to 0 when absent; passed to the payment methods
     * task, the chooser fragment and the button handlers.
     */
    private int walletId;
    private DBManager dbManager;
    /**
     * Non-null once onCreate completes, because onCreate finishes early otherwise; reloaded from
     * the database in onRestart.
     */
    private Wallet currentWallet;
    /**
     * Read once in onCreate and used by the payment methods task; getLoyaltyPointsDetails reads
     * its own copy from preferences instead.
     */
    private String accessToken;

    /**
     * Both receivers are created and registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver summaryActivityBrReceiver;
    private BroadcastReceiver qrCodeTaskBrReceiver;

    /**
     * extractPaymentMethodsEnabledAndSupported keeps only exact, case-sensitive matches of these
     * names. Each name also needs its own case in handlePaymentMethodsEnabledAndSupported to
     * launch anything when it is the only method.
     */
    private static final ArrayList<String> SUPPORTED_PAYMENT_METHODS
            = new ArrayList<>(Arrays.asList("BRAINTREE", "PAYPAL", "SATISPAY", "STRIPE", "ZETA"));

    /**
     * Set just before a permission request and cleared in onRequestPermissionsResult, so repeated
     * taps cannot start a second request while one is open.
     */
    private boolean thereIsAPendingRuntimePermissionRequest = false;

    /**
     * Full scale of the summary bar: the primary progress is always set to this value, and the
     * secondary progress is scaled into the same range.
     */
    private static final int MAX_VALUE_FIRST_PROGRESS = 75;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        //connessione al database locale
        dbManager = DBManager.getInstance(this);

        Intent intent = getIntent();
        // A missing extra yields 0, which is then looked up like any other id.
        walletId = intent.getIntExtra("accountId", 0);
        currentWallet = dbManager.findWalletById((long) walletId);
        // Returning right after finish keeps the rest of the setup from running against a null
        // wallet.
        if (null == currentWallet) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        // Same preferences file that getLoyaltyPointsDetails reads the token from.
        SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(prefs);

        // Most recent transaction for this wallet's location and merchant; used only to choose
        // which balance is displayed.
        Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(currentWallet.getLocationCode(),
                currentWallet.getMerchantId());

        ProgressBar wsi = findViewById(R.id.wallet_summary_indicator);
        int balance = currentWallet.getBalance();
        int maxCharge = currentWallet.getMaxCharge();
        // Integer arithmetic multiplies before dividing, so the secondary bar keeps its scale from
        // 0 to 75 in step with balance/maxCharge. For example, balance 3000 and maxCharge 10000
        // give 3000*75/10000 = 22. A maxCharge of 0 leaves the secondary bar empty, and a balance
        // above maxCharge pushes the value past 75.
        int maxValueSecond = maxCharge != 0 ? balance * MAX_VALUE_FIRST_PROGRESS/maxCharge : 0;
        // The primary bar fills the whole scale, and the secondary bar then shows the balance
        // share on top of it.
        wsi.setProgress(MAX_VALUE_FIRST_PROGRESS);
        wsi.setSecondaryProgress(maxValueSecond);

        AppCompatTextView txtBalance = findViewById(R.id.activity_summary_balance);
        // The last transaction's balance wins over the stored wallet balance. For example, with a
        // wallet balance of 3000 and a last transaction balance of 2500, the screen shows 2500.
        // onRestart, by contrast, shows the wallet balance directly.
        int tempBalance = lastTransaction!=null? lastTransaction.getBalance():currentWallet.getBalance();
        AppCompatTextView txtCurrency = findViewById(R.id.currency_amount_balance);
        txtCurrency.setText(currentWallet.getCurrency());
        txtBalance.setText(Util.formatToStringAmount(tempBalance,currentWallet.getDecimalPlaces(),""));

        AppCompatTextView tv_maxRecharge = findViewById(R.id.summary_max_recharge_amount);
        tv_maxRecharge.setText(getString(R.string.max_charge,
                Util.formatToStringAmount(maxCharge,currentWallet.getDecimalPlaces(),""),
                currentWallet.getCurrency()));

        AppCompatTextView txtMerchant = findViewById(R.id.txtMerchant);
        txtMerchant.setText(currentWallet.getName());

        AppCompatImageButton btnLoyalty = findViewById(R.id.btnLoyalty);
        AppCompatImageButton btnPromo = findViewById(R.id.btnPromo);
        AppCompatImageButton btnCard = findViewById(R.id.btnCard);
        AppCompatImageButton btnTransactionsSummary = findViewById(R.id.btnTransactions);
        AppCompatImageButton btnQr = findViewById(R.id.btnQr);
        AppCompatImageButton btnTransfer = findViewById(R.id.btnTransfer);

        summaryActivityBrReceiver = new SummaryActivityBrReceiver();
        qrCodeTaskBrReceiver = new QrCodeActivityBrReceiver();

        // QR results arrive as broadcasts, so both receivers are registered here, before any
        // button can launch the QR screen.
        Util.safelyRegisterBroadcastReceiver(this, summaryActivityBrReceiver, getSummaryActivityIntentFilter());
        Util.safelyRegisterBroadcastReceiver(this, qrCodeTaskBrReceiver, getQrCodeTaskIntentFilter());

        // Evaluated once at creation, so the card, QR and transfer buttons keep this gate until
        // the activity is recreated; onRestart does not re-read it.
        boolean hasNoPendingTransactions = !dbManager.containsTransactions();
        // The transaction list, loyalty and promotions buttons are not gated by the transaction
        // check.
        btnTransactionsSummary.setOnClickListener(_btnTransactionsListener -> {
            Intent _intent = new Intent(SummaryActivity.this, TransactionListActivity.class);
            // requireNonNull throws if the launching intent carried no extras.
            _intent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
            startActivity(_intent);
        });

        btnCard.setOnClickListener(_btnCardListener -> {
            if (hasNoPendingTransactions) {
                // Posting defers the task start to a later main-thread message, after the progress
                // dialog has been requested; one of the three payment-methods callbacks hides it.
                Handler handler = new Handler(Looper.getMainLooper());
                showProgressDialog();
                handler.post(() -> {
                    // Uses the token cached in onCreate, not a fresh read from preferences.
                    PaymentMethodsListTaskParameters parameters = new PaymentMethodsListTaskParameters(accessToken, walletId);
                    new PaymentMethodsListTask(SummaryActivity.this).execute(parameters);
                });
            } else {
                showPendingTransactionsDialog();
            }
        });

        btnQr.setOnClickListener(_btnQrListener -> {
            if (hasNoPendingTransactions) {
                PackageManager pm = getPackageManager();
                // Devices with no camera get a toast and never reach the permission request.
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    safelyLaunchQrCodeActivity();
                } else {
                    ToastManager.showCenteredCustomToast(R.string.no_camera_available, this);
                }
            } else {
                showPendingTransactionsDialog();
            }
        });

        btnTransfer.setOnClickListener(_btnP2PListener -> {
            if (hasNoPendingTransactions) {
                Intent _intent = new Intent(SummaryActivity.this, SendP2PActivity.class);
                _intent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
                startActivity(_intent);
            } else {
                // Transfers use their own pending-transactions message rather than
                // showPendingTransactionsDialog.
                showAlertDialog(getString(R.string.pending_transactions_on_P2P_message),getString(android.R.string.ok),null);
            }
        });
        btnLoyalty.setOnClickListener(_btnLoyaltyListener -> {
            getLoyaltyPointsDetails(currentWallet.getId());
        });

        btnPromo.setOnClickListener(_btnPromoListener -> {
            Intent _intent = new Intent(SummaryActivity.this, PromotionsActivity.class);
            _intent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
            startActivity(_intent);
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Returning false leaves the wallets item highlighted; each choice only opens its screen.
        bottomNavigationView.setOnItemSelectedListener(_bottomNavigationListener -> {
            switch (_bottomNavigationListener.getItemId()) {
                case R.id.bottom_navigation_view_notifications: {
                    Intent _intentNotification = new Intent(SummaryActivity.this, NotificationListActivity.class);
                    startActivity(_intentNotification);
                    break;
                }
                case R.id.bottom_navigation_view_gifts: {
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                }
                case R.id.bottom_navigation_view_home: {
                    Intent _intent = new Intent(SummaryActivity.this, MainActivity.class);
                    startActivity(_intent);
                    break;
                }
                case R.id.bottom_navigation_view_menu: {
                    Intent _intent = new Intent(SummaryActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(_intent);
                    break;
                }
                default:
                    break;
            }
            return false;
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the wallet so the text reflects changes made while this screen was stopped, such
        // as a recharge done elsewhere.
        currentWallet = dbManager.findWalletById((long) currentWallet.getId());

        AppCompatTextView txtBalance = findViewById(R.id.activity_summary_balance);
        txtBalance.setText(Util.formatToStringAmount(currentWallet.getBalance(), currentWallet.getDecimalPlaces(),""));
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered before the database is closed and before super.onDestroy.
        Util.safelyUnregisterBroadcastReceiver(this, summaryActivityBrReceiver);
        Util.safelyUnregisterBroadcastReceiver(this, qrCodeTaskBrReceiver);

        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode +
                ", permission " + Arrays.toString(permissions) +
                ", grantResult" + Arrays.toString(grantResults));
        // Cleared for every request code, so a later tap can ask again even after an unrelated
        // result.
        thereIsAPendingRuntimePermissionRequest = false;
        // Only the request made in safelyLaunchQrCodeActivity is handled.
        if (requestCode == PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS_REQUEST_CODE) {
            // The outcome codes come from PermissionsUtil. When the request is cancelled,
            // safelyLaunchQrCodeActivity is called again; since the flag is now clear, it asks
            // again if the permissions are still missing.
            switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
                // all granted
                case 1: {
                    // The permission check inside now passes, so the QR screen opens.
                    safelyLaunchQrCodeActivity();
                    break;
                }
                // denied
                case 2: {
                    showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults),
                            getString(android.R.string.ok), null);
                    break;
                }
                // strongly denied
                case 3: {
                    showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults),
                            getString(android.R.string.ok), null);
                    break;
                }
                // canceled
                case 4: {
                    Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Permissions request code: " + requestCode);
                    safelyLaunchQrCodeActivity();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The parameter shadows the walletId field; the caller passes currentWallet.getId(). The
     * progress dialog shown here is hidden in each of the three loyalty callbacks.
     */
    private void getLoyaltyPointsDetails(long walletId) {
        showProgressDialog();
        SharedPreferences prefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        String accessToken = Util.getStoredAccessToken(prefs);

        LoyaltyPointsTaskParameters parameters = new LoyaltyPointsTaskParameters(accessToken, walletId);
        LoyaltyPointsTask task = new LoyaltyPointsTask(this);
        task.execute(parameters);
    }

    private void safelyLaunchQrCodeActivity() {
        // A request already in flight makes the tap a no-op.
        if (thereIsAPendingRuntimePermissionRequest) {
            return;
        } else if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS)) {
            thereIsAPendingRuntimePermissionRequest = true;
            // The answer comes back in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS_REQUEST_CODE);
            return;
        }

        Intent _intent = new Intent(this, QrCodeActivity.class);
        // Without extras the screen finishes instead of launching the QR activity.
        if (null != getIntent().getExtras()) {
            _intent.putExtras(getIntent().getExtras());
            startActivity(_intent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
            finish();
        }
    }

    @Override
    public void loyaltyPointsTaskSucceeded(String responseBody) {
        Log.d(LOG_TAG, "LoyaltyPointsTask eseguito con successo");
        // Hidden first, so every exit path below leaves no progress dialog behind.
        hideProgressDialog();
        LoyaltyPointsResponseDTO loyaltyPointsResponseDTO;
        try {
            // Any exception from parsing is caught here and reported with a toast.
            loyaltyPointsResponseDTO = new Gson().fromJson(responseBody, LoyaltyPointsResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error deserializing results: " + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            return;
        }

        // Caso di fidelity card NON attiva
        if (loyaltyPointsResponseDTO.getStatus() != 1) {
            // Only status 1 goes on to the card screen; any other value gets a dialog naming the
            // wallet.
            showAlertDialog(getString(R.string.operator_has_not_activated_loyalty_card,currentWallet.getName()),getString(android.R.string.ok),null);
            return;
        }

        Intent intent = new Intent(SummaryActivity.this, LoyaltyCardActivity.class);
        Bundle bundle = getIntent().getExtras();
        if (null != getIntent().getExtras()) {
            // The raw response body is forwarded as "LOYALTY_CARD_DATA", so the card screen
            // receives the same JSON parsed above.
            bundle.putString("LOYALTY_CARD_DATA", responseBody);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        }
    }

    @Override
    public void loyaltyPointsTaskFailedWithHttpStatusCode(int httpStatusCode) {
        // The status code is only logged; every code gets the same connection-error toast as the
        // exception path.
        Log.d(LOG_TAG, "LoyaltyPointsTask fallito con http status code " + httpStatusCode);

        hideProgressDialog();
        ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
    }

    @Override
    public void loyaltyPointsTaskFailedWithException(Exception e) {
        Log.d(LOG_TAG, "Errore: LoyaltyPointsTask fallito con eccezione: " + e.getMessage());

        hideProgressDialog();
        ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
    }

    /**
     * Result of PaymentMethodsListTask. An empty list means the merchant has none enabled. If the
     * server lists names this screen does not support, a dialog appears first and its OK button
     * continues with the filtered list. For example, ["SATISPAY","OTHER"] filters to ["SATISPAY"];
     * the lengths 1 and 2 differ, so the dialog shows, and OK launches that single method. If
     * nothing is supported, OK leads to the empty case and does nothing.
     */
    public void paymentMethodsListTaskSucceeded(PaymentMethodsResponseDTO paymentMethodsResponseDTO) {
        hideProgressDialog();

        // The maximum charge comes from the server response, not from the stored wallet; it is
        // passed to the launched activity or the chooser.
        final int maxCharge = paymentMethodsResponseDTO.getMaxCharge();
        final String[] paymentMethods = paymentMethodsResponseDTO.getPaymentMethods();

        if (paymentMethods.length == 0) {
            showAlertDialog(getString(R.string.merchantNotEnabled), getString(android.R.string.ok), null);
            return;
        }

        String[] paymentMethodsEnabledAndSupported = extractPaymentMethodsEnabledAndSupported(paymentMethods);
        if (paymentMethodsEnabledAndSupported.length != paymentMethods.length) {
            showAlertDialog(getString(R.string.new_payment_method_available),
                    getString(android.R.string.ok), new HandlePaymentMethodsListener(maxCharge, paymentMethodsEnabledAndSupported));
            return;
        }

        handlePaymentMethodsEnabledAndSupported(maxCharge, walletId, paymentMethodsEnabledAndSupported);
    }

    public void paymentMethodsListTaskStatusCode(int httpStatusCode) {
        hideProgressDialog();

        // 400 and 401 share one handler that receives the database manager.
        switch (httpStatusCode) {
            case 400:
            case 401: {
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            }
            case 500: {
                ToastManager.showCustomToast(getString(R.string.internalServerError), this);
                break;
            }
            default: {
                ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                Log.e(LOG_TAG, "Errore: PaymentMethodsListTask ritorna http status code IMPREVISTO "
                        + httpStatusCode);
                break;
            }
        }
    }

    public void paymentMethodsListTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: PaymentMethodsListTask lancia eccezione "
                + e.getMessage());
        hideProgressDialog();
        // The progress dialog is hidden before the shared exception handling runs.
        Util.asyncTaskExecutedWithException(this, e, null);
    }

    /**
     * Package-private. Keeps the server's order and any duplicates, and drops unknown names. For
     * example, ["ZETA","X","STRIPE"] gives ["ZETA","STRIPE"].
     */
    String[] extractPaymentMethodsEnabledAndSupported(String[] paymentMethods) {
        ArrayList<String> paymentMethodsEnabledAndSupported = new ArrayList<>();
        for (String paymentMethod : paymentMethods) {
            if (SUPPORTED_PAYMENT_METHODS.contains(paymentMethod)) {
                paymentMethodsEnabledAndSupported.add(paymentMethod);
            }
        }
        return paymentMethodsEnabledAndSupported.toArray(
                new String[paymentMethodsEnabledAndSupported.size()]);

    }

    /**
     * Carries the filtered list and the maxCharge from the response until the dialog's OK is
     * tapped, since the dialog callback runs later.
     */
    private class HandlePaymentMethodsListener implements DialogInterface.OnClickListener {
        private final String[] paymentMethods;
        private final int maxCharge;

        HandlePaymentMethodsListener(int maxCharge, String[] paymentMethods) {
            this.paymentMethods = paymentMethods;
            this.maxCharge = maxCharge;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The walletId field is read at click time.
            handlePaymentMethodsEnabledAndSupported(maxCharge, walletId, this.paymentMethods);
        }
    }

    /**
     * Zero methods: nothing. One: that method's activity opens directly. Two or more: the chooser
     * fragment. accountId is only used for one method; the others take what they need from the
     * intent extras or maxCharge.
     */
    private void handlePaymentMethodsEnabledAndSupported(int maxCharge, int accountId, String[] paymentMethodsEnabledAndSupported) {
        switch (paymentMethodsEnabledAndSupported.length) {
            case 0: {
                break;
            }
            case 1: {
                switch (paymentMethodsEnabledAndSupported[0]) {
                    case  "BRAINTREE": {
                        launchBrainTreeActivity(accountId);
                        break;
                    }
                    case "PAYPAL": {
                        launchPayPalActivity(maxCharge);
                        break;
                    }
                    case "STRIPE": {
                        safelyLaunchStripeActivity();
                        break;
                    }
                    case "SATISPAY": {
                        launchSatispayActivity();
                        break;
                    }
                    case "ZETA": {
                        launchZetaActivity();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default: {
                showPaymentMethodsFragment(maxCharge, paymentMethodsEnabledAndSupported);
                break;
            }
        }
    }

    private void showPaymentMethodsFragment(int maxCharge, String[] paymentMethodsEnabledAndSupported) {
        final String fragmentTag = "paymentMethod";

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        DialogFragment dialogFragment = new PaymentMethodFragment();
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putInt("maxCharge", maxCharge);
        fragmentBundle.putInt("accountId", walletId);
        fragmentBundle.putStringArray("paymentMethods", paymentMethodsEnabledAndSupported);
        dialogFragment.setArguments(fragmentBundle);

        fragmentTransaction.add(dialogFragment, fragmentTag);
        // commitAllowingStateLoss lets the commit run even after state was saved, for example when
        // the task result arrives while paused; in that case the fragment may not survive a
        // restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Only called from safelyLaunchStripeActivity, after its extras check.
     */
    private void launchStripeActivity() {
        Intent intent = new Intent(SummaryActivity.this, StripeActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
    }

    /**
     * Also called directly by handlePaymentMethodsEnabledAndSupported when this is the only
     * method.
     */
    @Override
    public void launchBrainTreeActivity(int accountId) {
        if (getIntent().getExtras() != null) {
            Intent intent = new Intent(SummaryActivity.this, BraintreeActivity.class);
            // getExtras() returns a copy, so keep the modified bundle
            Bundle extras = getIntent().getExtras();
            // Overwrites any "accountId" already in the copied extras with the argument.
            extras.putInt("accountId", accountId);
            intent.putExtras(extras);
            startActivity(intent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    @Override
    public void launchPayPalActivity(int maxCharge) {
        if (getIntent().getExtras() != null) {
            Intent _intent = new Intent(SummaryActivity.this, PayPalActivity.class);
            // getExtras() returns a copy, so keep the modified bundle
            Bundle extras = getIntent().getExtras();
            // Adds the server-supplied maxCharge to the copied extras.
            extras.putInt("maxCharge", maxCharge);
            _intent.putExtras(extras);
            startActivity(_intent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    @Override
    public void launchSatispayActivity() {
        if (getIntent().getExtras() != null) {
            Intent _intent = new Intent(this, SatispayActivity.class);
            _intent.putExtras(getIntent().getExtras());
            startActivity(_intent);
        } else {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
        }
    }

    @Override
    public void safelyLaunchStripeActivity() {
        if (getIntent().getExtras() == null) {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
            return;
        }

        // While the developer option to finish activities is on, the launch is replaced by a
        // dialog whose OK opens developer settings; Cancel does nothing.
        if (Util.isFinishActivitiesOptionEnabled(this)) {
            showAlertDialog(getString(R.string.disable_developer_options),
                    getString(android.R.string.ok), getString(android.R.string.cancel),
                    (dialog, which) -> Util.showDeveloperOptionsScreen(this),
                    null);
        } else {
            launchStripeActivity();
        }
    }

    @Override
    public void launchZetaActivity() {
        if (getIntent().getExtras() == null) {
            Log.e(LOG_TAG, "Errore: getIntent().getExtras() ritorna null");
            return;
        }
        Intent _intent = new Intent(SummaryActivity.this, ZetaActivity.class);
        _intent.putExtras(getIntent().getExtras());
        startActivity(_intent);
    }

    /**
     * Any of the three payment actions closes this screen. A null action gets a toast, and the
     * screen stays open.
     */
    private class SummaryActivityBrReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (intentAction == null) {
                showToastForUnexpectedErrorInTheApp();
                return;
            }
            switch (intentAction) {
                case "BraintreeOK":
                case "BRAINTREE_TASK_STATUS_400_401":
                case "BRAINTREE_TASK_STATUS_409":
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The actions must match the receiver's switch; an action added here without a case reaches
     * the default and is ignored.
     */
    private IntentFilter getSummaryActivityIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        List<String> actions = Arrays.asList("BraintreeOK",
                "BRAINTREE_TASK_STATUS_400_401",
                "BRAINTREE_TASK_STATUS_409");
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * "qrCodeOk" is handled here; the failure actions are re-sent under new action names with the
     * original extras copied. 400/401 and 409 also close the screen, while 500 and unexpected
     * codes leave it open.
     */
    private class QrCodeActivityBrReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            if (intentAction == null) {
                showToastForUnexpectedErrorInTheApp();
                finish();
                return;
            }

            switch (intentAction) {
                case "qrCodeOk": {
                    caseQRCodeOk(context, intent);
                    break;
                }
                case "QR_CODE_TASK_STATUS_400_401": {
                    Intent _intent = new Intent("HTTP_ERROR_400_OR_401");
                    // putExtras(Intent) copies every extra of the received intent into the relayed
                    // one.
                    _intent.putExtras(intent);
                    context.sendBroadcast(_intent);
                    finish();
                    break;
                }
                case "QR_CODE_TASK_STATUS_500": {
                    Intent _intent = new Intent("server_error");
                    _intent.putExtras(intent);
                    context.sendBroadcast(_intent);
                    break;
                }
                case "QR_CODE_TASK_STATUS_409": {
                    Intent _intent = new Intent("409Flux");
                    _intent.putExtras(intent);
                    context.sendBroadcast(_intent);
                    finish();
                    break;
                }
                default:
                    Intent _intent = new Intent("http_status_code_unexpected");
                    _intent.putExtras(intent);
                    context.sendBroadcast(_intent);
                    break;

            }
        }

        void caseQRCodeOk(Context context, Intent intent) {
            Log.i(LOG_TAG, "caseQRCodeOk");
            // The extras are expected to carry "response_body" and "SELECTED_QR_CODE_AMOUNT".
            Bundle resultsBundle = intent.getExtras();

            if (resultsBundle == null) {
                showToastForUnexpectedErrorInTheApp();
                return;
            }

            String response_body = resultsBundle.getString("response_body");
            Log.i(LOG_TAG, "responseBody: " + response_body);
            QrCodeResponseDTO qrCodeResponse;
            try {
                // Only malformed JSON is caught here.
                qrCodeResponse = new Gson().fromJson(response_body, QrCodeResponseDTO.class);
            } catch (JsonSyntaxException je) {
                je.printStackTrace();
                showToastForUnexpectedErrorInTheApp();
                return;
            }

            // An empty error string means success. Bundle.getLong returns 0 when the amount key is
            // missing.
            if (qrCodeResponse.getError().isEmpty()) {
                long fulfilledAmount = resultsBundle.getLong("SELECTED_QR_CODE_AMOUNT");
                qrCodeRedeemed(qrCodeResponse, fulfilledAmount);
            } else {
                int errorCode = qrCodeResponse.getErrorCode();
                qrCodeRechargeFailed(context,intent,errorCode);
            }
        }

        /**
         * myItemPrice is the amount taken from the broadcast extras; it is stored as the
         * transaction amount.
         */
        void qrCodeRedeemed(QrCodeResponseDTO qrCodeResponse, long myItemPrice) {
            // Ricarica effettuata con successo
            // Error field is empty
            int accountNumber   = qrCodeResponse.getWalletInfo().getAccountNumber();        //  AccountNumber (Numero wallet)
            int balance         = qrCodeResponse.getWalletInfo().getBalance();              //  Saldo TOTALE che deve essere aggiornato nel BALANCE del wallet
            String devicePacketV1 = qrCodeResponse.getDevicePacketV1();                     //  DevicePacketV1 da salvare nel wallet
            String devicePacketV2 = qrCodeResponse.getDevicePacketV2();

            // Looked up by the account number in the response, not by this screen's walletId.
            Wallet wallet = dbManager.findWalletById((long)accountNumber);
            if (wallet == null) {
                showToastForUnexpectedErrorInTheApp();
                return;
            }

            // Salviamo DevicePacketV1, DevicePacketV2 e BALANCE nel DB
            dbManager.refreshWallet(accountNumber,devicePacketV1,devicePacketV2, balance, 0);

            long currentTimeMillis = System.currentTimeMillis();

            long myItemPriceLong = myItemPrice;
            Log.i(LOG_TAG, "salvo cosi myItemPrice: " + myItemPriceLong);

            // Timestamped now, with the new balance and devicePacketV2 from the response, and the
            // wallet's merchant and location codes.
            Transazione tmpTransaction = new Transazione(-1,accountNumber, SelfBlueTransactionType.RICARICA_QRCODE.getValue(), 0,currentTimeMillis,
                    wallet.getMerchantId(),0,myItemPriceLong,0L,wallet.getLocationCode(),0,balance,"",devicePacketV2,0L);
            dbManager.insertTempTransaction(tmpTransaction);      //  Salvo la transazione temporanea nel DB

            showAlertDialog(getString(R.string.walletRechargeDone),getString(android.R.string.ok),null);

            // This screen's balance text gets the response balance, formatted with the looked-up
            // wallet's decimal places.
            AppCompatTextView txtBalance = findViewById(R.id.activity_summary_balance);
            String balanceText = Util.formatToStringAmount(balance,wallet.getDecimalPlaces(),"");
            txtBalance.setText(balanceText);
        }

        /**
         * Codes 201 to 205 show local messages and keep the screen open. 206 is re-sent as
         * QR_CODE_TASK_STATUS_409; that action is also in this receiver's filter, where its case
         * relays it as 409Flux and finishes. Any other code is re-sent as
         * QR_CODE_TASK_STATUS_UNEXPECTED, which the filter also lists, so the default case relays
         * it.
         */
        void qrCodeRechargeFailed(Context context,Intent intent, int errorCode) {
            switch (errorCode) {
                case 201: {
                    showAlertDialog(getString(R.string.used_recharge),getString(android.R.string.ok),null);
                    break;
                }
                case 202: {
                    ToastManager.showCustomToast(R.string.exceeds_limit, SummaryActivity.this);
                    break;
                }
                case 203: {
                    ToastManager.showCustomToast(R.string.expired_recharge,SummaryActivity.this );
                    break;
                }
                case 204: {
                    ToastManager.showCustomToast(R.string.invalid_recharge, SummaryActivity.this);
                    break;
                }
                case 205: {
                    ToastManager.showCustomToast(R.string.wrong_merchant, SummaryActivity.this);
                    break;
                }
                case 206: {
                    Intent _intent = new Intent("QR_CODE_TASK_STATUS_409");
                    _intent.putExtras(intent);
                    context.sendBroadcast(_intent);
                    finish();
                    break;
                }
                default: {
                    Intent _intent = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                    _intent.putExtras(intent);
                    context.sendBroadcast(_intent);
                    break;
                }
            }
        }
    }

    /**
     * QR_CODE_TASK_STATUS_UNEXPECTED has no case of its own in the receiver and falls to its
     * default branch.
     */
    private IntentFilter getQrCodeTaskIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        List<String> actions = Arrays.asList("qrCodeOk",
                "QR_CODE_TASK_STATUS_400_401",
                "QR_CODE_TASK_STATUS_409",
                "QR_CODE_TASK_STATUS_500",
                "QR_CODE_TASK_STATUS_UNEXPECTED");
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    private void showPendingTransactionsDialog() {
        showAlertDialog(getString(R.string.pending_transactions_message),getString(android.R.string.ok),null);
    }

    private void showToastForUnexpectedErrorInTheApp() {
        Log.i(LOG_TAG, "showToastForUnexpectedErrorInTheApp()");
        ToastManager.showCustomToast(R.string.unexpected_exception, SummaryActivity.this);
    }

    /**
     * Two wallets open a chooser dialog, one wallet goes straight to gifts, and none shows a
     * prompt. Three or more hit the default branch and nothing happens.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> tmpWallets = dbManager.getAllWallets();
        // Built before the switch but only shown in the two-wallet case.
        AlertDialog dialogWallet = new AlertDialog.Builder(SummaryActivity.this).create();
        switch (tmpWallets.size()) {
            case 2: {
                View customLayout = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialogWallet.setView(customLayout);
                dialogWallet.show();

                ConstraintLayout layoutWallet1 = customLayout.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = customLayout.findViewById(R.id.layoutWallet2);
                AppCompatTextView walletName1 = customLayout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView walletAmount1 = customLayout.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView walletName2 = customLayout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView walletAmount2 = customLayout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                final Wallet firstWallet = tmpWallets.get(0);
                walletName1.setText(firstWallet.getName());
                // Unlike the other amounts in this screen, these are formatted with the currency
                // and the wallet's scale factor, then passed to the helper that sets them with a
                // smaller currency symbol.
                String displayBalance0 = Util.formatToStringAmount(firstWallet.getBalance(),
                        firstWallet.getDecimalPlaces(), firstWallet.getCurrency(),
                        firstWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(walletAmount1, displayBalance0);

                final Wallet secondWallet = tmpWallets.get(1);
                walletName2.setText(secondWallet.getName());
                String displayBalance1 = Util.formatToStringAmount(secondWallet.getBalance(),
                        secondWallet.getDecimalPlaces(), secondWallet.getCurrency(),
                        secondWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(walletAmount2, displayBalance1);

                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(secondWallet.getId()));
                break;
            }
            case 1: {
                // Un solo wallet: vai direttamente all'activity dei regali
                WalletChoiceUtil.goToGiftActivity(this, tmpWallets.get(0).getId());
                break;
            }
            case 0: {
                showAlertDialog(getString(R.string.you_need_a_wallet),getString(android.R.string.ok),null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clearing its own click listener on the first tap stops a second tap from opening the gift
     * screen twice; finish then closes the summary.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(SummaryActivity.this, walletId);
            finish();
        }
    }
}
