/*
 * Shows the app's menu screen: a RecyclerView built from a string array of entries, plus a bottom
 * navigation bar, with each click opening another screen or starting logout. Choosing logout
 * creates a SendTransactionsManager and runs its tasks; the results come back through the
 * LogoutTaskResponder callbacks. On success the callbacks reset local data and open the login
 * screen; on failure they pick an alert or toast based on the HTTP status or exception. The
 * sendTransactionsManager field is shared by both paths: while it is non-null, no new run starts,
 * and each failure callback sets it back to null so logout can be retried.
 */
package it.garnotix.myapplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;

import it.garnotix.ble.core.BLEChannel;
import it.garnotix.myapplication.adapter.SidebarAdapter;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LogoutResponseDTO;
import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.login.LogoutTaskResponder;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.send_msg_to_operator.ChooseMessageTypeActivity;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.transactions.SendTransactionsBeforeLogoutFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

/**
 * Activity dove sono mostrati i collegamenti alle risorse dell'applicazione.
 */
public class SidebarActivity extends ActivityWithDialogs implements SidebarAdapter.OnItemClickListener, LogoutTaskResponder {

    private static final String LOG_TAG = "SidebarActivity";

    private DBManager dbManager;
    /**
     * Set only inside sendPackets and cleared by the failure callbacks; the success path leaves it
     * set because the activity finishes right after.
     */
    private SendTransactionsManager sendTransactionsManager = null; // se un task è in esecuzione, non null
    /**
     * Holds the transaction-sending progress dialog, which every logout outcome dismisses.
     */
    private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();

    private SharedPreferences sharedPreferences;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    private BLEChannel bleChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sidebar);

        // These three must be set before any click can reach sendPackets or
        // continueOnStartOperations, since both use them without null checks.
        dbManager = DBManager.getInstance(this);
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(SidebarActivity.this);
        sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

        initAndMergeToolbarAndSidebar();

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // Starts with the menu item highlighted, because the user is already on this screen.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_menu);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);

        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    Intent intentHome = new Intent(this, MainActivity.class);
                    startActivity(intentHome);
                    break;
                case R.id.bottom_navigation_view_menu:
                    // The menu item points to this activity, so choosing it again just closes it.
                    finish();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    Intent intentNotifications = new Intent(this, NotificationListActivity.class);
                    startActivity(intentNotifications);
                    break;
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
            }

            // Returning false tells the bar not to mark the tapped item as selected, so the menu
            // item stays highlighted while another screen opens.
            return false;
        });
    }

    /**
     * Implementa OnItemClickListener: al click l'activity compie un'azione differente in base all'indice dell'elemento cliccato.
     *
     * @param pos Indice dell'elemento cliccato.
     */
    @Override
    public void onClick(int pos) {
        // Positions follow the order of the sidebar_items array; position 0 and any index above 5
        // fall to default and do nothing.
        Log.d(LOG_TAG, "onClick " + pos);
        switch (pos) {
            case 1:
                Log.d(LOG_TAG, "PROFILE");
                Intent intentProfile = new Intent(this, ProfileActivity.class);
                startActivity(intentProfile);
                break;
            case 2:
                Log.d(LOG_TAG, "MSG TO OPERATOR");
                Intent intentMsg = new Intent(this, ChooseMessageTypeActivity.class);
                startActivity(intentMsg);
                break;
            case 3:
                Log.d(LOG_TAG, "INFOS");
                Intent intentInfos = new Intent(this, DisclaimerActivity.class);
                startActivity(intentInfos);
                break;
            case 4:
                Log.d(LOG_TAG, "SYNC");
                startActivity(new Intent(this, MainActivity.class));
                break;
            case 5:
                Log.d(LOG_TAG, "LOGOUT");
                // Logout does not call the server directly: it starts the transaction-sending run
                // with logout fields, and the outcome arrives later in the logout callbacks below.
                SendTransactionsBeforeLogoutFields fields = new SendTransactionsBeforeLogoutFields();
                sendPackets(fields);
                break;
            default:
                break;
        }
    }

    /**
     * Controlla il numero di wallet attivi.<br>
     * Se 0, mostra un alert.<br>
     * Se 1, va al riepilogo dell'unico wallet.<br>
     * Se 2, mostra un dialog per scegliere il wallet.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {
        // Counts every wallet the database returns; no filter is applied here, and three or more
        // wallets match no case, so the tap does nothing.
        List<Wallet> wallets = dbManager.getAllWallets();

        // Created up front but only shown in the two-wallet case.
        AlertDialog alert = new AlertDialog.Builder(this).create();

        switch (wallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                // With exactly one wallet there is no choice to make, so it opens that wallet's
                // summary straight away.
                Wallet w = wallets.get(0);
                WalletChoiceUtil.goToSummaryActivity(this, w.getId());
                break;
            case 2:
                // The custom layout has fixed slots for exactly two wallets, which is why only the
                // size-2 case uses it.
                View view = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alert.setView(view);

                // Mando alla wallet summary cliccando sul layout del wallet
                alert.show();

                // The lookups run on the inflated view, not on the dialog, so they work even
                // though show() was already called.
                ConstraintLayout wallet1Layout = view.findViewById(R.id.layoutWallet1);
                ConstraintLayout wallet2Layout = view.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1Merchant = view.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1Credit = view.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2Merchant = view.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2Credit = view.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet w1 = wallets.get(0);
                String wallet1Name = w1.getName();
                wallet1Merchant.setText(wallet1Name);
                // getDecimalPlaces() must be non-null, since intValue() is called on it; the
                // result holds a currency symbol, which the next call shrinks before setting the
                // text.
                final String wallet1Balance = Util.formatToStringAmount(w1.getBalance(), w1.getDecimalPlaces().intValue(), w1.getCurrency(), w1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, wallet1Balance);

                Wallet w2 = wallets.get(1);
                String wallet2Name = w2.getName();
                wallet2Merchant.setText(wallet2Name);
                final String wallet2Balance = Util.formatToStringAmount(w2.getBalance(), w2.getDecimalPlaces().intValue(), w2.getCurrency(), w2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, wallet2Balance);

                // Each listener captures only its wallet's id, so a tap opens the summary for the
                // wallet shown in that slot.
                wallet1Layout.setOnClickListener(new ChosenWalletListener(w1.getId()));
                wallet2Layout.setOnClickListener(new ChosenWalletListener(w2.getId()));

                break;
        }
    }

    private void initAndMergeToolbarAndSidebar() {
        // Fills the list from the sidebar_items string array and registers this activity as the
        // click listener, so a row's position reaches onClick(int).
        RecyclerView mRecyclerView = findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setVisibility(View.VISIBLE);
        final SidebarAdapter mAdapter = new SidebarAdapter(getResources().getStringArray(R.array.sidebar_items), this);
        mRecyclerView.setAdapter(mAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }


    /**
     * Starts a transaction-sending run only when none is active and the phone is online; a second
     * call while a run is active is silently ignored.
     */
    private void sendPackets(SendTransactionsTaskFields fields) {
        Log.d(LOG_TAG, "sendPackets()");
        if (sendTransactionsManager == null) { // se non è in esecuzione un altro task
            if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                // The manager is built and started on the UI thread, so its first task is launched
                // from there even if sendPackets is called from elsewhere.
                runOnUiThread(() -> {
                    sendTransactionsManager = new SendTransactionsManager(this, dbManager, fields);
                    sendTransactionsManager.executeNextTask();
                });
            } else {
                // Senza connessione internet: la sincronizzazione all'apertura prosegue offline
                if (fields.getAction() == SendTransactionsTaskAction.SYNC_ON_APP_OPENING) {
                    continueOnStartOperations();
                } else {
                    // Any action other than the opening sync just tells the user there is no
                    // network, and leaves the manager null so the action can be retried.
                    ToastManager.showCustomToast(R.string.no_networks_available, this);
                }
            }
        }
    }

    /**
     * Operazioni da eseguire all'avvio: wizard per la creazione del wallet se non ce ne sono,
     * altrimenti eventuale avviso sulla carta fedeltà e inizializzazione del backup.
     */
    private void continueOnStartOperations() {
        // Operazioni sull'oggetto di preferenze
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The wizard opens only when there are no wallets and the flag is false; when the flag is
        // true the else branch clears it, so the next pass with zero wallets opens the wizard
        // again.
        if (dbManager.getAllWallets().size() == 0 && !sharedPreferences.getBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false)) {
            Intent wizardIntent = new Intent(this, ScreenSlidePagerActivity.class);
            wizardIntent.putExtra("WIZARD_TYPE", WizardType.CREATE_WALLET);
            startActivity(wizardIntent);
        } else {
            editor.putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false);
            editor.apply();

            // The loyalty-card notice is shown once per flag: the flag is cleared before the alert
            // is shown.
            if (sharedPreferences.getBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false)) {
                editor.putBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false);
                editor.apply();

                showAlertDialog(getString(R.string.earn_points_with_loyalty_card), getString(android.R.string.ok), null);
            }

            // Inizializzazione del backup del database
            dbManager.initializeBackupManager(
                    Util.createSafeAppNameWithProductFlavor(this),
                    Util.getBackupFileName(this));
        }
    }

    // LogoutTask callbacks
    @Override
    public void logoutStarted() {
        // Shows the progress dialog that every logout outcome later hides.
        showProgressDialog();
    }

    @Override
    public void logoutSucceeded(String responseBody) {
        Log.d(LOG_TAG, "LogoutTask succeeded: responseBody = " + responseBody);
        LogoutResponseDTO logoutResponseDTO;

        // A malformed body throws inside Gson and goes to the exception path, which clears the
        // manager and shows the unexpected-error toast.
        try {
            logoutResponseDTO = new Gson().fromJson(responseBody, LogoutResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            logoutFailedWithException(e);
            return;
        }

        // Gson restituisce null per un body vuoto
        final String result = logoutResponseDTO != null ? logoutResponseDTO.getResult() : null;

        // Only the exact, case-sensitive string "OK" counts as success; a null or empty body gives
        // a null result and goes to the else branch with that result in the message.
        if (result != null && result.equals("OK")) {
            ToastManager.showCustomToast(String.format(getString(R.string.cheers), getString(R.string.app_name)), this);
            // Local data is wiped before moving to the login screen, so that screen starts with no
            // stored session.
            Util.resetApplicationData(this, dbManager);

            // If the run still has tasks queued, its next one is started on the UI thread before
            // this activity closes.
            if (sendTransactionsManager != null) { // Se il task è ancora in corso
                runOnUiThread(() -> sendTransactionsManager.executeNextTask());
            }

            hideProgressDialog();
            multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
            // Opens login and finishes this screen, so the user cannot go back to the menu after
            // logging out.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            logoutFailedWithException(new Exception("Response inaspettata: result = " + result));
        }
    }

    @Override
    public void logoutFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "logoutFailedWithHttpStatusCode = " + httpStatusCode);
        sendTransactionsManager = null; // in modo da poter rilanciare il task successivamente
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();

        // Worked example: 400 and 401 share the token-removal alert, 409 shows the
        // logged-in-elsewhere alert, 500 a server-error toast, and any other code, such as 403,
        // the unexpected-error toast.
        switch (httpStatusCode) {
            case 400:
            case 401:
                hideProgressDialog();
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case 409:
                error409NewFlux();
                break;
            case 500:
                serverError();
                break;
            default:
                Log.e(LOG_TAG, "Errore: statusCode IMPREVISTO: " + httpStatusCode);
                manageUnexpectedHttpError();
                break;
        }
    }

    /**
     * Hides the progress dialog first, then asks the user to confirm; confirming resets local data
     * and opens login.
     */
    public void error409NewFlux() {
        hideProgressDialog();
        showAlertDialog(String.format(getString(R.string.logged_in_elsewhere), getString(R.string.app_name)), getString(android.R.string.ok), new Error409NewFluxListener());
    }

    /**
     * Only tells the user about the server error; the manager was already cleared by the caller,
     * so logout can be tried again.
     */
    private void serverError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.internalServerError, this);
    }

    /**
     * Also used by the exception callback for any failure that is not a connection problem.
     */
    private void manageUnexpectedHttpError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.unexpected_error, this);
    }

    @Override
    public void logoutFailedWithException(Exception e) {
        // Clears the manager and the sending dialog first so the user can retry logout whatever
        // caused the failure.
        Log.e(LOG_TAG, "Errore: task fallisce per eccezione: " + e.getMessage());
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();

        // A connection failure gets its own toast; every other exception, including a failed
        // response mapping, gets the generic one.
        if (e instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            hideProgressDialog();
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            manageUnexpectedHttpError();
        }
    }

    /**
     * Opens the chosen wallet's summary and closes this screen, used by the two slots of the
     * wallet dialog.
     */
    private class ChosenWalletListener implements View.OnClickListener {

        /**
         * The database id of the wallet shown in this slot, passed to the summary screen.
         */
        private final int walletId;

        ChosenWalletListener(final int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Per evitare che più finestre vengano aperte
            v.setOnClickListener(null);
            // Finishing afterwards means that going back from the summary skips this menu.
            WalletChoiceUtil.goToSummaryActivity(SidebarActivity.this, this.walletId);
            SidebarActivity.this.finish();
        }
    }

    /**
     * Runs when the user confirms the 409 alert, which means the session is in use elsewhere.
     */
    private class Error409NewFluxListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            // Wipes local data the same way as a successful logout, so the login screen starts
            // with no stored session.
            Util.resetApplicationData(SidebarActivity.this, dbManager);

            // Uses the application context only to build the intent; the activity itself still
            // starts it and then finishes.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            SidebarActivity.this.finish();
        }
    }
}
