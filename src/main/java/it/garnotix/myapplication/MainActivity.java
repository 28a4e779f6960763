/*
 * Runs the home screen that scans for nearby BLE machines, connects to one, sends selection
 * packets and turns each response packet into a stored transaction and a new wallet balance.
 * Startup flows from onStart to a permission check, then to an opening sync
 * (SyncOnAppOpeningFields); its end, the offline path and some failure paths call
 * continueOnStartOperations, which gets the BLE channel, registers network watchers and shows
 * DevicesFragment, whose view callback starts the scan. Server round-trips pass through one
 * SendTransactionsManager at a time, and its responder callbacks refresh wallets, loyalty card,
 * notifications, promotions and policy prompts. State shared across these paths sits in fields
 * (shown wallet id, the walletsViewData cache, the connection fragment) and in the "myPreferences"
 * SharedPreferences.
 */
package it.garnotix.myapplication;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.Strings;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import it.garnotix.ble.core.BLEChannel;
import it.garnotix.ble.core.BLEChannelListener;
import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.myapplication.activation.UserActivationTask;
import it.garnotix.myapplication.activation.UserActivationTaskParameters;
import it.garnotix.myapplication.activation.UserActivationTaskResponder;
import it.garnotix.myapplication.adapter.DeviceAdapter;
import it.garnotix.myapplication.adapter.DeviceInfoAdapter;
import it.garnotix.myapplication.adapter.SidebarAdapter;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.dto.LogoutResponseDTO;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.ReadTagDTO;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.SatispayRechargeStatusDTO;
import it.garnotix.myapplication.dto.StripeRechargeStatusDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.firebase.FirebaseBroadcastReceiver;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.fragment.BLEConnectionFragment;
import it.garnotix.myapplication.fragment.BLEConnectionFragmentBuilder;
import it.garnotix.myapplication.fragment.ConnectionFragmentListener;
import it.garnotix.myapplication.fragment.DevicesFragment;
import it.garnotix.myapplication.fragment.HeadWalletCreationFragment;
import it.garnotix.myapplication.fragment.NfcScanFragment;
import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.login.LogoutTaskResponder;
import it.garnotix.myapplication.machine_info.MachineInfoActivity;
import it.garnotix.myapplication.main_activity.ConnectionStartingScanListener;
import it.garnotix.myapplication.main_activity.DummyStopScanListener;
import it.garnotix.myapplication.main_activity.MDBUtil;
import it.garnotix.myapplication.main_activity.MainActivityUtil;
import it.garnotix.myapplication.main_activity.StopScanListener;
import it.garnotix.myapplication.main_activity.WalletViewData;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.nfc.NTAG213_Commands;
import it.garnotix.myapplication.nfc.NfcUI;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.profile.DeleteAccountTask;
import it.garnotix.myapplication.profile.DeleteAccountTaskParameters;
import it.garnotix.myapplication.profile.DeleteAccountTaskResponder;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.satispay.GetSatispayRechargeStatusTask;
import it.garnotix.myapplication.satispay.GetSatispayRechargeStatusTaskParameters;
import it.garnotix.myapplication.satispay.GetSatispayRechargeStatusTaskResponder;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.send_msg_to_operator.ChooseMessageTypeActivity;
import it.garnotix.myapplication.stripe.GetStripeRechargeStatusTask;
import it.garnotix.myapplication.stripe.GetStripeRechargeStatusTaskCallback;
import it.garnotix.myapplication.stripe.GetStripeRechargeStatusTaskParameters;
import it.garnotix.myapplication.transactions.ForegroundSyncService;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.transactions.PercentDiscountDeactivationOnBleConnectionFields;
import it.garnotix.myapplication.transactions.SendTransactionsBeforeLogoutFields;
import it.garnotix.myapplication.transactions.SendTransactionsForInvalidPacketFields;
import it.garnotix.myapplication.transactions.SendTransactionsFromMainFields;
import it.garnotix.myapplication.transactions.SendTransactionsFromSyncFields;
import it.garnotix.myapplication.transactions.SendTransactionsManager;
import it.garnotix.myapplication.transactions.SendTransactionsManagerResponder;
import it.garnotix.myapplication.transactions.SendTransactionsTaskAction;
import it.garnotix.myapplication.transactions.SendTransactionsTaskFields;
import it.garnotix.myapplication.transactions.SyncOnAppOpeningFields;
import it.garnotix.myapplication.transactions.TappedBonusNotificationFields;
import it.garnotix.myapplication.transactions.TappedFreeDrinksNotificationFields;
import it.garnotix.myapplication.transactions.TransactionsUtil;
import it.garnotix.myapplication.user_agreement_privacy.AcceptPrivacyPolicyTask;
import it.garnotix.myapplication.user_agreement_privacy.AcceptPrivacyPolicyTaskParameters;
import it.garnotix.myapplication.user_agreement_privacy.AcceptPrivacyPolicyTaskResponder;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementAndPrivacyTask;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementAndPrivacyTaskParameters;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementAndPrivacyTaskResponder;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementTask;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementTaskParameters;
import it.garnotix.myapplication.user_agreement_privacy.AcceptUserAgreementTaskResponder;
import it.garnotix.myapplication.user_agreement_privacy.PrivacyAcceptanceStatus;
import it.garnotix.myapplication.util.AccessPacketParserWithWalletInfo;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends ActivityWithDialogs implements SidebarAdapter.OnItemClickListener, DevicesFragment.DevicesFragmentListener, ConnectionFragmentListener, NfcScanFragment.NfcScanFragmentListener, BLEChannelListener, UserActivationTaskResponder, LogoutTaskResponder, SendTransactionsManagerResponder, DeleteAccountTaskResponder, AcceptUserAgreementAndPrivacyTaskResponder, AcceptUserAgreementTaskResponder, AcceptPrivacyPolicyTaskResponder, GetStripeRechargeStatusTaskCallback, GetSatispayRechargeStatusTaskResponder {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000, small enough for int arithmetic
     * before widening to long. Dividing epoch millis by it gives a whole day number, which the
     * daily prompt limits and the remind-later wait compare.
     */
    private static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * Full length of the wallet progress bar. Primary progress is set to this value and the
     * balance share goes into secondary progress, scaled into 0..75 against the wallet's max
     * charge.
     */
    private static final int MAX_VALUE_FIRST_PROGRESS = 75;
    /**
     * Size cap for the logcat file: 1024 * 1024 = 1,048,576 bytes. The size is checked only when
     * writeLogFile runs in onCreate, so a file may grow past it during one run and is deleted at
     * the next creation.
     */
    private static final long LOG_FILE_MAXIMUM_LENGTH_BYTES = 1024 * 1024 * 1;
    private static final boolean isStripeServiceUsed = false;
    /**
     * True from the start of a scan in startBLEScanningSequenceAndBindBleService until
     * resetScanRelatedMainActivityVariables. onCreateOptionsMenu reads it so a menu built mid-scan
     * still shows the spinner, and activation reads it to avoid starting a second scan.
     */
    private boolean isScanning = false;

    //BLE
    private BLEChannel bleChannel;
    /**
     * Both grids are handed over by DevicesFragment in onDevicesFragmentViewCreated and stay null
     * before that; scanning refuses to start and scan results are ignored while they are missing.
     */
    private GridView devicesInfoGrid;
    private GridView devicesGrid;
    private ConstraintLayout notificationsButton;

    //NFC
    private NfcAdapter adapter;
    /**
     * Relaunches this same activity with SINGLE_TOP, so a tag found during foreground dispatch
     * arrives in onNewIntent on the running instance instead of creating a new one.
     */
    private PendingIntent pendingIntent;
    /**
     * Foreground dispatch filter: only ACTION_TECH_DISCOVERED for tags offering NfcA,
     * NdefFormatable and MifareUltralight together, since all techs inside one inner array of
     * mTechLists must match.
     */
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    /**
     * Non-null only while the NFC scan dialog is shown; stopNfc dismisses it and clears the
     * reference.
     */
    private NfcScanFragment nfcScanFragment = null;
    /**
     * Captured when an NFC-type device tile is tapped. onNewIntent compares the tag's merchant
     * with the first and reads the NFC credentials stored for the wallet in the second.
     */
    private int selectedDeviceMerchantId;
    private int selectedDeviceWalletId;

    //Fragments and MainActivity GUI components
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    private RecyclerView mRecyclerView;
    private ConstraintLayout walletsLayout;
    private AppCompatTextView merchantTextView;
    private AppCompatTextView balanceTextView;
    private AppCompatTextView maxChargeTextView;
    private AppCompatTextView currencyTextView;
    private AppCompatTextView nameAndSurnameTextView;

    private AppCompatImageButton leftWalletButton;
    private AppCompatImageButton rightWalletButton;
    private ConstraintLayout layoutNoDevices;
    private BottomNavigationView bottomNavigationView;
    private DrawerLayout drawerLayout;
    private BLEConnectionFragment bleConnectionFragment;
    private BroadcastReceiver wifiSettingsBroadcastReceiver;
    private ContentObserver mobileDataSettingsObserver;
    private MenuItem menuItemScanRefresh;
    private BroadcastReceiver mainActivityBrReceiver;
    private BroadcastReceiver firebaseBroadcastReceiver;

    // StopScanListener
    private StopScanListener stopScanListener = new DummyStopScanListener();

    // SharedPreferences
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by every preference write here; puts are committed at the next apply() on
     * it from any path, so a put without its own apply waits for a later one.
     */
    private SharedPreferences.Editor editor;

    // I/O
    private TextToSpeech textToSpeech;
    /**
     * Progress dialog shared by the sync queue, the policy acceptance tasks and account deletion;
     * their result callbacks dismiss it.
     */
    private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();

    private DBManager dbManager;
    /**
     * Display cache keyed by wallet id. Entries are created the first time a wallet is seen and
     * are never removed in this class, so the cache may hold wallets the DB no longer has. Its
     * size decides whether the swap arrows appear.
     */
    private final SparseArray<WalletViewData> walletsViewData = new SparseArray<>();

    /**
     * Wallet id shown in the header. 0 means none chosen yet; saveAndShowWallets then picks the
     * first cached key.
     */
    private int currentlyShowingWalletId = 0;
    /**
     * Max charge of the shown wallet, cached by showWallets and onTransactionResponseAvailable. It
     * is the divisor of the progress ratio and the value in the max charge text.
     */
    private int walletMaxCharge;
    /**
     * Balance from the last successful new-packet response. A KO-transaction response reporting
     * this same balance is treated as already applied and skipped.
     */
    private int balanceSatispayPendingTransaction;

    /**
     * Non-null while a send-transactions queue runs. sendPackets refuses to start another, and the
     * queue's termination and failure callbacks set it back to null.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    private final ToastManager toastManager = new ToastManager();

    /**
     * Handle of the separate logcat process started by writeLogFile; onDestroy destroys it,
     * otherwise it would keep writing after the activity is gone.
     */
    private Process logFileProcess = null;

    /**
     * Set while a runtime permission dialog is up, so calls from onStart, device taps or the wifi
     * check don't stack new requests. onRequestPermissionsResult clears it before acting on the
     * outcome.
     */
    private boolean thereIsAPendingRuntimePermissionRequest = false;

    // ------------------------------------------ LIFECYCLE START ------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate - started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        //SharedPreference
        sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // All preference reads and writes in this activity go through this file. Flags such as
        // userPhotoUpdated and the wizard flags are read here and cleared after use.
        editor = sharedPreferences.edit();

        // Instantiates the TextToSpeech object
        textToSpeech = new TextToSpeech(this, status -> {
            // if No error is found then only it will run
            if (status == TextToSpeech.SUCCESS) {
                // To Choose language of speech
                if (Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("fr") || Locale.getDefault().getLanguage().equals("it")) {
                    textToSpeech.setLanguage(Locale.getDefault());
                } else {
                    textToSpeech.setLanguage(Locale.ENGLISH);
                }
            }
        });

        //Initialize app instance ID
        MainActivityUtil.initAppInstanceId(sharedPreferences, editor);

        //Reset the pending payment flag
        editor.putBoolean("THERE_IS_A_PENDING_ZETA_PAYMENT", false);
        // The pending payment flag is reset on every creation, so a value left set by an earlier
        // run doesn't carry into this one.
        editor.apply();

        //DB
        dbManager = DBManager.getInstance(this);
        // The DB opened just above stays open until onDestroy closes it. The log file starts right
        // after, so logcat output covers the rest of startup.
        writeLogFile();

        //Graphics
        walletsLayout = findViewById(R.id.ConcernedPortionOfScreen);
        // Header views of the wallet summary; showWallets fills them from walletsViewData for the
        // shown wallet.
        merchantTextView = findViewById(R.id.txtMerchant);
        balanceTextView = findViewById(R.id.activity_main_balance);
        maxChargeTextView = findViewById(R.id.max_recharge_amount);
        currencyTextView = findViewById(R.id.currency_amount_balance);
        nameAndSurnameTextView = findViewById(R.id.main_activity_user_name);
        leftWalletButton = findViewById(R.id.activity_main_button_left_wallet);
        rightWalletButton = findViewById(R.id.activity_main_button_right_wallet);
        layoutNoDevices = findViewById(R.id.activity_main_no_devices_found_layout);
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_home);
        // The listener always returns false, so Home stays the selected tab and every other tab
        // acts as a button that opens a screen or dialog instead of switching.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()){
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    updateIconNotification();
                    Intent intent = new Intent(this, NotificationListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_menu:
                    // The menu tab toggles the sidebar list: a visible list is hidden, otherwise
                    // initAndMergeToolbarAndSidebar rebuilds and shows it.
                    mRecyclerView = findViewById(R.id.RecyclerView);
                    if (mRecyclerView.isShown()){
                        mRecyclerView.setVisibility(View.GONE);
                    }else{
                        initAndMergeToolbarAndSidebar();
                    }
                    break;
                default:
                    break;
            }

            return false;
        });

        //Broadcast Receivers
        mainActivityBrReceiver = new MainActivityBrReceiver();
        // Both receivers are registered here and unregistered only in onDestroy, so sync requests
        // and HTTP error broadcasts are handled even while the activity is stopped.
        Util.safelyRegisterBroadcastReceiver(this, mainActivityBrReceiver, getMainActivityBroadcastReceiverIntentFilter());
        firebaseBroadcastReceiver = new MainActivityFirebaseReceiver();
        Util.safelyRegisterBroadcastReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter());

        //Drawer (opens when you tap "Menu")
        showSyncButtonInToolbar();
        // Created before onStart runs, because sendPackets and the activation listener ask it
        // whether the phone is online.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        // NFC Manager
        adapter = NfcAdapter.getDefaultAdapter(this);

        // Android 12 (S) and later require an explicit mutability flag; FLAG_MUTABLE lets the
        // system add the tag extras to the intent. Below S, 0 is accepted.
        int pendingIntentMutability = 0;  // tipo di PendingIntent in Android < 12

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntentMutability = PendingIntent.FLAG_MUTABLE;// tipo di PendingIntent in Android 12 o superiore

        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingIntentMutability);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        mFilters = new IntentFilter[]{ndef};
        mTechLists = new String[][]{{NfcA.class.getName(), NdefFormatable.class.getName(), MifareUltralight.class.getName()}};

        Log.d(LOG_TAG, "onCreate - finished");
    }

    @Override
    protected void onRestart(){
        Log.d(LOG_TAG, "onRestart");
        super.onRestart();

        //update sideBar in case of modified photo
        if (sharedPreferences.getBoolean("userPhotoUpdated", false)){
            // The flag is cleared only when the sidebar adapter exists; if the sidebar has not
            // been opened yet, the flag stays set and the header refresh is tried again on the
            // next restart.
            RecyclerView.Adapter adapter = ((RecyclerView) findViewById(R.id.RecyclerView)).getAdapter();
            if (adapter instanceof SidebarAdapter) {
                ((SidebarAdapter) adapter).notifyHeaderChanged();
                editor.putBoolean("userPhotoUpdated", false);
                editor.apply();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart - started");

        //Fermo ForegroundSyncService se è attivo
        stopForegroundSyncService();

        // Either asks for the scan permission, continuing in onRequestPermissionsResult with
        // request code 3, or starts the opening sync whose end continues startup.
        safelyPerformOnStartOperations();

        // Both status checks run alongside the opening sync. Their results call sendPackets, which
        // is dropped if the opening queue is still running.
        if (sharedPreferences.getBoolean("STRIPE_SERVICE_USED", false))
            getStripeRechargeStatus();

        if (sharedPreferences.getBoolean("SATISPAY_SERVICE_USED", false))
            getSatispayRechargeStatus();
    }

    @Override
    protected void onPause() {
        // Foreground dispatch is tied to the resumed state, so it is turned off here and any open
        // NFC scan dialog is closed.
        stopNfc();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");

        // The network watchers registered in continueOnStartOperations are removed on every stop
        // and registered again by the next start.
        if (mobileDataSettingsObserver != null)
            getContentResolver().unregisterContentObserver(mobileDataSettingsObserver);

        //Network
        Util.safelyUnregisterBroadcastReceiver(this, wifiSettingsBroadcastReceiver);

        // A non-null connection fragment means a live BLE connection; it is closed before the BLE
        // service is unbound below.
        if(bleConnectionFragment != null){
            Log.d(LOG_TAG, "bleConnectionFragment is NOT null");
            disconnectClicked();
        }

        if (bleChannel != null){
            try {
                bleChannel.unbindBLEServiceAndResetBLEChannelInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Avvio l'invio in background dei dati salvati in precedenza
        if (dbManager.containsTransactions()){
            // Transactions not yet sent are handed to ForegroundSyncService while the activity is
            // hidden; onStart stops that service again.
            startForegroundSyncService();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "on Destroy");
        Util.safelyUnregisterBroadcastReceiver(this, firebaseBroadcastReceiver);
        Util.safelyUnregisterBroadcastReceiver(this, mainActivityBrReceiver);

        if (logFileProcess != null){
            try {
                logFileProcess.destroy();
            } catch (Exception e){
                Log.e(LOG_TAG, "Errore nella distruzione del processo di scrittura del file di log: " + e.getMessage());
            }
        }

        // Closing the DB here ends the lifetime that began in onCreate; any callback that reaches
        // dbManager after this point finds it closed.
        dbManager.closeDB(this);

        multipleProgressDialogManager.destroyTransactionsProgressDialog();
        textToSpeech.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While connected, back means disconnect unless the fragment has locked the button; it
        // never leaves the activity in that state.
        if (bleConnectionFragment != null) {
            if (!bleConnectionFragment.backButtonIsLocked()) {
                disconnectClicked();
            }
        } else {
            super.onBackPressed();
        }
    }

    // ------------------------------------------ LIFECYCLE END ------------------------------------------

    // ------------------------------------------ PERMISSIONS/IN RUNTIME ------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItemScanRefresh = menu.findItem(R.id.menu_refresh);
        if  (isScanning) setRefreshActionButtonState(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored while connected; returning true marks them handled so nothing
        // else reacts.
        if (bleConnectionFragment != null) return true;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                startBLEScanningSequenceAndBindBleService();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", " + "permission " + Arrays.toString(permissions) + ", " + "grantResult" + Arrays.toString(grantResults));
        thereIsAPendingRuntimePermissionRequest = false;
        // esiti: 1 = concessi, 2 = negati, 3 = negati definitivamente, 4 = richiesta annullata
        switch (requestCode) {
            // Code 2 comes from safelyCheckWifiOrDataEnabled and from
            // DeniedBluetoothAndInternetPermissionsListener. Granted or cancelled re-runs the
            // wifi/data check, denial shows a dialog that asks again, permanent denial shows a
            // dialog that closes the activity.
            case 2:
                switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
                    case 1:
                        safelyCheckWifiOrDataEnabled();
                        break;
                    case 2:
                        showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), new DeniedBluetoothAndInternetPermissionsListener());
                        break;
                    case 3:
                        showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                        break;
                    case 4:
                        safelyCheckWifiOrDataEnabled();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                        return;
                }
                break;
            // Code 3 comes from safelyPerformOnStartOperations and
            // DeniedBackupManagerPermissionsListener. Granted or cancelled resumes the startup
            // sequence; denials follow the same dialog pattern as code 2.
            case 3:
                switch (PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
                    case 1:
                        safelyPerformOnStartOperations();
                        break;
                    case 2:
                        showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), new DeniedBackupManagerPermissionsListener());
                        break;
                    case 3:
                        showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                        break;
                    case 4:
                        safelyPerformOnStartOperations();
                        Log.w(LOG_TAG, "PERMISSIONS_CANCELED. Request code: " + requestCode);
                        break;
                }
                return;
        }
        Log.e(LOG_TAG, "Errore: in onRequestPermissionsResult arriva un request code non previsto");
    }

    // ------------------------------------------ PERMISSIONS/IN RUNTIME END ------------------------------------------

    // ------------------------------------------ NFC START ------------------------------------------

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();

        // Only tag intents from foreground dispatch continue; any other intent delivered to this
        // SINGLE_TOP activity is ignored.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            return;
        }

        // Credentials are looked up for the wallet paired with the device that was tapped before
        // the tag was presented.
        NfcCredentials nfcCredentials = NfcUtils.getNfcCredentials(sharedPreferences, selectedDeviceWalletId);

        // Without valid credentials the tag cannot be read. OK starts the pre-logout sync, whose
        // end opens LoginActivity; Cancel re-enables device taps.
        if (nfcCredentials == null || nfcCredentials.areInvalid()) {
            Log.i(LOG_TAG, "Credenziali NFC non trovate nelle shared preferences oppure non valide");
            showAlertDialog(getString(R.string.nfc_missing_pwd), getString(android.R.string.ok), getString(android.R.string.cancel),
                    (dialogInterface, i) -> sendPackets(new SendTransactionsBeforeLogoutFields()),
                    (dialogInterface, i) -> enableDeviceClick());
            return;
        }

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA nfcA = NfcA.get(tag);

        // Each failing step on the tag shows a read-error toast and returns without calling
        // stopNfc, so dispatch stays enabled and another tag can be presented.
        try {
            nfcA.connect();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in nfcA.connect(): " + e.getMessage());
            ToastManager.showCustomToast(R.string.nfc_read_error, this);
            return;
        }

        ReadTagDTO readTagDTO;

        try {
            // Authenticates with the stored password and acknowledgement, then reads the merchant
            // id and machine id used below.
            readTagDTO = NTAG213_Commands.authenticateAndReadData(nfcA, nfcCredentials.getPwd(), nfcCredentials.getAck());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore nell'interazione col tag: " + e.getMessage());
            ToastManager.showCustomToast(R.string.nfc_read_error, this);
            return;
        }

        // A close failure is only logged, because the data has already been read.
        try {
            nfcA.close();
        } catch (Exception e){
            Log.e(LOG_TAG, "Errore in nfcA.close(): " + e.getMessage());
        }

        // The tag must belong to the same merchant as the device the user tapped; a different
        // merchant stops here with a toast.
        if (readTagDTO.getMerchantId() != selectedDeviceMerchantId) {
            ToastManager.showCustomToast(R.string.nfc_wrong_merchant, this);
            return;
        }

        // The machine named by the tag must already be in the scanned device list; it then goes
        // through the same preliminary check as a tile tap before connecting.
        Device device = DeviceManager.getInstance().getDevice(readTagDTO.getMachineId());

        if (bleChannel == null || device == null) {
            ToastManager.showCustomToast(R.string.nfc_machine_unavailable, this);
        } else {
            if (bleChannel.performPreliminaryDeviceCheck(device)){
                bleChannel.executeBleConnection(device);
            }
        }
    }

    /**
     * Can run more than once: disabling dispatch without an NFC adapter or outside the resumed
     * state throws, and that error is only logged before the dialog is dismissed.
     */
    private void stopNfc() {
        try {
            adapter.disableForegroundDispatch(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in stopNfc: " + e.getMessage());
        }

        if (nfcScanFragment != null) {
            nfcScanFragment.dismiss();
            nfcScanFragment = null;
        }
    }

    // ------------------------------------------ NFC END ------------------------------------------

    // ------------------------------------------ ON START OPERATIONS START ------------------------------------------

    private void safelyPerformOnStartOperations() {
        // Returns at once while a permission dialog is open; onRequestPermissionsResult calls back
        // into this method when that dialog closes.
        if (thereIsAPendingRuntimePermissionRequest) return;

        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.getBluetoothScanPermission())) {
            thereIsAPendingRuntimePermissionRequest = true;
            ActivityCompat.requestPermissions(this, PermissionsUtil.getBluetoothScanPermission(), 3);
            return;
        }

        // Startup continues in continueOnStartOperations when this sync ends, or straight away
        // when the phone is offline.
        sendPackets(new SyncOnAppOpeningFields());
    }

    private void continueOnStartOperations() {
        // With no wallets the create-wallet wizard opens first and the method stops. When
        // CREATE_WALLET_WIZARD_JUST_SHOWN is set the check is skipped once, and the flag is
        // cleared just below, so a later start without wallets shows the wizard again.
        if (dbManager.getAllWallets().size() == 0 && !sharedPreferences.getBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false)) {
            Intent intent = new Intent(this, ScreenSlidePagerActivity.class);
            intent.putExtra("WIZARD_TYPE", WizardType.CREATE_WALLET);
            startActivity(intent);
            return;
        }

        editor.putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", false);
        editor.apply();

        // One-shot flag: cleared before the dialog and speech, so the loyalty card hint appears
        // once per setting of the flag.
        if (sharedPreferences.getBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false)) {
            editor.putBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", false);
            editor.apply();
            showAlertDialog(getString(R.string.earn_points_with_loyalty_card), getString(android.R.string.ok), null);
            try {
                speakWalletCreated();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
            }
        }

        dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(this), Util.getBackupFileName(this));

        // If the shared channel cannot be created, the dialog's OK finishes the activity and the
        // network watchers and device list below are skipped.
        try {
            bleChannel = BLEChannel.getSharedInstance(this);
        } catch (Exception e) {
            showAlertDialog(getString(R.string.ble_default_adapter_null), getString(android.R.string.ok),
                    (dialogInterface, i) -> finish());
            return;
        }

        //Network
        wifiSettingsBroadcastReceiver = new WifiBroadcastReceiver();
        // Both watchers disconnect BLE when wifi and mobile data are both off; onStop removes
        // them.
        Util.safelyRegisterBroadcastReceiver(this, wifiSettingsBroadcastReceiver, NetworkUtils.getWifiIntentFilter());
        mobileDataSettingsObserver = new MobileDataSettingsObserver(new Handler(Looper.getMainLooper()), this);
        getApplicationContext().getContentResolver().registerContentObserver(Settings.Global.getUriFor("mobile_data"), true, mobileDataSettingsObserver);

        // Shows the devices fragment; its view callback, not this method, starts the scan.
        showDevicesFragmentAndStartScanning();
        updateIconNotification();
    }

    // ------------------------------------------ ON START OPERATIONS END ------------------------------------------

    // ------------------------------------------ FOREGROUND SYNC SERVICE START ------------------------------------------

    private void startForegroundSyncService() {
        Intent serviceIntent = new Intent(this, ForegroundSyncService.class);
        startService(serviceIntent);
    }

    private void stopForegroundSyncService() {
        Intent serviceIntent = new Intent(this, ForegroundSyncService.class);
        stopService(serviceIntent);
    }

    // ------------------------------------------ FOREGROUND SYNC SERVICE END ------------------------------------------

    // ------------------------------------------ UI START ------------------------------------------

    private void makeActionDependingOnNumberOfActiveWallets(){
        // Zero wallets shows a hint, one opens its summary directly, two open a chooser; any other
        // count does nothing.
        List<Wallet> activeWallets = dbManager.getAllWallets();
        // The dialog is built for every count but shown only in the two-wallet case.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        switch(activeWallets.size()){
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, activeWallets.get(0).getId());
                break;
            case 2:
                View walletsDialog = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialog.setView(walletsDialog);
                dialog.show();

                ConstraintLayout walletLayoutOne = walletsDialog.findViewById(R.id.layoutWallet1);
                ConstraintLayout walletLayoutTwo = walletsDialog.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchantNameWalletOne = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView merchantCreditWalletOne = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView merchantNameWalletTwo = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView merchantCreditWalletTwo = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet firstWallet;
                Wallet secondWallet;

                firstWallet = activeWallets.get(0);
                merchantNameWalletOne.setText(firstWallet.getName());
                String firstWalletBalanceString = Util.formatToStringAmount(firstWallet.getBalance(), firstWallet.getDecimalPlaces(), firstWallet.getCurrency(), firstWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(merchantCreditWalletOne, firstWalletBalanceString);

                secondWallet = activeWallets.get(1);
                merchantNameWalletTwo.setText(secondWallet.getName());
                String secondWalletBalanceString = Util.formatToStringAmount(secondWallet.getBalance(), secondWallet.getDecimalPlaces(), secondWallet.getCurrency(), secondWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(merchantCreditWalletTwo, secondWalletBalanceString);

                // Each tile gets its own listener bound to its wallet id. The dialog is not
                // dismissed here, because the chosen listener finishes the activity.
                ChosenWalletListener chosenNewWalletListener = new ChosenWalletListener(firstWallet.getId());
                walletLayoutOne.setOnClickListener(chosenNewWalletListener);
                chosenNewWalletListener = new ChosenWalletListener(secondWallet.getId());
                walletLayoutTwo.setOnClickListener(chosenNewWalletListener);

                break;
            default:
                break;
        }
    }

    /**
     * Same chooser as the wallet tab, but the choice opens the gift screen for that wallet.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts(){
        List<Wallet> activeWallets = dbManager.getAllWallets();
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        switch(activeWallets.size()){
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToGiftActivity(this, activeWallets.get(0).getId());
                break;
            case 2:
                View walletsDialog = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialog.setView(walletsDialog);
                dialog.show();

                ConstraintLayout walletLayoutOne = walletsDialog.findViewById(R.id.layoutWallet1);
                ConstraintLayout walletLayoutTwo = walletsDialog.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchantNameWalletOne = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView merchantCreditWalletOne = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView merchantNameWalletTwo = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView merchantCreditWalletTwo = walletsDialog.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet firstWallet;
                Wallet secondWallet;

                firstWallet = activeWallets.get(0);
                merchantNameWalletOne.setText(firstWallet.getName());
                String firstWalletBalanceString = Util.formatToStringAmount(firstWallet.getBalance(), firstWallet.getDecimalPlaces(), firstWallet.getCurrency(), firstWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(merchantCreditWalletOne, firstWalletBalanceString);

                secondWallet = activeWallets.get(1);
                merchantNameWalletTwo.setText(secondWallet.getName());
                String secondWalletBalanceString = Util.formatToStringAmount(secondWallet.getBalance(), secondWallet.getDecimalPlaces(), secondWallet.getCurrency(), secondWallet.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(merchantCreditWalletTwo, secondWalletBalanceString);

                ChosenWalletForGiftsListener chosenNewWalletListener = new ChosenWalletForGiftsListener(firstWallet.getId());
                walletLayoutOne.setOnClickListener(chosenNewWalletListener);
                chosenNewWalletListener = new ChosenWalletForGiftsListener(secondWallet.getId());
                walletLayoutTwo.setOnClickListener(chosenNewWalletListener);
                break;
            default:
                break;
        }
    }

    /**
     * Built again on each opening, with a new SidebarAdapter over the sidebar string array; item
     * clicks come back through onClick(int).
     */
    private void initAndMergeToolbarAndSidebar() {
        RecyclerView recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.VISIBLE);
        SidebarAdapter adapter = new SidebarAdapter(getResources().getStringArray(R.array.sidebar_items), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final Toolbar toolbar = findViewById(R.id.activity_main_tool_bar);
        if (toolbar != null) toolbar.setTitle("");
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.activity_main_drawer_layout);
    }

    /**
     * Installs the toolbar as action bar with an empty title, so onCreateOptionsMenu can add the
     * scan refresh item.
     */
    private void showSyncButtonInToolbar() {
        final Toolbar toolbar = findViewById(R.id.activity_main_tool_bar);
        if (toolbar != null) toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void updateIconNotification(){
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_notifications);
        int badgeColor = ContextCompat.getColor(this, R.color.badge_notifications_color);
        badge.setBackgroundColor(badgeColor);
        // Unread count from the DB drives the badge: hidden at 0, otherwise the number is shown.
        int countNotifications = dbManager.countUnreadNotifications();
        if (countNotifications >0){
            badge.setVisible(true);
            badge.setNumber(countNotifications);
        } else {
            badge.setVisible(false);
        }
    }

    // ------------------------------------------ UI END ------------------------------------------

    // ------------------------------------------ SIDEBAR MENU OPERATIONS START ------------------------------------------

    @Override
    public void onClick(int handlerTag) {
        Log.d(LOG_TAG, "onClick " + handlerTag);
        // Tags come from SidebarAdapter: 1 profile, 2 message to operator, 3 info, 4 manual sync,
        // 5 logout. The drawer is closed after any tag, known or not.
        switch (handlerTag){
            case 1:
                Log.d(LOG_TAG, "PROFILE");
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 2:
                Log.d(LOG_TAG, "MSG TO OPERATOR");
                startActivity(new Intent(this, ChooseMessageTypeActivity.class));
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 3:
                Log.d(LOG_TAG, "INFOS");
                startActivity(new Intent(this, DisclaimerActivity.class));
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 4:
                Log.d(LOG_TAG, "SYNC");
                sendPackets(new SendTransactionsFromSyncFields());
                mRecyclerView.setVisibility(View.GONE);
                break;
            case 5:
                Log.d(LOG_TAG, "LOGOUT");
                // Logout first sends pending transactions; the queue's end opens LoginActivity and
                // finishes this activity, so the sidebar is not hidden here.
                sendPackets(new SendTransactionsBeforeLogoutFields());
                break;
        }
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
    }

    /**
     * Single entry point for server syncs. A call made while a queue runs is dropped, along with
     * whatever its end would have triggered. Offline, the opening sync goes straight to
     * continueOnStartOperations so startup still reaches BLE; every other action only shows a
     * toast.
     */
    private void sendPackets(SendTransactionsTaskFields sendTransactionsTaskFields) {
        Log.d(LOG_TAG, "sendPackets()");

        if (sendTransactionsManager != null) return;

        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            // The manager is created and started on the UI thread, where its responder callbacks
            // also reset the field.
            runOnUiThread(() -> {
                sendTransactionsManager = new SendTransactionsManager(MainActivity.this, dbManager, sendTransactionsTaskFields);
                sendTransactionsManager.executeNextTask();
            });
        } else {
            if (sendTransactionsTaskFields.getAction() == SendTransactionsTaskAction.SYNC_ON_APP_OPENING) {
                continueOnStartOperations();
            } else {
                ToastManager.showCustomToast(R.string.no_networks_available, this);
            }
        }
    }

    // ------------------------------------------ SIDEBAR MENU OPERATIONS END------------------------------------------

    // ------------------------------------------ LOG FILE MANAGEMENT START ------------------------------------------

    private void writeLogFile() {
        String logFileName = Util.createLogFileName(this);

        try {
            File logFile = new File(getFilesDir(), logFileName);

            // An oversized file from earlier runs is deleted before logcat reopens the same path;
            // a smaller file is kept.
            if (logFile.exists() && (logFile.length() > LOG_FILE_MAXIMUM_LENGTH_BYTES))
                logFile.delete();

            // Starts logcat as its own process writing to the file in app storage; the handle is
            // kept so onDestroy can stop it. Any failure is only logged and the app runs without
            // the file.
            logFileProcess = Runtime.getRuntime().exec("logcat -f " + logFile.getAbsolutePath());

        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in writeLogFile(): " + e.getMessage());
        }
    }

    // ------------------------------------------ LOG FILE MANAGEMENT END------------------------------------------

    // ------------------------------------------ UTILITY METHODS START ------------------------------------------

    private void showNoNetworkDialog() {
        String dialogText = String.format(getString(R.string.enable_network), getString(R.string.app_name));
        showAlertDialog(dialogText, getString(android.R.string.ok), null);
    }

    /**
     * Returns the screen to the device list: status bar shown only with wallets, drawer unlocked,
     * connection state cleared, header fragment replaced, and a new DevicesFragment told the
     * wallet count.
     */
    private void showDevicesFragmentAndStartScanning() {
        ConstraintLayout activityMainStatusBar = findViewById(R.id.activity_main_status_bar);
        ConstraintLayout progressBarContainer = findViewById(R.id.progress_bar_container);
        if(dbManager.getAllWallets().size() == 0){
            activityMainStatusBar.setVisibility(View.INVISIBLE);
            progressBarContainer.setVisibility(View.INVISIBLE);
        } else {
            activityMainStatusBar.setVisibility(View.VISIBLE);
            progressBarContainer.setVisibility(View.VISIBLE);
        }
        // unlock the drawer "menu"
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Clearing this field is what back, the options menu and onStop read as 'not connected'.
        bleConnectionFragment = null;
        Bundle extra = new Bundle();

        HeadWalletCreationFragment header = new HeadWalletCreationFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.frameHeadMainLayout, header);

        // The activation speech plays only while there are no wallets.
        if (dbManager.getAllWallets().size() == 0){
            try {
                speakWalletActivation();
            } catch (Exception e){
                Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
            }
        }
        // A commit after the activity's state is saved throws IllegalStateException; it is logged
        // and the header fragment is simply not shown.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, "Errore: tentativo di commit dell'HeadFragment mentre l'app è onStop");
        }
        // Outside a connection the screen may sleep again; showConnectionFragment sets the keep-on
        // flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (dbManager.getAllWallets().size() != 0){
            transaction.hide(header);
        }

        // The new fragment's onDevicesFragmentViewCreated wires the grids, re-enables taps and
        // starts the scan.
        DevicesFragment devicesFragment = new DevicesFragment();
        extra.putInt("NUMBER_OF_WALLETS", dbManager.getAllWallets().size());
        devicesFragment.setArguments(extra);
        transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.activity_main_frame_layout_for_fragment, devicesFragment);
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, "Errore: tentativo di commit del DevicesFragment mentre l'app è onStop");
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Switches to the connection screen for one device: status bar and wallet header hidden,
     * drawer locked closed, screen kept on. If the commit fails because the activity is stopped,
     * the activity finishes.
     */
    private void showConnectionFragment(int balance, Wallet wallet, Device device) {

        Log.d(LOG_TAG, "balance: " + balance);

        ConstraintLayout activityMainStatusBar = findViewById(R.id.activity_main_status_bar);
        activityMainStatusBar.setVisibility(View.GONE);

        // lock the drawer "menu"
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        FragmentTransaction transaction;
        // Non-null from here until disconnectProcess or showDevicesFragmentAndStartScanning clears
        // it; other methods read it as 'connected'.
        bleConnectionFragment = new BLEConnectionFragmentBuilder(device, wallet, balance).build();
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_main_frame_layout_for_fragment, bleConnectionFragment);
        walletsLayout.setVisibility(View.GONE);

        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Errore: tentativo di commit del BLEConnectionFragment mentre l'app è onStop");
            finish();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Nothing happens before continueOnStartOperations has obtained the channel, since the method
     * returns at once on a null channel.
     */
    private void startBLEScanningSequenceAndBindBleService() {
        /* Sequenza per la scansione
         - verifico che il bluetooth sia attivo
         - bindo al servizio BLE
         - svuoto la lista dei device e aggiorno le griglie
         - parto con la scansione
         */

        if (bleChannel == null) return;

        // Bluetooth off ends the sequence with a dialog that opens Bluetooth settings. A null
        // adapter inside the channel throws NullPointerException, which is logged and the sequence
        // carries on.
        try {
            if (!bleChannel.bLEAdapterIsEnabled()) {
                requestBluetoothEnabling();
                return;
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Errore: bleAdapter non ancora (re)inizializzato");
        }

        try {
            bleChannel.bindBLEService(this);
        } catch (Exception e) {
            ToastManager.showCustomToast(R.string.ble_service_unbound, this);
            return;
        }

        // The shared device list is emptied and the 'no devices' view shown before scanning;
        // onScanResultFound swaps the grid back in on the first result.
        DeviceManager.getInstance().deleteAllDevices();
        showNoDevicesDisclaimerAndHideDevicesGrid();
        // The grids exist only after DevicesFragment's view is created; without them no scan
        // starts.
        if (devicesGrid == null) {
            Log.e(LOG_TAG, "Errore: devicesGrid non ancora (re)inizializzato\"");
            return;
        }
        ((DeviceAdapter) devicesGrid.getAdapter()).notifyDataSetChanged();
        ((DeviceInfoAdapter) devicesInfoGrid.getAdapter()).notifyDataSetChanged();
        setRefreshActionButtonState(true);
        isScanning = true;
        // Current wallets and their packets are pushed to the channel before the scan, keyed as
        // built by getKnownLocationCodesAndMerchantIds.
        updateBLEChannelLocationCodesAndMerchantIds();
        try {
            bleChannel.createScannerIfNeededAndStartScanning(10000);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Errore: bleAdapter non ancora (re)inizializzato\"");
        }
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view while scanning; does nothing
     * before the menu exists.
     */
    public void setRefreshActionButtonState(boolean isRefreshing) {
        if (menuItemScanRefresh == null) return;
        if (isRefreshing) {
            menuItemScanRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            menuItemScanRefresh.setActionView(null);
        }
    }

    /**
     * Actions handled by MainActivityBrReceiver; an action added here needs a case there, and a
     * case there needs its action here to be delivered.
     */
    private IntentFilter getMainActivityBroadcastReceiverIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("SYNC_NOTIFICATION");
        intentFilter.addAction("SYNC_PROMOTION_NOTIFICATION");
        intentFilter.addAction("HTTP_ERROR_400_OR_401");
        intentFilter.addAction("server_error");
        intentFilter.addAction("409Flux");
        intentFilter.addAction("http_status_code_unexpected");

        return intentFilter;
    }

    //BLE

    private class ActivateWalletClickListener implements DialogInterface.OnClickListener {

        /**
         * Hex identifiers of the machine that needs activation, taken from
         * selectedDeviceNeedsWalletActivation and held until the user confirms.
         */
        private final String accessToken;
        private final String hexMerchantId;
        private final String hexLocationCode;
        private final String hexMachineId;
        private final String hexPolicyMask;

        ActivateWalletClickListener(String accessToken, String hexMerchantId, String hexLocationCode, String hexMachineId, String hexPolicyMask) {
            this.accessToken = accessToken;
            this.hexMerchantId = hexMerchantId;
            this.hexLocationCode = hexLocationCode;
            this.hexMachineId = hexMachineId;
            this.hexPolicyMask = hexPolicyMask;
        }

        /**
         * On OK shows the activation progress and, when online, runs UserActivationTask with the
         * first existing wallet or null; userActivationTaskCompletedWithResponse later uses that
         * value to tell a first wallet from a later one.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgressDialog(getString(R.string.activation));
            if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                Wallet firstWallet = null;
                if (dbManager.getAllWallets().size() != 0)
                    firstWallet = dbManager.getAllWallets().get(0);

                UserActivationTask userActivationTask = new UserActivationTask(MainActivity.this, firstWallet);
                SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
                runOnUiThread(() -> userActivationTask.execute(new UserActivationTaskParameters(accessToken, hexMerchantId, hexLocationCode, hexMachineId, hexPolicyMask, sharedPreferences)));
            } else {
                showNoNetworkDialog();
            }
            dialog.dismiss();
        }
    }

    /**
     * OK opens the system Bluetooth settings; Cancel only closes the dialog, so scanning waits for
     * the next refresh or device list rebuild.
     */
    private void requestBluetoothEnabling() {

        String dialogText = String.format(getString(R.string.no_bluetooth_dialog_text), getString(R.string.app_name));

        showAlertDialog(dialogText,
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                new RequestBluetoothEnablingClickListener(),
                null);
    }

    /**
     * Common end of a connection, reached from GATT disconnect and connection error: clears the
     * connection state, syncs the transactions just recorded, refreshes wallets from the DB and
     * returns to the device list, which restarts scanning.
     */
    private void disconnectProcess() {
        Log.d(LOG_TAG, "disconnectProcess");
        hideProgressDialog();
        bleConnectionFragment = null;
        sendPackets(new SendTransactionsFromMainFields());
        if (notificationsButton != null) notificationsButton.setVisibility(View.VISIBLE);
        saveAndShowWallets(true);
        showDevicesFragmentAndStartScanning();
    }

    /**
     * Rebuilds header data from the DB. A wallet's balance comes from its latest stored
     * transaction when one exists, else from the wallet row, and the gifts badge shows the
     * promotion counter parsed from that same packet for the shown wallet.
     */
    private void saveAndShowWallets(boolean newActivation) {
        Log.d(LOG_TAG, "saveAndShowWallets()");
        // aggiorno i dati dei wallet salvati; se c'è una Transazione in DB il credito viene preso da quella
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_gifts);
        int badgeColor = ContextCompat.getColor(this, R.color.badge_notifications_color);
        badge.setBackgroundColor(badgeColor);

        for (Wallet wallet : dbManager.getAllWallets()) {

            //inizializzo l'array dei walletViewData appena attivato
            if (walletsViewData.get(wallet.getId()) == null) {
                // The full name is read once per wallet, when its cache entry is created; later
                // name changes don't reach existing entries.
                String fullName = getString(R.string.name_and_surname_placeholder, sharedPreferences.getString("firstName", null), sharedPreferences.getString("lastName", null));

                walletsViewData.append(wallet.getId(), new WalletViewData(fullName, wallet.getName(), wallet.getCurrency(),
                        wallet.getScaleFactor(), wallet.getDecimalPlaces(), wallet.getMaxCharge()));

                Log.d(LOG_TAG, "MaxCharge in saveAndShowWallets =" + wallet.getCurrency() + wallet.getMaxCharge());
            }

            // Transactions are looked up by location code and merchant id, the same pair that
            // identifies the wallet elsewhere in this class.
            Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(wallet.getLocationCode(), wallet.getMerchantId());

            String currentPacket;

            if (lastTransaction == null) {
                walletsViewData.get(wallet.getId()).setBalance(wallet.getBalance());
                currentPacket = wallet.getAccessPacket63bytes();

            } else {
                walletsViewData.get(wallet.getId()).setBalance(lastTransaction.getBalance());
                currentPacket = (lastTransaction.getPacket());
            }

            AccessPacketParserWithWalletInfo packetParser = new AccessPacketParserWithWalletInfo(wallet, currentPacket);

            if (currentlyShowingWalletId == wallet.getId()) {
                badge.setNumber(packetParser.getPromotionCounter());
            }
        }

        // With no cached wallets nothing is drawn. Otherwise the first cached key becomes current
        // when none is chosen; SparseArray keeps keys sorted, so that is the lowest wallet id.
        if (walletsViewData.size() == 0) return;
        if (currentlyShowingWalletId == 0) currentlyShowingWalletId = walletsViewData.keyAt(0);
        showWallets();
    }

    /**
     * Same pass as saveAndShowWallets, but it also refreshes max charge and leaves a wallet
     * without transactions at its cached balance; then it draws the shown wallet: bar, swap
     * arrows, merchant, balance, max charge, currency and name.
     */
    private void showWallets() {
        // aggiorno i dati dei wallet salvati; se c'è una Transazione in DB il credito viene preso da quella
        String currency;
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_gifts);
        int badgeColor = ContextCompat.getColor(this, R.color.badge_notifications_color);
        badge.setBackgroundColor(badgeColor);
        for (Wallet wallet : dbManager.getAllWallets()) {

            //inizializzo l'array dei walletViewData appena attivato
            if (walletsViewData.get(wallet.getId()) == null) {

                String fullName = getString(R.string.name_and_surname_placeholder,
                        sharedPreferences.getString("firstName", null),
                        sharedPreferences.getString("lastName", null));

                walletsViewData.append(wallet.getId(),
                        new WalletViewData(fullName, wallet.getName(), wallet.getCurrency(),
                                wallet.getScaleFactor(), wallet.getDecimalPlaces(), wallet.getMaxCharge()));
            }

            //Aggiornare il maxcharge
            walletsViewData.get(wallet.getId()).setMaxCharge(wallet.getMaxCharge());

            Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(wallet.getLocationCode(), wallet.getMerchantId());

            String currentPacket;

            // Without a stored transaction the cached balance is kept as is, unlike
            // saveAndShowWallets, which resets it from the wallet row.
            if (lastTransaction == null) {
                currentPacket = wallet.getAccessPacket63bytes();
            } else {
                walletsViewData.get(wallet.getId()).setBalance(lastTransaction.getBalance());
                currentPacket = lastTransaction.getPacket();
            }

            AccessPacketParserWithWalletInfo packetParser =
                    new AccessPacketParserWithWalletInfo(wallet, currentPacket);

            if (currentlyShowingWalletId == wallet.getId()) {
                badge.setNumber(packetParser.getPromotionCounter());
            }

        }

        ProgressBar concernedIndicator = findViewById(R.id.wallet_main_indicator);
        // The assignment in the condition caches the max charge for the text below. Example:
        // balance 1200, max 2000 gives 1200 * 75 / 2000 = 45; a max of 0 leaves the bar empty.
        int ratioBalanceOnPacketMax = (walletMaxCharge = walletsViewData.get(currentlyShowingWalletId).getMaxCharge()) != 0 ? (walletsViewData.get(currentlyShowingWalletId).getBalance() * MAX_VALUE_FIRST_PROGRESS) / walletMaxCharge : 0;

        // Primary progress fills the whole bar; the balance share drawn on top is the secondary
        // progress computed above.
        concernedIndicator.setProgress(MAX_VALUE_FIRST_PROGRESS);
        concernedIndicator.setSecondaryProgress(ratioBalanceOnPacketMax);
        walletsLayout.setVisibility(View.VISIBLE);

        // Swap arrows are set up only with exactly two cached wallets; with one wallet their
        // visibility is left as the layout has it.
        if (walletsViewData.size() == 2) {
            leftWalletButton.setVisibility(View.VISIBLE);
            rightWalletButton.setVisibility(View.VISIBLE);
            leftWalletButton.setOnClickListener(new SwapWalletListener());
            rightWalletButton.setOnClickListener(new SwapWalletListener());
        }

        merchantTextView.setText(walletsViewData.get(currentlyShowingWalletId).getMerchantName());

        // Amounts are formatted with an empty currency because the currency has its own text view.
        String balanceString = Util.formatToStringAmount(walletsViewData.get(currentlyShowingWalletId).getBalance(), walletsViewData.get(currentlyShowingWalletId).getDecimalPlaces(), "");
        String maxChargeString = Util.formatToStringAmount(walletMaxCharge, walletsViewData.get(currentlyShowingWalletId).getDecimalPlaces(), "");

        currency = walletsViewData.get(currentlyShowingWalletId).getCurrency();

        balanceTextView.setText(getString(R.string.wallet_amount, balanceString));
        maxChargeTextView.setText(getString(R.string.max_charge, maxChargeString, currency));

        currencyTextView.setText(walletsViewData.get(currentlyShowingWalletId).getCurrency());
        nameAndSurnameTextView.setText(walletsViewData.get(currentlyShowingWalletId).getUserNameAndSurname());
    }

    private void showNoDevicesDisclaimerAndHideDevicesGrid() {
        setNoDevicesDisclaimerOn(true);
    }

    private void hideNoDevicesDisclaimerAndShowDevicesGrid() {
        setNoDevicesDisclaimerOn(false);
    }

    /**
     * The disclaimer and the fragment frame are mutually exclusive: true shows the disclaimer and
     * hides the frame, false the reverse.
     */
    private void setNoDevicesDisclaimerOn(Boolean flag) {
        layoutNoDevices.setVisibility(flag ? View.VISIBLE : View.GONE);

        FrameLayout fragmentLayout = findViewById(R.id.activity_main_frame_layout_for_fragment);
        fragmentLayout.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    /**
     * Ends the scanning state and replaces any pending connection listener with the no-op one.
     */
    private void resetScanRelatedMainActivityVariables() {
        isScanning = false;
        setRefreshActionButtonState(false);
        stopScanListener = new DummyStopScanListener();
    }

    /**
     * Called after wallets or their packets change (activation, sync, recharges) so the channel
     * sees current data; the map is built even when the channel is still null.
     */
    public void updateBLEChannelLocationCodesAndMerchantIds() {
        Map<String, AccessPacketsSet> knownLocationCodesAndMerchantIds = getKnownLocationCodesAndMerchantIds();
        if (bleChannel == null) return;
        bleChannel.setKnownAccessPackets(knownLocationCodesAndMerchantIds);
    }

    // ------------------------------------------ UTILITY METHODS END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF DEVICES FRAGMENT LISTENER START ------------------------------------------

    @Override
    public void onDevicesFragmentViewCreated(GridView devicesInfo, GridView devicesGrid) {
        // Each new DevicesFragment hands in its grids: the device list is cleared, both grids
        // bound to adapters over the same DeviceManager list, and taps enabled. The scan call at
        // the end runs even with a null channel, but then returns at once.
        Log.d(LOG_TAG, toString() + "takeViewsReferencesAndConfigureDevicesGrid");
        if (bleChannel != null) {
            try {
                DeviceManager.getInstance().deleteAllDevices();
                DeviceInfoAdapter devicesInfoAdapter = new DeviceInfoAdapter(DeviceManager.getInstance().getAllDevices());
                DeviceAdapter devicesAdapter = new DeviceAdapter(DeviceManager.getInstance().getAllDevices());

                devicesInfo.setAdapter(devicesInfoAdapter);
                devicesGrid.setAdapter(devicesAdapter);

                this.devicesInfoGrid = devicesInfo;
                this.devicesGrid = devicesGrid;

                enableDeviceClick();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore: in onDevicesFragmentViewCreated: " + e.getMessage());
            }
        }
        // la scansione parte solo dopo aver configurato le griglie
        startBLEScanningSequenceAndBindBleService();
    }

    // ------------------------------------------ IMPLEMENTATION OF DEVICES FRAGMENT LISTENER END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF CONNECTION FRAGMENT LISTENER START ------------------------------------------

    @Override
    public void selectionClicked(int selection, int preselection) {

        // Four hex digits of selection, then two of preselection: selection 9 with preselection 0
        // gives "000900", selection 26 gives "001A00".
        String packet = String.format("%04X", selection) + String.format("%02X", preselection);
        bleChannel.writeSelectionPacket(packet);

    }

    @Override
    public void selectionAndPreselectionClicked(Integer preselection, int selection) {
        // Maps the grid position to a selection number: no preselection adds 1, preselection 1
        // adds 7, preselection 2 adds 13. Example: position 2 with preselection 1 sends selection
        // 9; any other preselection is only logged.
        if (preselection == null) {
            selectionClicked(selection + 1, 0);
        } else {
            switch (preselection) {
                case 1:
                    selectionClicked(selection + 7, 0);
                    break;
                case 2:
                    selectionClicked(selection + 13, 0);
                    break;
                default:
                    Log.e(LOG_TAG, "Preselezione imprevista: " + preselection);
                    break;
            }
        }

    }

    @Override
    public void disconnectClicked() {

        Log.d(LOG_TAG, "disconnectClicked");
        if (bleChannel == null) {
            Log.e(LOG_TAG, "Errore, click su disconnect ma bleChannel == null");
            return;
        }
        bleChannel.unsubscribeFromBLECharacteristicsAndDisconnect();
    }

    // ------------------------------------------ IMPLEMENTATION OF CONNECTION FRAGMENT LISTENER END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF NFC SCAN FRAGMENT LISTENER START ------------------------------------------

    @Override
    public void onNfcFragmentDismiss() {
        // Closing the NFC dialog turns dispatch off and restores the device taps disabled by the
        // tap that opened it.
        stopNfc();
        enableDeviceClick();
    }

    // ------------------------------------------ IMPLEMENTATION OF NFC SCAN FRAGMENT LISTENER END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF BLE_CHANNEL LISTENER START ------------------------------------------

    @Override
    public void onScanFailed(int errorCode) {
        // Per i codici 2, 3 e 4 viene mostrato un toast; con il codice 1 non si fa nulla,
        // con tutti gli altri si resetta lo stato della scansione.
        runOnUiThread(() -> {
            switch (errorCode) {
                case 1:
                    return;
                case 2:
                    ToastManager.showCustomToast(R.string.ble_scan_failed_status_2, this);
                    break;
                case 3:
                    ToastManager.showCustomToast(R.string.ble_scan_failed_status_3, this);
                    break;
                case 4:
                    ToastManager.showCustomToast(R.string.ble_scan_failed_status_4, this);
                    break;
                default:
                    break;
            }
            resetScanRelatedMainActivityVariables();
        });
    }

    @Override
    public void onScanResultFound(ScanResult scanResult) {
        // The first result replaces the 'no devices' disclaimer with the device grid.
        if (findViewById(R.id.activity_main_frame_layout_for_fragment).getVisibility() != View.VISIBLE)
            hideNoDevicesDisclaimerAndShowDevicesGrid();
        if ((devicesInfoGrid == null) || (devicesGrid == null)) return;

        // When the stored app_name preference equals the fixed name in the check, at most one
        // device whose merchant id is not 169 is removed per result; the loop stops after the
        // first removal.
        if (sharedPreferences.getString("app_name", null).equals("Speak Dia")) {
            List<Device> devices = DeviceManager.getInstance().getAllDevices();
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAdvertisementParser().getMerchantId() != 169) {
                    devices.remove(i);
                    break;
                }
            }
        }
        ((DeviceAdapter) devicesGrid.getAdapter()).notifyDataSetChanged();
        ((DeviceInfoAdapter) devicesInfoGrid.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onScanStopped() {
        // The listener runs first so a connection waiting for the scan to end can start; scan
        // state is reset after.
        stopScanListener.scannerStopped();
        resetScanRelatedMainActivityVariables();

        // With devices found nothing else happens; otherwise the GPS prompt is offered unless
        // declined for good, and the disclaimer is shown.
        if (DeviceManager.getInstance().devicesWereFound()) return;

        boolean dontAskAgainGps = sharedPreferences.getBoolean("DONT_ASK_AGAIN_GPS", false);
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!dontAskAgainGps && (manager != null) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showAlertDialog(getString(R.string.gps_is_disabled), getString(android.R.string.ok), getString(android.R.string.cancel),
                    getString(R.string.dont_ask_again), new EnableGpsClickListener(), null, new DontAskAgainGpsClickListener());
        }
        showNoDevicesDisclaimerAndHideDevicesGrid();
    }

    @Override
    public void onBleServiceBind() {
        // Service callbacks may arrive off the main thread; the follow-up runs on the UI thread
        // because it touches views and preferences.
        runOnUiThread(this::sendPacketsAndStartScanning);
    }

    private void sendPacketsAndStartScanning() {
        // azzero la scadenza dei social drinks scaduti se nessun pacchetto ha più una promozione percentuale
        for (Wallet wallet : dbManager.getAllWallets()) {
            int walletId = wallet.getId();
            if (Util.socialDrinksExpired(sharedPreferences, walletId)) {
                AccessPacketParser packetParser40 = new AccessPacketParserBuilder(wallet.getAccessPacket40bytes()).build();
                AccessPacketParser packetParser63 = new AccessPacketParserBuilder(wallet.getAccessPacket63bytes()).build();
                // A wallet keeps its expiration only while either stored packet still has a
                // percent promotion; a packet that cannot be parsed counts as having none.
                if (!((packetParser40 != null && packetParser40.hasPerCentPromotion()) || (packetParser63 != null && packetParser63.hasPerCentPromotion()))) {
                    Util.storeSocialDrinksExpirationTime(editor, walletId, null);
                }
            }
        }
        // Despite the method name no packets are sent here; it only cleans the expirations and
        // starts the scan sequence.
        startBLEScanningSequenceAndBindBleService();
    }

    @Override
    public void indexOutOfBoundExceptionThrown() {
        runOnUiThread(() -> ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this));
    }

    @Override
    public void selectedDeviceNeedsWalletActivation(String hexMachineId, String hexLocationCode, String hexPolicyMask, String hexMerchantId) {
        String accessToken = Util.getStoredAccessToken(sharedPreferences);
        // OK starts activation for this machine; Cancel rebuilds the device list.
        showAlertDialog(getString(R.string.mustActivation), getString(android.R.string.ok), getString(android.R.string.cancel), new ActivateWalletClickListener(accessToken, hexMerchantId, hexLocationCode, hexMachineId, hexPolicyMask), new RefreshDevicesFragmentListener());
    }


    @Override
    public Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds() {
        // Keys are "locationCode.merchantId", so location 12 with merchant 34 gives "12.34". Each
        // value holds the wallet id, both stored packets and the packet of the latest stored
        // transaction, or null without one. Two wallets with the same pair share a key and the
        // later one wins.
        Map<String, AccessPacketsSet> knownLocationCodesAndMerchantIds = new HashMap<>(2);

        for (Wallet wallet : dbManager.getAllWallets()) {

            Long locationCode = wallet.getLocationCode();
            Long merchantId = wallet.getMerchantId();
            String key = locationCode.toString()+"."+merchantId.toString();
            int walletId = wallet.getId();

            String packet40 = wallet.getAccessPacket40bytes();
            String packet63 = wallet.getAccessPacket63bytes();
            String lastPacket = null;
            Transazione lastTransact = dbManager.findLastTransactionByLocAndMid(locationCode, merchantId);

            if (lastTransact != null) {
                lastPacket = lastTransact.getPacket();

            }

            AccessPacketsSet packetsSet = new AccessPacketsSet(walletId, packet40, packet63, lastPacket);
            knownLocationCodesAndMerchantIds.put(key, packetsSet);
        }
        return knownLocationCodesAndMerchantIds;
    }

    @Override
    public void onConnectionStarted() {
        showProgressDialog(getString(R.string.connecting_customized));
    }

    @Override
    public void waitStopScanToStartConnection(BLEConnectionService service, Device device) {
        // The connection is deferred: the listener set here starts it in onScanStopped and is then
        // replaced by the no-op one.
        onConnectionStarted();
        stopScanListener = new ConnectionStartingScanListener(service, device);
    }

    @Override
    public void onBleServiceUnbind() {
        Log.e(LOG_TAG, "onBleServiceUnbind()");
        runOnUiThread(() -> ToastManager.showCustomToast(R.string.ble_service_unbound, MainActivity.this));
    }

    @Override
    public void infoRequired(int machineId) {
        Intent intent = new Intent(this, MachineInfoActivity.class);
        intent.putExtra("machineId", machineId);
        startActivity(intent);
    }

    /**
     * Returns false while a permission dialog is pending, or after asking for the scan permission,
     * whose result comes back with request code 2.
     */
    @Override
    public boolean safelyCheckWifiOrDataEnabled() {
        // Verifica che il device abbia il wifi attivo oppure i dati cellulari attivi.
        if (thereIsAPendingRuntimePermissionRequest) return false;

        if (!PermissionsUtil.hasPermissions(this, PermissionsUtil.getBluetoothScanPermission())) {
            thereIsAPendingRuntimePermissionRequest = true;
            ActivityCompat.requestPermissions(this, PermissionsUtil.getBluetoothScanPermission(), 2);
            return false;
        }

        boolean wifiOn, mobileDataOn;
        // Only these exact values count as on: 11 from getWifiStatus, 1 from getMobileDataStatus;
        // any other value counts as off.
        wifiOn = (NetworkUtils.getWifiStatus(this) == 11);
        mobileDataOn = (NetworkUtils.getMobileDataStatus(this) == 1);
        boolean result = wifiOn || mobileDataOn;
        // Both off shows a dialog whose OK rebuilds the device list.
        if (!result) {
            showAlertDialog(getString(R.string.activity_main_switch_on_wifi_or_data), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
        return result;

    }

    @Override
    public void notifyMachineNotEnabled() {
        runOnUiThread(() -> {
            ToastManager.showCustomToast(R.string.machineDisable, MainActivity.this);
            showDevicesFragmentAndStartScanning();
        });
    }

    @Override
    public void invalidAccessPacketFound() {
        // Online, a sync replaces the invalid packet and its queue end rebuilds the device list;
        // offline, the dialog's OK rebuilds it.
        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            sendPackets(new SendTransactionsForInvalidPacketFields());
        } else {
            showAlertDialog(getString(R.string.no_network_with_pending_empty_packet), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
    }

    @Override
    public void errorPacketFound() {
        // OK on this dialog resets app data and opens LoginActivity.
        showAlertDialog(getString(R.string.FFFFFF_packet_from_server), getString(android.R.string.ok), new Error409NewFluxListener());
    }

    @Override
    public void perCentDiscountExpired(long locationCode, long merchantId) {
        // Same pattern as invalidAccessPacketFound; the
        // PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION queue end rebuilds the device list.
        if (internetConnectivityMonitor.phoneIsConnectedToInternet()) {
            sendPackets(new PercentDiscountDeactivationOnBleConnectionFields());
        } else {
            showAlertDialog(getString(R.string.no_network_with_pending_empty_packet), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
        }
    }

    @Override
    public void policyMaskActivationRequired() {
        showAlertDialog(getString(R.string.policy_mask_activation_required), getString(android.R.string.ok), new RefreshDevicesFragmentListener());
    }

    /**
     * Both grids must already be set. Tap listeners call this first so one tap cannot start a
     * second action while the first is in progress.
     */
    public void disableDeviceClick() {
        devicesGrid.setOnItemClickListener(null);
        devicesInfoGrid.setOnItemClickListener(null);
    }

    public void enableDeviceClick() {
        devicesGrid.setOnItemClickListener(new ClickOnSelfBlueDeviceListener());
        devicesInfoGrid.setOnItemClickListener(new ClickOnSelfBlueDeviceInfoListener());
    }

    @Override
    public void onGattConnected(Device device) {
        Log.d(LOG_TAG, "onGattConnected");
        // Starts from the latest stored transaction's balance for the device's location and
        // merchant, else the wallet row. A device without a matching wallet is disconnected with
        // an error toast.
        runOnUiThread(() -> {

            AdvertisementParser advertisementParser = device.getAdvertisementParser();

            long locationCode = advertisementParser.getLocationCode();
            long merchantId = advertisementParser.getMerchantId();
            int transactionBalanceByLocAndMid = 0;
            Transazione transaction = dbManager.findLastTransactionByLocAndMid(locationCode, merchantId);
            Wallet balanceTmpWallet = dbManager.findWalletByLocAndMid(locationCode, merchantId);

            if (balanceTmpWallet == null) {
                Log.i(LOG_TAG, "UnexpectedException: Wallet with locationId " + locationCode + "and merchantId " + merchantId + " not found");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this);
                return;
            }

            if (transaction != null) {
                transactionBalanceByLocAndMid = transaction.getBalance();
                Log.d(LOG_TAG, "transactionBalanceByLocAndMid: " + transactionBalanceByLocAndMid);
            } else {
                transactionBalanceByLocAndMid = balanceTmpWallet.getBalance();
                Log.d(LOG_TAG, "balance WALLET: " + transactionBalanceByLocAndMid);
            }

            // The frame must be visible before the connection fragment is placed in it.
            setNoDevicesDisclaimerOn(false);
            showConnectionFragment(transactionBalanceByLocAndMid, balanceTmpWallet, device);
            hideProgressDialog();
        });
    }

    /**
     * Turns one response packet into a stored transaction: validate, find the wallet through the
     * old packet, compute the new balance from the type, save, then refresh the connection screen,
     * bar and badges. All of it runs on the UI thread.
     */
    @Override
    public void onTransactionResponseAvailable(String oldPacket, String packet) {
        Log.d(LOG_TAG, "onBleDataAvailable");
        runOnUiThread(() -> {
            if (oldPacket == null) {
                Log.e(LOG_TAG, "Errore: in bleDataAvailable() oldPacket = null");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this);
                return;
            }

            // Packets carrying a flavour-specific error are handled by MDBUtil and stop processing
            // here.
            if (MDBUtil.packetHasFlavourSpecificError(packet, bleConnectionFragment)) return;

            // A packet already stored is ignored, so a repeated response cannot be recorded twice.
            if (dbManager.containsTransactionWithPacket(packet)) {
                Log.e(LOG_TAG, "Errore: ricevuto pacchetto duplicato: " + packet);
                return;
            }

            // The old packet identifies the wallet by location code and merchant id; the new one
            // is parsed with that wallet's settings.
            AccessPacketParser oldPacketParser = new AccessPacketParserBuilder(oldPacket).build();

            long merchantId = oldPacketParser.getMerchantId();
            long locationCode = oldPacketParser.getLocationCode();

            Wallet wallet = dbManager.findWalletByLocAndMid(locationCode, merchantId);
            if (wallet == null) {
                Log.e(LOG_TAG, "Errore: Wallet with locationId " + locationCode + "and merchantId " + merchantId + " not found");
                disconnectClicked();
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, MainActivity.this);
                return;
            }

            AccessPacketParserWithWalletInfo newPacketParser = new AccessPacketParserWithWalletInfo(wallet, packet);
            int type = newPacketParser.getTransactionType();
            int decimalPlaces = wallet.getDecimalPlaces();
            int currentWalletId = wallet.getId(); // current wallet
            String currency = wallet.getCurrency();
            int scaleFactor = wallet.getScaleFactor();
            int discount = newPacketParser.getDiscount();
            int transactionId = newPacketParser.getTransactionId();
            int itemCode = newPacketParser.getItemCode();
            int balance = 0;
            // Example: corrected price 50 with scale factor 10 gives itemPrice 500 and credit 50;
            // a purchase on balance 2000 leaves 1500, while a recycle leaves 2050.
            long itemPrice = newPacketParser.getCorrectedItemPrice() * scaleFactor;
            long credit = newPacketParser.getCorrectedItemPrice();
            long policy = newPacketParser.getPolicy();
            long machineCode = newPacketParser.getMachineCode();
            String hash = newPacketParser.getEncryptedHashCode();
            String lastBleInteractionPacket = packet;

            Log.d(LOG_TAG, "currentWalletId: " + currentWalletId);

            // Starting balance chains from the last stored transaction, so each response builds on
            // the balance the previous one saved.
            Transazione lastTransaction = dbManager.findLastTransactionByLocAndMid(locationCode, merchantId);

            if (lastTransaction == null) {
                balance = wallet.getBalance();

            } else {
                balance = lastTransaction.getBalance();
            }

            String toastText;
            SelfBlueTransactionType currentType = SelfBlueTransactionType.getEnumForCode(type);
            if (currentType == null) {
                toastText = getString(R.string.unrecognized_type);
                Log.e(LOG_TAG, "Errore: currentType NON riconosciuto");
            } else switch (currentType) {
                case ACQUISTO_SU_VENDING_MACHINE:
                    // For an old packet of any length other than 80, the characters at index 93 of
                    // both packets are compared; a change adds the bonus recycle line to the
                    // toast.
                    if (oldPacket.length() != 80) {
                        Log.d(LOG_TAG, oldPacket.substring(93, 94) + packet.substring(93, 94));
                        if (!oldPacket.substring(93, 94).equals(packet.substring(93, 94)))
                            toastText = getString(R.string.product_select) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency) + "\n" +
                                    getString(R.string.bonus_recycle) + ": + 1";
                        else
                            toastText = getString(R.string.product_select) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency);
                    } else
                        toastText = getString(R.string.product_select) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency);
                    // Purchases subtract the scaled price; cash, bonus and refund add it;
                    // recycling adds the unscaled credit; an unrecognised type leaves the balance
                    // unchanged.
                    balance -= itemPrice;
                    break;
                case RICARICA_CONTANTI:
                    toastText = getString(R.string.coin_inserted) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency);
                    balance += itemPrice;
                    MDBUtil.cashRechargeDone(bleConnectionFragment);
                    break;
                case RICARICA_OMAGGIO:
                    toastText = getString(R.string.bonus_recharge) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency);
                    balance += itemPrice;
                    break;
                case RICICLO:
                    toastText = getString(R.string.recycle) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency);
                    balance += credit;
                    break;
                case RIMBORSO_VIA_VENDING_MACHINE:
                    toastText = getString(R.string.vending_machine_refund) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency);
                    balance += itemPrice;
                    MDBUtil.cashRefundDone(bleConnectionFragment);
                    break;
                default:
                    toastText = getString(R.string.unrecognized_type) + ": " + Util.formatToStringAmount((int) itemPrice, decimalPlaces, currency);
                    break;
            }

            // The current time becomes the transaction's timestamp argument.
            Date toBeUsedAsId = new Date();
            Transazione transaction = new Transazione(
                    -1,
                    currentWalletId,
                    type,
                    transactionId,
                    toBeUsedAsId.getTime(),
                    merchantId,
                    itemCode,
                    itemPrice,
                    machineCode,
                    locationCode,
                    discount,
                    balance,
                    hash,
                    lastBleInteractionPacket,
                    policy
            );

            // se il pacchetto è vuoto non lo salvo in database
            if (packet.isEmpty()) {
                // Returning here also skips the toast, the disconnect on an invalid packet and
                // every UI update below.
                return;
            }

            // The balance saved here is what findLastTransactionByLocAndMid returns for the next
            // response, header refresh or connection.
            dbManager.insertTransaction(transaction, currentWalletId);
            //la transazione viene salvata anche sulla tabella delle temporanee.

            dbManager.insertTempTransaction(transaction);

            // Any failure, including a missing connection fragment, only skips the toast; the
            // transaction is already saved.
            try {
                int toastColour = ContextCompat.getColor(this, bleConnectionFragment.getUnresolvedColor());
                if (newPacketParser.isNotValid()) {
                    ToastManager.showColouredToast(toastColour, getString(R.string.empty_packet_on_ble_connection), this, false);
                } else {
                    ToastManager.showColouredToast(toastColour, toastText, this, false);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error: ToastManager.showCustomToast - " + e.getMessage());
            }

            // An invalid new packet is still stored above; the connection is then closed.
            if (newPacketParser.isNotValid()) {
                disconnectClicked();
                return;
            }

            if (bleConnectionFragment != null) {
                try {
                    bleConnectionFragment.resetRemainingTime();
                    bleConnectionFragment.setCreditWithFixedDefaultScaleFactor(balance);
                    bleConnectionFragment.updateFreeDrinksBadge(packet);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: bleDataAvailable, dati salvati, eccezione durante l'aggiornamento di bleConnectionFragment - " + e.getMessage());
                }
            }

            ProgressBar concernedIndicator = findViewById(R.id.wallet_main_indicator);
            int currentWalletBalance = 0;
            int ratioBalanceOnPacketMax = 0;
            try {
                currentWalletBalance = walletsViewData.get(currentlyShowingWalletId).getBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                walletMaxCharge = walletsViewData.get(currentlyShowingWalletId).getMaxCharge();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Eccezione in getMaxCharge" + e.getMessage());
            }

            // Uses the shown wallet's view balance, not the balance just computed. With a max
            // charge of 0 the ratio stays 0.
            if (walletMaxCharge != 0)
                ratioBalanceOnPacketMax = (currentWalletBalance * MAX_VALUE_FIRST_PROGRESS) / walletMaxCharge;

            concernedIndicator.setProgress(MAX_VALUE_FIRST_PROGRESS);
            concernedIndicator.setSecondaryProgress(ratioBalanceOnPacketMax);

            // aggiornamento del badge dei regali
            bottomNavigationView = findViewById(R.id.bottom_navigation_view);
            BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_gifts);
            int badgeColor = ContextCompat.getColor(this, R.color.primaryColor);
            badge.setBackgroundColor(badgeColor);
            // The gifts badge changes only for free-drinks packets: counter 0 hides it, otherwise
            // the count is shown.
            if (newPacketParser.hasFreeDrinksPromotion()) {
                int counter = newPacketParser.getPromotionCounter();
                if (counter == 0) badge.setVisible(false);
                else badge.setNumber(counter);
            }

            // A percent promotion whose counter drops from non-zero to zero with this packet ends
            // the connection and warns the user.
            if ((oldPacketParser.hasPerCentPromotion()) && (oldPacketParser.getPromotionCounter() != 0) && (newPacketParser.getPromotionCounter() == 0)) {
                disconnectClicked();
                showAlertDialog(getString(R.string.free_drinks_finished_warning), getString(android.R.string.ok), null);
            }

            // When the packet reports no remaining transactions, the user is told by dialog and
            // speech.
            if (newPacketParser.getRemainingTransactions() == 0) {
                showAlertDialog(getString(R.string.dialog_message_after_five_transactions), getString(android.R.string.ok), null);
                try {
                    speakAfterFiveTransactions();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
                }
            }
        });
    }

    /**
     * GATT disconnect and connection error both end in disconnectProcess on the UI thread.
     */
    @Override
    public void onGattDisconnected() {
        runOnUiThread(this::disconnectProcess);
    }

    @Override
    public void onGattConnectionError() {
        runOnUiThread(this::disconnectProcess);
    }

    // ------------------------------------------ IMPLEMENTATION OF BLE_CHANNEL LISTENER END------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF LOGOUT TASK RESPONDER START------------------------------------------

    @Override
    public void logoutStarted() {
        showProgressDialog();
    }

    /**
     * Only result "OK" wipes local data and resumes the queue, whose end opens LoginActivity. A
     * body that doesn't map, or any other result, goes through logoutFailedWithException.
     */
    @Override
    public void logoutSucceeded(String responseBody) {

        Log.d(LOG_TAG, "LogoutTask succeeded: responseBody = " + responseBody);

        LogoutResponseDTO logoutResponse;
        try {
            logoutResponse = new Gson().fromJson(responseBody, LogoutResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            logoutFailedWithException(e);
            return;
        }

        // tutto ok
        String result = logoutResponse.getResult();
        if ((result != null) && result.equals("OK")) {

            ToastManager.showCustomToast(String.format(getString(R.string.cheers), getString(R.string.app_name)), this);
            Util.resetApplicationData(this, dbManager);
            if (sendTransactionsManager != null) {
                runOnUiThread(() -> sendTransactionsManager.executeNextTask());
            }
        } else {
            logoutFailedWithException(new Exception("Response inaspettata: result = " + result));
        }
    }

    /**
     * Any failure ends the queue: the manager reference is dropped so a new sync can start, then
     * 400/401 clear the token and exit, 409 shows the logged-elsewhere dialog, 500 toasts, others
     * show the generic error.
     */
    @Override
    public void logoutFailedWithHttpStatusCode(int statusCode) {
        Log.d(LOG_TAG, "logoutFailedWithHttpStatusCode = " + statusCode);

        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        switch (statusCode) {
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
                Log.e(LOG_TAG, "Errore: statusCode IMPREVISTO: " + statusCode);
                manageUnexpectedHttpError();
                break;
        }
    }

    @Override
    public void logoutFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: task fallisce per eccezione: " + e.getMessage());
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        // A connection failure gets its own toast; any other exception gets the generic unexpected
        // error.
        if (e instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            hideProgressDialog();
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            manageUnexpectedHttpError();
        }
    }


    private void serverError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.internalServerError, this);
    }

    /**
     * OK resets app data and replaces this activity with LoginActivity.
     */
    public void error409NewFlux() {
        hideProgressDialog();
        showAlertDialog(
                String.format(getString(R.string.logged_in_elsewhere), getString(R.string.app_name)),
                getString(android.R.string.ok),
                new Error409NewFluxListener());
    }

    private void manageUnexpectedHttpError() {
        hideProgressDialog();
        ToastManager.showCustomToast(R.string.unexpected_error, this);
    }

    private void walletConflict(String errorBody) {
        // Conflitto in fase di attivazione del portafoglio: il comportamento dipende dal messaggio nel body
        hideProgressDialog();
        String errorMessage;
        try {
            JSONObject obj = new JSONObject(errorBody);
            errorMessage = obj.getString("message");

            // Messages are matched exactly: the two logged-out texts go to the 409 flow, the
            // wallet limit text shows a dialog whose OK rebuilds the device list, and any other
            // text is toasted raw. A body that isn't JSON with a message field gets the generic
            // error toast.
            switch (errorMessage) {
                case "Your wallet is logged out.":
                case "You must be logged out by your previous App installation":
                    error409NewFlux();
                    break;
                case "Max number of allowed wallets is: 2":
                    showAlertDialog(getString(R.string.maxNumberOfAllowedWallets), getString(android.R.string.ok),
                            (dialog, which) -> {
                                showDevicesFragmentAndStartScanning();
                                dialog.dismiss();
                            }
                    );
                    break;
                default:
                    ToastManager.showCustomToast(errorBody, this);
                    break;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not parse malformed JSON: \"" + errorBody + "\"");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        }
    }

    // -------------------------------------------- IMPLEMENTATION OF LOGOUT TASK RESPONDER END -------------------------------------------------

    // ------------------------------------------ CLASS FOR DELETING ACCOUNT START ------------------------------------------

    private class DeleteAccountListener implements DialogInterface.OnClickListener {

        DeleteAccountListener() {
        }

        /**
         * Starts account deletion with the stored token and user id (0 if missing) and shows the
         * shared progress dialog; the outcome returns through deleteAccountTaskExecuted,
         * deleteAccountTaskStatusCode or deleteAccountTaskException.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String accessToken = sharedPreferences.getString("access_token", null);
            long id = sharedPreferences.getLong("id", 0);

            new DeleteAccountTask(MainActivity.this).execute(new DeleteAccountTaskParameters(accessToken, id));
            multipleProgressDialogManager.showProgressDialog(MainActivity.this, null);
        }
    }

    // ------------------------------------------ CLASS FOR DELETING ACCOUNT END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF SEND_TRANSACTIONS_MANAGER_RESPONDER LISTENER START ------------------------------------------

    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction action) {
        multipleProgressDialogManager.showProgressDialog(this, action);
    }

    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO response, StripePendingTransaction stripePendingTransaction) {
        Log.i(LOG_TAG, "onStripePendingTransactionsResponseAvailable()");
        // The pending record is removed on OK and on any error code other than 103 and 108, which
        // keep it in the DB.
        if (response.getStatus().equals("OK")) {
            dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());
        } else {
            int errorCode = response.getError();
            if (errorCode != 103 && errorCode != 108)
                dbManager.deleteStripePendingTransactionByPaymentId(stripePendingTransaction.getPaymentId(), stripePendingTransaction.getWalletId());
        }

        // Only OK continues: the wallet row takes both packets and the balance (0 as the last
        // argument), a recharge transaction goes into the temp table, and the header and BLE
        // channel are refreshed.
        if (!response.getStatus().equals("OK"))
            return;

        dbManager.refreshWallet(response.getWalletInfo().getAccountNumber(), response.getDevicePacketV1(), response.getDevicePacketV2(), response.getWalletInfo().getBalance(), 0);

        Date toBeUsedAsId = new Date();
        int type = SelfBlueTransactionType.RICARICA_BRAINTREE.getValue();
        int id = -1;
        int discount = 0;
        long merchantId = response.getWalletInfo().getMerchantId();
        long locationCode = response.getWalletInfo().getLocationCode();
        long machineCode = 0;
        // Amount converted to hundredths: 5.5 becomes 550; the cast drops any remaining fraction.
        long itemPrice = (long) (stripePendingTransaction.getRechargeAmount() * Math.pow(10.0, 2.0));

        int balance = response.getWalletInfo().getBalance();
        String hash = "";
        String lastBleInteractionPacket = response.getDevicePacketV2();
        long policy = 0;

        Transazione transaction = new Transazione(
                id,
                response.getWalletInfo().getAccountNumber(),
                type,
                0,
                toBeUsedAsId.getTime(),
                merchantId,
                0,
                itemPrice,
                machineCode,
                locationCode,
                discount,
                balance,
                hash,
                lastBleInteractionPacket,
                policy
        );

        dbManager.insertTempTransaction(transaction);

        showAlertDialog(getString(R.string.recover_stripe_ko_trans_message), getString(android.R.string.ok), null);
        updateBLEChannelLocationCodesAndMerchantIds();
        saveAndShowWallets(false);
    }

    @Override
    public void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO response, StripeKoTransaction stripeKoTransactions) {
        if (response.getStatus().equals("OK"))
            dbManager.deleteStripeKoTransactionByPaymentId(stripeKoTransactions.getPaymentId(), stripeKoTransactions.getAccountId());
        else {
            int errorCode = response.getError();
            if (errorCode != 103 && errorCode != 108)
                dbManager.deleteStripeKoTransactionByPaymentId(stripeKoTransactions.getPaymentId(), stripeKoTransactions.getAccountId());
        }

        if (!response.getStatus().equals("OK"))
            return;

        dbManager.refreshWallet(response.getWalletInfo().getAccountNumber(), response.getDevicePacketV1(), response.getDevicePacketV2(), response.getWalletInfo().getBalance(), 0);

        Date toBeUsedAsId = new Date();
        // The record's lastModified time becomes the timestamp; if it doesn't parse with this
        // pattern, the current time set just above is kept.
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", locale);
        try {
            toBeUsedAsId = sdf.parse(stripeKoTransactions.getLastModified());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Here the amount is used as stored, without the ×100 applied on the pending path.
        long itemPrice = stripeKoTransactions.getAmount();
        int type = SelfBlueTransactionType.RICARICA_BRAINTREE.getValue();
        int id = -1;
        int discount = 0;
        long merchantId = response.getWalletInfo().getMerchantId();
        long locationCode = response.getWalletInfo().getLocationCode();
        long machineCode = 0;
        int balance = response.getWalletInfo().getBalance();
        String hash = "";
        String lastBleInteractionPacket = response.getDevicePacketV2();
        long policy = 0;

        Transazione transaction = new Transazione(
                id,
                response.getWalletInfo().getAccountNumber(),
                type,
                0,
                toBeUsedAsId.getTime(),
                merchantId,
                0,
                itemPrice,
                machineCode,
                locationCode,
                discount,
                balance,
                hash,
                lastBleInteractionPacket,
                policy
        );

        dbManager.insertTempTransaction(transaction);

        showAlertDialog(getString(R.string.recover_stripe_ko_trans_message), getString(android.R.string.ok), null);
        updateBLEChannelLocationCodesAndMerchantIds();
        saveAndShowWallets(false);
    }

    /**
     * Applies one wallet's sync response: its local transactions are deleted, the wallet row takes
     * the server's packets, balance and max charge, loyalty card changes are saved and announced,
     * recharges become notifications, then promotions, generic message, upgrade and policy prompts
     * follow.
     */
    @Override
    public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO responseData, SendTransactionsTaskFields inputFields) {
        int accountId = responseData.getWalletInfo().getAccountNumber();
        int locationCode = responseData.getWalletInfo().getLocationCode();
        int merchantId = responseData.getWalletInfo().getMerchantId();
        Log.d(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + locationCode + "->" + merchantId + "->" + responseData.getMaxCharge());
        // The server balance replaces local history: transactions for this account, location and
        // merchant are dropped, so later balance lookups fall back to the refreshed wallet row.
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(accountId, locationCode, merchantId);
        int newBalance = responseData.getWalletInfo().getBalance();
        int newMaxChargeForTheWallet = responseData.getMaxCharge();
        dbManager.refreshWallet(accountId, responseData.getDevicePacketV1(), responseData.getDevicePacketV2(), newBalance, newMaxChargeForTheWallet);
        LoyaltyPointsResponseDTO walletFidelityCard = responseData.getFidelityCard();
        Wallet wallet = dbManager.findWalletById(accountId);
        String merchantName = (wallet == null) ? null : wallet.getName();
        // Only the first matching change (activated, deactivated, modified) is announced and
        // saved; the three refresh calls are identical.
        if (dbManager.walletFidelityCardNewlyActivated(accountId, walletFidelityCard.getStatus())) {
            showAlertDialog(getString(R.string.operator_has_activated_loyalty_card, merchantName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(accountId, walletFidelityCard.getCollectionType(), walletFidelityCard.getRechargeRule(), walletFidelityCard.getCollectionRule(), walletFidelityCard.getCurrencyUnit(), walletFidelityCard.getPoints(), walletFidelityCard.getThreshold(), walletFidelityCard.getReward(), walletFidelityCard.getStatus());
        } else if (dbManager.walletFidelityCardJustDeactivated(accountId, walletFidelityCard.getStatus())) {
            showAlertDialog(getString(R.string.operator_has_deactivated_loyalty_card, merchantName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(accountId, walletFidelityCard.getCollectionType(), walletFidelityCard.getRechargeRule(), walletFidelityCard.getCollectionRule(), walletFidelityCard.getCurrencyUnit(), walletFidelityCard.getPoints(), walletFidelityCard.getThreshold(), walletFidelityCard.getReward(), walletFidelityCard.getStatus());
        } else if (dbManager.walletFidelityCardJustModified(accountId, walletFidelityCard.getCollectionType(), walletFidelityCard.getRechargeRule(), walletFidelityCard.getCollectionRule(), walletFidelityCard.getCurrencyUnit(), walletFidelityCard.getPoints(), walletFidelityCard.getThreshold(), walletFidelityCard.getReward())) {
            showAlertDialog(getString(R.string.loyalty_card_modified, merchantName), getString(android.R.string.ok), null);
            dbManager.refreshWalletFidelityCard(accountId, walletFidelityCard.getCollectionType(), walletFidelityCard.getRechargeRule(), walletFidelityCard.getCollectionRule(), walletFidelityCard.getCurrencyUnit(), walletFidelityCard.getPoints(), walletFidelityCard.getThreshold(), walletFidelityCard.getReward(), walletFidelityCard.getStatus());
        }
        List<RechargeResponse> rechargeResponseList = responseData.getRechargeResponseList();
        if ((rechargeResponseList != null) && (!rechargeResponseList.isEmpty())) {
            // The tapped notification's recharge id, or 0 for any other action, is passed on so
            // that recharge is handled as the one the user opened.
            long tappedRechargeId = (inputFields instanceof TappedBonusNotificationFields) ? ((TappedBonusNotificationFields) inputFields).getTappedNotificationRechargeId() : 0;
            TransactionsUtil.manageRechargeResponseList(this, dbManager, responseData, tappedRechargeId, true);
            updateIconNotification();
        } else if (inputFields.getAction().equals(SendTransactionsTaskAction.TAPPED_BONUS_NOTIFICATION)) {
            // No recharges in the response while a bonus notification was tapped means its bonus
            // was already redeemed.
            long tappedNotificationRechargeId = ((TappedBonusNotificationFields) inputFields).getTappedNotificationRechargeId();
            FirebaseNotification notification = dbManager.findNotificationByRechargeId(tappedNotificationRechargeId);
            if (notification != null)
                TransactionsUtil.manageBonusAlreadyRedeemed(this, dbManager, notification, true);
        }
        // An error packet in either slot, 40- or 63-byte form, shows the dialog that resets data
        // and opens login; the promotion, message and policy handling below is skipped.
        if (AccessPacketParserBuilder.getPacketType(responseData.getDevicePacketV1()).equals(AccessPacketType.ERROR_PACKET_40_BYTES) || AccessPacketParserBuilder.getPacketType(responseData.getDevicePacketV1()).equals(AccessPacketType.ERROR_PACKET_63_BYTES) || AccessPacketParserBuilder.getPacketType(responseData.getDevicePacketV2()).equals(AccessPacketType.ERROR_PACKET_40_BYTES) || AccessPacketParserBuilder.getPacketType(responseData.getDevicePacketV2()).equals(AccessPacketType.ERROR_PACKET_63_BYTES)) {
            showAlertDialog(getString(R.string.FFFFFF_packet_from_server), getString(android.R.string.ok), new Error409NewFluxListener());
            return;
        }
        updateBLEChannelLocationCodesAndMerchantIds();
        // The promotion end is multiplied by 1000 before storing, so 1,700,000 becomes
        // 1,700,000,000; null clears the stored expiration.
        Long endDate = responseData.getEndPromotion();
        if (endDate == null) {
            Util.storeSocialDrinksExpirationTime(editor, accountId, null);
            // Actions not listed here, such as SEND_TRANSACTIONS_BEFORE_LOGOUT, skip the wallet
            // refresh and the toast.
            switch (inputFields.getAction()) {
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    saveAndShowWallets(false);
                    dbManager.setSocialDrinksNotificationsAsUsed(accountId);
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                case TAPPED_BONUS_NOTIFICATION:
                case SEND_TRANSACTIONS_FROM_MAIN:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                case SYNC_ON_APP_OPENING:
                case INVALID_PACKET_FOUND:
                case PERCENT_PROMOTION_DEACTIVATION:
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
            }
        } else {
            Util.storeSocialDrinksExpirationTime(editor, accountId, endDate * 1000);
            switch (inputFields.getAction()) {
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    saveAndShowWallets(false);
                    dbManager.setSocialDrinksNotificationsAsUsed(accountId);
                    ToastManager.showCustomToast(R.string.free_drinks_activated, this);
                    break;
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                case PERCENT_PROMOTION_DEACTIVATION:
                    saveAndShowWallets(false);
                    // Without the wallet row, or without a free-drinks promotion in its 63-byte
                    // packet, the method returns here and the generic message, upgrade and policy
                    // checks are skipped.
                    if (wallet == null) return;
                    AccessPacketParser packetParser = new AccessPacketParserBuilder(wallet.getAccessPacket63bytes()).build();
                    if ((packetParser != null) && packetParser.hasFreeDrinksPromotion()) {
                        int counter = packetParser.getPromotionCounter();
                        ToastManager.showCustomToast(getString(R.string.free_drinks_on_sync, wallet.getName(), String.valueOf(counter)), this);
                    } else return;
                    break;
                case TAPPED_BONUS_NOTIFICATION:
                case SEND_TRANSACTIONS_FROM_MAIN:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                case SYNC_ON_APP_OPENING:
                case INVALID_PACKET_FOUND:
                    saveAndShowWallets(false);
                    ToastManager.showCustomToast(R.string.wallet_updated, this);
                    break;
            }
        }
        if (!Strings.isEmptyOrWhitespace(responseData.getGeneric().getMessage())) {
            // il messaggio generico viene mostrato solo se non è già stato mostrato all'utente
            if (!dbManager.existsGenericMessageById(responseData.getGeneric().getId())) {
                dbManager.insertGenericMessage(responseData.getGeneric().getId());
                showAlertDialog(responseData.getGeneric().getMessage(), getString(android.R.string.ok), null);
            }
        }
        // Upgrade and policy prompts are limited to one per UTC day, compared by day number
        // (millis / MILLIS_PER_DAY): 90,000,000 ms and 170,000,000 ms are both day 1, so the
        // second call is silent.
        long currentTime = System.currentTimeMillis();
        long currentTimeInDays = currentTime / MILLIS_PER_DAY;
        long lastPolicyChangesNotifyTimestamp = sharedPreferences.getLong("LAST_NOTIFY_POLICY_CHANGES_DATE", 0);
        long lastUpdateAppTimestamp = sharedPreferences.getLong("LAST_NOTIFY_APP_UPDATE", 0);
        long lastPolicyChangesNotifyInDays = lastPolicyChangesNotifyTimestamp / MILLIS_PER_DAY;
        long lastUpdateAppInDays = lastUpdateAppTimestamp / MILLIS_PER_DAY;
        // A missing key counts as 'not yet notified', since 0 / MILLIS_PER_DAY would otherwise be
        // compared as day 0.
        if (responseData.getAppUpgrade().isAvailable() && (!sharedPreferences.contains("LAST_NOTIFY_APP_UPDATE") || (currentTimeInDays != lastUpdateAppInDays))) {
            editor.putLong("LAST_NOTIFY_APP_UPDATE", currentTime);
            editor.apply();
            showAlertDialog(getString(R.string.new_app_version_available), getString(android.R.string.ok), null);
        }
        // Policy prompts already shown today end the method here.
        if (sharedPreferences.contains("LAST_NOTIFY_POLICY_CHANGES_DATE") && (currentTimeInDays == lastPolicyChangesNotifyInDays))
            return;
        String urlUserAgreementResponse = responseData.getUserCondition().getUrl();
        String urlPrivacyResponse = responseData.getPrivacy().getUrl();
        String spannedUserAgreementString = "<a href=\"" + urlUserAgreementResponse + "\">" + getString(R.string.new_user_agreement) + "</a>";
        String spannedPrivacyString = "<a href=\"" + urlPrivacyResponse + "\">" + getString(R.string.new_privacy_policy) + "</a>";
        // The timestamp is saved only when something is unaccepted, so the daily limit starts from
        // a real prompt.
        if (!responseData.getUserCondition().isAccepted() || !responseData.getPrivacy().isAccepted()) {
            editor.putLong("LAST_NOTIFY_POLICY_CHANGES_DATE", currentTime);
            editor.apply();
        }
        // Both unaccepted takes precedence over either alone; each dialog offers accept, reject
        // and remind later, with links to the new documents.
        if (!responseData.getUserCondition().isAccepted() && !responseData.getPrivacy().isAccepted()) {
            showAlertDialogWithLinks(new String[]{spannedUserAgreementString, spannedPrivacyString}, getString(R.string.user_agreement_and_privacy_policy_updated), getString(R.string.accept), getString(R.string.reject), getString(R.string.remind_me_later), new AcceptUserAgreementPrivacyListener(4), new DeclineUserAgreementPrivacyListener(4), new RemindUserAgreementPrivacyAcceptanceListener(4));
        } else if (!responseData.getUserCondition().isAccepted()) {
            showAlertDialogWithLinks(new String[]{spannedUserAgreementString}, getString(R.string.user_agreement_updated), getString(R.string.accept), getString(R.string.reject), getString(R.string.remind_me_later), new AcceptUserAgreementPrivacyListener(2), new DeclineUserAgreementPrivacyListener(2), new RemindUserAgreementPrivacyAcceptanceListener(2));
        } else if (!responseData.getPrivacy().isAccepted()) {
            showAlertDialogWithLinks(new String[]{spannedPrivacyString}, getString(R.string.privacy_policy_updated), getString(R.string.accept), getString(R.string.reject), getString(R.string.remind_me_later), new AcceptUserAgreementPrivacyListener(3), new DeclineUserAgreementPrivacyListener(3), new RemindUserAgreementPrivacyAcceptanceListener(3));
        }
    }

    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO responseData) {
        Log.e(LOG_TAG, "Errore: ForegroundSyncService invia transazioni di backup!");
    }

    // casi: 2 = condizioni d'uso, 3 = privacy, 4 = condizioni d'uso e privacy
    private class RemindUserAgreementPrivacyAcceptanceListener implements DialogInterface.OnClickListener {
        /**
         * Case from the prompt that created this listener: 2, 3 or 4, as in the comment above the
         * class.
         */
        int remindLaterCase;

        RemindUserAgreementPrivacyAcceptanceListener(int remindLaterCase) {
            this.remindLaterCase = remindLaterCase;
        }

        /**
         * The first press stores today's day number and does nothing else. Later presses don't
         * refresh it, so the 30 days count from that first press: stored day 100, a press on day
         * 129 does nothing, one on day 130 sends acceptance for the case's documents and shows the
         * matching confirmation.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            long currentTimeInDays = (System.currentTimeMillis() / MILLIS_PER_DAY);
            // Stored as a day count, not milliseconds like the other timestamp keys.
            if (!sharedPreferences.contains("REMIND_LATER_DATE"))
                editor.putLong("REMIND_LATER_DATE", currentTimeInDays).apply();
            else {
                long timeToWaitInDays = 30L;
                long lastPressOnRemindLaterInDays = sharedPreferences.getLong("REMIND_LATER_DATE", 0);
                if ((currentTimeInDays - lastPressOnRemindLaterInDays) >= timeToWaitInDays) {
                    long userId = sharedPreferences.getLong("id", 0);
                    String accessToken = sharedPreferences.getString("access_token", null);
                    String acceptanceStringToBeShown = "";
                    switch (remindLaterCase) {
                        case 2:
                            new AcceptUserAgreementTask(MainActivity.this, true).execute(new AcceptUserAgreementTaskParameters(true, userId, accessToken));
                            acceptanceStringToBeShown = getString(R.string.user_agreement_accepted);
                            break;
                        case 3:
                            new AcceptPrivacyPolicyTask(MainActivity.this, true).execute(new AcceptPrivacyPolicyTaskParameters(true, userId, accessToken));
                            acceptanceStringToBeShown = getString(R.string.privacy_policy_accepted);
                            break;
                        case 4:
                            new AcceptUserAgreementAndPrivacyTask(MainActivity.this, true).execute(new AcceptUserAgreementAndPrivacyTaskParameters(true, userId, accessToken));
                            acceptanceStringToBeShown = getString(R.string.user_agreement_and_privacy_policy_accepted);
                            break;
                    }
                    showAlertDialog(acceptanceStringToBeShown, getString(android.R.string.ok), null);
                }
            }
        }
    }

    /**
     * Rejecting doesn't call the server: a second dialog offers 'do not delete', handled as remind
     * later for the same case, or 'delete me', which starts account deletion.
     */
    private class DeclineUserAgreementPrivacyListener implements DialogInterface.OnClickListener {
        int declineCase;

        DeclineUserAgreementPrivacyListener(int declineCase) {
            this.declineCase = declineCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String declineString = "";
            switch (declineCase) {
                case 2:
                    declineString = getString(R.string.user_agreement_rejected);
                    break;
                case 3:
                    declineString = getString(R.string.privacy_policy_rejected);
                    break;
                case 4:
                    declineString = getString(R.string.user_agreement_and_privacy_policy_rejected);
                    break;
            }
            showAlertDialog(declineString, getString(R.string.do_not_delete), getString(R.string.delete_me), new RemindUserAgreementPrivacyAcceptanceListener(declineCase), new DeleteAccountListener());
        }
    }

    /**
     * Accept path: the case decides which acceptance task runs, and that task's result callback
     * dismisses the progress dialog shown here.
     */
    private class AcceptUserAgreementPrivacyListener implements DialogInterface.OnClickListener {
        int acceptCase;

        AcceptUserAgreementPrivacyListener(int acceptCase) {
            this.acceptCase = acceptCase;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            multipleProgressDialogManager.showProgressDialog(MainActivity.this, null);
            long userId = sharedPreferences.getLong("id", 0);
            String accessToken = sharedPreferences.getString("access_token", null);
            // Clearing the remind-later date makes a future remind-later press start a new 30-day
            // wait.
            editor.remove("REMIND_LATER_DATE");
            editor.apply();
            switch (acceptCase) {
                case 2:
                    new AcceptUserAgreementTask(MainActivity.this, true).execute(new AcceptUserAgreementTaskParameters(true, userId, accessToken));
                    break;
                case 3:
                    new AcceptPrivacyPolicyTask(MainActivity.this, true).execute(new AcceptPrivacyPolicyTaskParameters(true, userId, accessToken));
                    break;
                case 4:
                    new AcceptUserAgreementAndPrivacyTask(MainActivity.this, true).execute(new AcceptUserAgreementAndPrivacyTaskParameters(true, userId, accessToken));
                    break;
            }
            dialog.dismiss();
        }
    }

    /**
     * Any failure ends the queue. Only a 500 during the opening sync lets startup continue;
     * 400/401 exit, 409 shows the login dialog, a 500 on other actions shows a dialog, and any
     * other code deletes data and exits.
     */
    @Override
    public void onTaskFailedWithHttpStatusCode(int statusCode, SendTransactionsTaskAction action) {
        String errorMessageToBeShown;
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        switch (statusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case 409:
                error409NewFlux();
                break;
            default:
                errorMessageToBeShown = getString(R.string.unexpected_error);
                if (statusCode == 500) {
                    if (action == SendTransactionsTaskAction.SYNC_ON_APP_OPENING) continueOnStartOperations();
                    else
                        showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), null);
                } else {
                    Util.showAlertDeleteDataAndExit(this, dbManager, errorMessageToBeShown);
                }
                break;
        }
    }

    @Override
    public void onTaskFailedWithException(Exception e, boolean needsExit, SendTransactionsTaskAction action) {
        sendTransactionsManager = null;
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        // needsExit takes priority; otherwise the opening sync continues startup whatever the
        // error was.
        if (needsExit) {
            Util.showAlertDeleteDataAndExit(this, dbManager, getString(R.string.unexpected_error));
        } else if (action == SendTransactionsTaskAction.SYNC_ON_APP_OPENING) continueOnStartOperations();
        else if (e instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, this);
        } else {
            manageUnexpectedHttpError();
        }
    }

    /**
     * Per action: invalid packet and BLE percent deactivation rebuild the device list, logout
     * opens LoginActivity and finishes without dismissing the progress dialog, opening sync
     * continues startup, others just close the progress dialog.
     */
    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction action) {
        sendTransactionsManager = null;
        switch (action) {
            case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
            case INVALID_PACKET_FOUND:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                showDevicesFragmentAndStartScanning();
                break;
            case SEND_TRANSACTIONS_BEFORE_LOGOUT:
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(loginIntent);
                finish();
                break;
            case SYNC_ON_APP_OPENING:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                continueOnStartOperations();
                break;
            default:
                multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
                break;
        }
    }

    // ------------------------------------------ IMPLEMENTATION OF SEND_TRANSACTIONS_MANAGER_RESPONDER LISTENER END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF STRIPE SERVICE LISTENER START ------------------------------------------

    @Override
    public void stripeRechargeStatusTaskExecutedSuccessfully(StripeRechargeStatusDTO response) {
        Log.i(LOG_TAG, "GetStripeRechargeStatusTaskExecutedSuccessfully()");
        hideProgressDialog();
        // Each failed recharge reported by the server is copied with id 0 into the local KO table;
        // insert errors are only logged. sendPackets is called per item, but the running-queue
        // guard lets only the first call start a sync.
        List<StripeKoTransaction> stripeTransactions = response.getStripeTransactions();
        if ((stripeTransactions == null) || stripeTransactions.isEmpty()) {
            Log.e(LOG_TAG, "Errore: in GetStripeRechargeStatusTask response.getStripeTransactions() è null o vuoto");
        } else {
            for (StripeKoTransaction stripeTransaction : stripeTransactions) {
                StripeKoTransaction stripeKoTransaction = new StripeKoTransaction(0, stripeTransaction.getAccountId(),
                        stripeTransaction.getPaymentId(), stripeTransaction.getAmount(), stripeTransaction.getLastModified());
                try {
                    dbManager.insertStripeKoTransaction(stripeKoTransaction);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: " + e.getMessage());
                }
                sendPackets(new SyncOnAppOpeningFields());
            }
        }
    }

    @Override
    public void stripeRechargeStatusTaskFailedWithHttpStatusCode(int statusCode) {
        Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con httpStatusCode: " + statusCode);
        hideProgressDialog();
    }

    @Override
    public void stripeRechargeStatusTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: GetStripeRechargeStatusTask fallito con eccezione: " + e.getMessage());
        hideProgressDialog();
    }

    // ------------------------------------------ IMPLEMENTATION OF STRIPE SERVICE LISTENER END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF SATISPAY SERVICE LISTENER START ------------------------------------------

    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO response, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        // Status OK applies the new packet; any other status goes to the error code handler.
        if (response.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(response.getDevicePacketV1(), response.getDevicePacketV2(), response.getWalletInfo(), satispayGetNewPacketTaskParameters);
        } else {
            Integer errorCode = response.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode.intValue(), satispayGetNewPacketTaskParameters);
        }
    }

    @Override
    public void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO response, SatispayKoTransaction satispayKoTransaction) {
        if (response.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            // An OK response whose balance equals the one recorded by the last new-packet success
            // is skipped, so the same recharge isn't recorded twice; the KO record then stays in
            // the DB.
            if (balanceSatispayPendingTransaction != response.getWalletInfo().getBalance())
                satispayGetNewPacketKoTransactionTaskSuccessful(response.getDevicePacketV1(), response.getDevicePacketV2(), response.getWalletInfo(), satispayKoTransaction);
        } else {
            Integer errorCode = response.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketKoTransactionTaskExecutedWithErrorCode(errorCode.intValue(), satispayKoTransaction);
        }
    }

    @Override
    public void satispayRechargeStatusTaskExecutedSuccessfully(SatispayRechargeStatusDTO response) {
        Log.i(LOG_TAG, "GetSatispayRechargeStatusTaskExecutedSuccessfully()");
        hideProgressDialog();
        // Same copy-and-sync pattern as the Stripe status result, with the manual-sync action;
        // only the first sendPackets call starts a queue.
        List<SatispayKoTransaction> satispayTransactions = response.getSatispayTransactions();
        if ((satispayTransactions == null) || satispayTransactions.isEmpty()) {
            Log.e(LOG_TAG, "Errore: in GetSatispayRechargeStatusTaskExecutedSuccessfully response.getSatispayTransactions() è null o vuoto");
        } else {
            for (SatispayKoTransaction satispayTransaction : satispayTransactions) {
                SatispayKoTransaction satispayKoTransaction = new SatispayKoTransaction(0, satispayTransaction.getAccountId(),
                        satispayTransaction.getPaymentId(), satispayTransaction.getAmount(), satispayTransaction.getLastModified());
                try {
                    dbManager.insertSatispayKoTransaction(satispayKoTransaction);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: " + e.getMessage());
                }
                sendPackets(new SendTransactionsFromSyncFields());
            }
        }
    }

    @Override
    public void satispayRechargeStatusTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con httpStatusCode: " + httpStatusCode);
        hideProgressDialog();
    }

    @Override
    public void satispayRechargeStatusTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: GetSatispayRechargeStatusTask fallito con eccezione: " + e.getMessage());
        hideProgressDialog();
    }

    /**
     * Records the balance used by the duplicate check above, refreshes the wallet, stores the
     * recharge in the temp table with the requested amount, and removes the pending record by
     * charge id.
     */
    private void satispayGetNewPacketTaskSuccessful(String devicePacketV1, String devicePacketV2, WalletInfo walletInfo, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        int currentWalletId = walletInfo.getAccountNumber();
        balanceSatispayPendingTransaction = walletInfo.getBalance();
        long lastMerchantId = walletInfo.getMerchantId();
        long lastLocationCode = walletInfo.getLocationCode();

        dbManager.refreshWallet(currentWalletId, devicePacketV1, devicePacketV2, balanceSatispayPendingTransaction, 0);

        Date toBeUsedAsId = new Date();
        Transazione creditReload = new Transazione(
                -1,
                currentWalletId,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                toBeUsedAsId.getTime(),
                lastMerchantId,
                0,
                satispayGetNewPacketTaskParameters.getAmount(),
                0L,
                lastLocationCode,
                0,
                balanceSatispayPendingTransaction,
                "",
                devicePacketV2,
                0L
        );

        dbManager.insertTempTransaction(creditReload);

        dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), walletInfo.getAccountNumber());

        saveAndShowWallets(false);
        showAlertDialog(getString(R.string.recover_satispay_ko_trans_message), getString(android.R.string.ok), null);
    }

    /**
     * Like the new-packet success, but the timestamp comes from the KO record's lastModified and
     * the KO record is removed by payment id.
     */
    private void satispayGetNewPacketKoTransactionTaskSuccessful(String devicePacketV1, String devicePacketV2, WalletInfo walletInfo, SatispayKoTransaction satispayKoTransaction) {
        int currentWalletId = walletInfo.getAccountNumber();
        int currentBalance = walletInfo.getBalance();
        long lastMerchantId = walletInfo.getMerchantId();
        long lastLocationCode = walletInfo.getLocationCode();

        dbManager.refreshWallet(currentWalletId, devicePacketV1, devicePacketV2, currentBalance, 0);

        Date toBeUsedAsId = new Date();
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", locale);
        try {
            toBeUsedAsId = sdf.parse(satispayKoTransaction.getLastModified());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Transazione transaction = new Transazione(
                -1,
                currentWalletId,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                toBeUsedAsId.getTime(),
                lastMerchantId,
                0,
                (long) satispayKoTransaction.getAmount(),
                0L,
                lastLocationCode,
                0,
                currentBalance,
                "",
                devicePacketV2,
                0L
        );
        dbManager.insertTempTransaction(transaction);

        dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), walletInfo.getAccountNumber());
        showAlertDialog(getString(R.string.recover_satispay_ko_trans_message), getString(android.R.string.ok), null);
        saveAndShowWallets(false);
    }

    /**
     * The pending record is kept for 103, 108 and 115 and deleted for every other code, known or
     * not; 108 also deletes local data and exits.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(int errorCode, SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters) {
        String dialogText;
        switch (errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                dialogText = getString(R.string.recharge_exceeds_limit);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                dialogText = getString(R.string.satispay_payment_error);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                dialogText = getString(R.string.satispay_recharge_id_not_found);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                dialogText = getString(R.string.satispay_payment_error);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                dialogText = getString(R.string.firebase_recharge_used);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                dialogText = getString(R.string.satispay_canceled);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(satispayGetNewPacketTaskParameters.getAnnotatedChargeId(), satispayGetNewPacketTaskParameters.getWalletId());
                dialogText = getString(R.string.satispay_payment_error);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
        }
    }

    /**
     * Same rule as the pending-record handler, applied to the KO record: kept for 103, 108 and
     * 115, deleted for every other code.
     */
    private void satispayGetNewPacketKoTransactionTaskExecutedWithErrorCode(int errorCode, SatispayKoTransaction satispayKoTransaction) {
        String dialogText;
        switch (errorCode) {
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                dialogText = getString(R.string.recharge_exceeds_limit);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                dialogText = getString(R.string.satispay_payment_error);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                dialogText = getString(R.string.satispay_recharge_id_not_found);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                dialogText = getString(R.string.satispay_payment_error);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                dialogText = getString(R.string.firebase_recharge_used);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                dialogText = getString(R.string.satispay_canceled);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayKoTransactionByPaymentId(satispayKoTransaction.getPaymentId(), satispayKoTransaction.getAccountId());
                dialogText = getString(R.string.satispay_payment_error);
                showAlertDialog(dialogText, getString(android.R.string.ok), null);
                break;
        }
    }

    // ------------------------------------------ IMPLEMENTATION OF SATISPAY SERVICE LISTENER END ------------------------------------------

    // ------------------------------------------ USER ACTIVATION RESPONDER START ------------------------------------------

    @Override
    public void userActivationTaskCompletedWithResponse(int statusCode, Object responseBody, Wallet wallet) {
        // 200/201 build and insert the wallet, refresh the header and BLE channel, store NFC
        // credentials and handle recharges in the response; 409 goes to walletConflict; any other
        // code only hides the progress dialog.
        Log.d(LOG_TAG, "userActivationTaskCompletedWithResponse. Http status code: " + statusCode);
        hideProgressDialog();
        switch (statusCode) {
            case 200:
            case 201:
                hideProgressDialog();
                ActivationResponseWithRechargeListDTO activationReponse = (ActivationResponseWithRechargeListDTO) responseBody;
                Log.d(LOG_TAG, "merchant Id (Activation): " + activationReponse.getAccount().getMerchantId());
                Log.d(LOG_TAG, "Location Code (Activation): " + activationReponse.getAccount().getLocationCode());
                Log.d(LOG_TAG, "Max Charge value (Activation): " + activationReponse.getMaxCharge());

                Wallet createWallet = new Wallet(
                        activationReponse.getAccount().getId(),
                        activationReponse.getMerchantInfo().getCompanyName(),
                        activationReponse.getAccount().getBalance(),
                        activationReponse.getAccount().getMerchantId(),
                        activationReponse.getAccount().getLocationCode(),
                        activationReponse.getAccount().getCreatedAt(),
                        activationReponse.getDevicePacketV1(),
                        activationReponse.getDevicePacketV2(),
                        activationReponse.getMerchantInfo().getCurrency(),
                        activationReponse.getMerchantInfo().getDecimalPlaces(),
                        activationReponse.getMerchantInfo().getCountry(),
                        (long) activationReponse.getAccount().getUserProfile().getUserId(),
                        activationReponse.getMerchantInfo().getScaleFactor(),
                        activationReponse.getFidelityCard().getCollectionType(),
                        activationReponse.getFidelityCard().getRechargeRule(),
                        activationReponse.getFidelityCard().getCollectionRule(),
                        activationReponse.getFidelityCard().getCurrencyUnit(),
                        activationReponse.getFidelityCard().getPoints(),
                        activationReponse.getFidelityCard().getThreshold(),
                        activationReponse.getFidelityCard().getReward(),
                        activationReponse.getFidelityCard().getStatus(),
                        activationReponse.getMaxCharge()
                );

                // The insert must come first: saveAndShowWallets creates the cache entry for the
                // new wallet from the DB.
                dbManager.insertWallet(createWallet);

                saveAndShowWallets(true);
                updateBLEChannelLocationCodesAndMerchantIds();
                NfcUtils.updateNfcCredentials(sharedPreferences, activationReponse);

                walletMaxCharge = activationReponse.getMaxCharge();
                // Uses the shown wallet's decimals and currency, which are the new wallet's only
                // when no wallet was shown before.
                String maxChargeString = Util.formatToStringAmount(walletMaxCharge, walletsViewData.get(currentlyShowingWalletId).getDecimalPlaces(), "");
                String currency = walletsViewData.get(currentlyShowingWalletId).getCurrency();
                maxChargeTextView.setText(getString(R.string.max_charge, maxChargeString, currency));

                // A scan already running is left alone; otherwise one starts so the new wallet's
                // machines can be found.
                if (!isScanning) startBLEScanningSequenceAndBindBleService();

                List<RechargeResponse> rechargeResponseList = activationReponse.getRechargeResponseList();

                if ((rechargeResponseList != null) && (!rechargeResponseList.isEmpty())) {
                    manageP2PRechargeResponseList(activationReponse, createWallet);
                }
                // wallet is the first wallet given to the task when activation started: null means
                // this was the first wallet and the creation wizard opens. Otherwise a toast,
                // re-enabled taps, and a loyalty hint when the new wallet's merchant differs from
                // the first one's.
                if (wallet == null) {

                    Intent intent = new Intent(this, ScreenSlidePagerActivity.class);
                    intent.putExtra("WIZARD_TYPE", WizardType.WALLET_CREATED);
                    intent.putExtra("merchantName", activationReponse.getMerchantInfo().getCompanyName());
                    intent.putExtra("HAS_LOYALTY_CARD", activationReponse.isFidelityCardActive());
                    startActivity(intent);

                } else {

                    ToastManager.showCustomToast(getString(R.string.wallet_created), this);
                    enableDeviceClick();
                    if (activationReponse.isFidelityCardActive() && !wallet.getMerchantId().equals(createWallet.getMerchantId()))
                        showAlertDialog(getString(R.string.earn_points_with_loyalty_card), getString(android.R.string.ok), null);
                }
                break;

            case 409:
                Log.d(LOG_TAG, "http status code 409");
                walletConflict((String) responseBody);
                break;
        }
    }

    /**
     * Like the other task failures: 400/401 clear the token and exit, 500 toasts a server error,
     * anything else shows the generic error.
     */
    @Override
    public void activationTaskFailedWithHttpStatusCode(int statusCode, Exception e) {
        Log.e(LOG_TAG, "activationTaskFailedWithHttpStatusCode: " + statusCode + ", " + "exception: " + e.getMessage());
        hideProgressDialog();
        switch (statusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(MainActivity.this, dbManager);
                break;
            case 500:
                serverError();
                break;
            default:
                Log.e(LOG_TAG, "Errore: http status code non previto: " + statusCode);
                manageUnexpectedHttpError();
                break;
        }
    }

    @Override
    public void activationTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "activationTaskFailedWithException: " + e.getMessage());
        hideProgressDialog();
        if (e instanceof BaseHttpAsyncTask.ConnectionFailedException) {
            ToastManager.showCustomToast(R.string.utils_error_connection_server, MainActivity.this);
        } else {
            manageUnexpectedHttpError();
        }
    }

    // ------------------------------------------ USER ACTIVATION RESPONDER END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF ACCEPT_USER_AGREEMENT START ------------------------------------------

    @Override
    public void acceptUserAgreementAndPrivacySucceeded(String status, boolean accepted) {
        // OK with accepted stores ACCEPTED_ALL; OK with declined stores DECLINED_ALL and wipes
        // data; any other status stores ASK_LATER_ALL, and "KO" also shows an error whose OK
        // closes the activity.
        if (status.equals("OK")) {
            if (accepted) {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ACCEPTED_ALL.toString());
            } else {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                Util.deleteDataAndExit(this, dbManager);
            }
        } else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        }
        editor.apply();
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if (status.equals("KO")) {
            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok),
                    (dialogInterface, i) -> finish());
        }
    }

    /**
     * A 500 only toasts; any other code stores ASK_LATER_ALL so the prompt can come back.
     */
    @Override
    public void acceptUserAgreementAndPrivacyWithHttpStatusCode(int httpStatusCode) {
        Log.e(LOG_TAG, ("acceptUserAgreementAndPrivacyWithHttpStatusCode" + httpStatusCode));
        if (httpStatusCode == 500) {
            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
        } else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
        }
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    @Override
    public void acceptUserAgreementAndPrivacyWithException(Exception e) {
        Log.e(LOG_TAG, ("acceptUserAgreementAndPrivacyWithException" + e));
        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        ToastManager.showCustomToast(R.string.unexpected_error, this);
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * Same structure as the combined handler, storing DECLINED_PRIVACY when the user agreement
     * alone is accepted.
     */
    @Override
    public void acceptUserAgreementSucceeded(String status, boolean accepted) {
        if (status.equals("OK")) {
            if (accepted) {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_PRIVACY.toString());
            } else {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                Util.deleteDataAndExit(this, dbManager);
            }
        } else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        }
        editor.apply();
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();

        if (status.equals("KO")) {
            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok),
                    (dialogInterface, i) -> finish());
        }
    }

    @Override
    public void acceptUserAgreementWithHttpStatusCode(int httpStatusCode) {
        Log.e(LOG_TAG, ("acceptUserAgreementWithHttpStatusCode" + httpStatusCode));
        if (httpStatusCode == 500) {
            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
        } else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
        }
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    @Override
    public void acceptUserAgreementWithException(Exception e) {
        Log.e(LOG_TAG, ("acceptUserAgreementWithException" + e));
        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_USER_AGREEMENT.toString());
        ToastManager.showCustomToast(R.string.unexpected_error, this);
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    /**
     * Same structure again, storing DECLINED_USER_AGREEMENT when the privacy policy alone is
     * accepted.
     */
    @Override
    public void acceptPrivacyPolicySucceeded(String status, boolean accepted) {
        if (status.equals("OK")) {
            if (accepted) {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_USER_AGREEMENT.toString());
            } else {
                editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.DECLINED_ALL.toString());
                Util.deleteDataAndExit(this, dbManager);
            }
        } else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
        }
        editor.apply();
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        if (status.equals("KO")) {
            showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok),
                    (dialogInterface, i) -> finish());
        }
    }

    @Override
    public void acceptPrivacyPolicyWithHttpStatusCode(int httpStatusCode) {
        Log.e(LOG_TAG, ("acceptPrivacyHttpStatusCode" + httpStatusCode));
        if (httpStatusCode == 500) {
            ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
        } else {
            editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_ALL.toString());
            editor.apply();
        }
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    @Override
    public void acceptPrivacyPolicyWithException(Exception e) {
        Log.e(LOG_TAG, ("acceptPrivacyException" + e));
        editor.putString("PRIVACY_ACCEPTANCE_STATUS", PrivacyAcceptanceStatus.ASK_LATER_PRIVACY.toString());
        ToastManager.showCustomToast(R.string.unexpected_error, this);
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
    }

    // ------------------------------------------ IMPLEMENTATION OF ACCEPT_USER_AGREEMENT END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION DELETE_ACCOUNT_RESPONDER START ------------------------------------------

    @Override
    public void deleteAccountTaskExecuted(DeleteAccountResponseDTO response) {
        // OK wipes local data and exits once the user confirms; KO and any other status close the
        // activity on OK.
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        switch (response.getStatus()) {
            case "OK":
                showAlertDialog(getString(R.string.profile_delete_account_success), getString(android.R.string.ok),
                        (dialogInterface, i) -> Util.deleteDataAndExit(MainActivity.this, dbManager));
                break;
            case "KO":
            default:
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;
        }
    }

    /**
     * 400/401 clear the token and exit; 500 and any other code show a dialog whose OK closes the
     * activity.
     */
    @Override
    public void deleteAccountTaskStatusCode(int httpStatusCode) {
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        String errorMessageToBeShown;
        switch (httpStatusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case 500:
                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con http status code IMPREVISTO: " + httpStatusCode);
                errorMessageToBeShown = getString(R.string.unexpected_error);
                showAlertDialog(errorMessageToBeShown, getString(android.R.string.ok),
                        (dialogInterface, i) -> finish());
                break;
        }
    }

    @Override
    public void deleteAccountTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con eccezione: " + e.getMessage());
        multipleProgressDialogManager.dismissSendTransactionsProgressDialog();
        Util.asyncTaskExecutedWithException(this, e, (dialogInterface, i) -> finish());
    }

    // ------------------------------------------ IMPLEMENTATION DELETE_ACCOUNT_RESPONDER END ------------------------------------------

    // ------------------------------------------ IMPLEMENTATION OF BROADCAST LISTENER START------------------------------------------

    private class MainActivityBrReceiver extends BroadcastReceiver {
        /**
         * The four HTTP actions go to the same handlers as the task callbacks; the two sync
         * actions start a sync for the account id extra, 0 when missing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            long accountId;
            switch (action) {
                case "HTTP_ERROR_400_OR_401":
                    hideProgressDialog();
                    Util.showAlertFor401DeleteTokenAndExit(MainActivity.this, dbManager);
                    break;
                case "server_error":
                    serverError();
                    break;
                case "409Flux":
                    error409NewFlux();
                    break;
                case "http_status_code_unexpected":
                    manageUnexpectedHttpError();
                    break;
                case "SYNC_NOTIFICATION":
                    accountId = intent.getLongExtra("accountId", 0);
                    long tappedNotificationRechargeId = intent.getLongExtra("TAPPED_NOTIFICATION_RECHARGE_ID", 0);
                    sendPackets(new TappedBonusNotificationFields(accountId, tappedNotificationRechargeId));
                    break;
                case "SYNC_PROMOTION_NOTIFICATION":
                    accountId = intent.getLongExtra("accountId", 0);
                    sendPackets(new TappedFreeDrinksNotificationFields(accountId));
                    break;
            }
        }
    }

    private class MainActivityFirebaseReceiver extends FirebaseBroadcastReceiver {

        /**
         * Each known notification type is handled by the inherited method for that type and the
         * unread badge refreshed; an unknown notification leaves the badge alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;
            switch (intent.getAction()) {

                case "INFO_NOTIFICATION_RECEIVED":
                    infoNotificationReceived(context, intent);
                    updateIconNotification();
                    break;

                case "P2P_NOTIFICATION_RECEIVED":
                    p2pNotificationReceived(context, intent);
                    updateIconNotification();
                    break;

                case "PROMOTION_NOTIFICATION_RECEIVED":
                    promotionNotificationReceived(context, intent);
                    updateIconNotification();
                    break;

                case "FRONT_END_BONUS_NOTIFICATION_RECEIVED":
                    bonusNotificationReceived(context, intent);
                    updateIconNotification();
                    break;

                case "UNKNOWN_NOTIFICATION_RECEIVED":
                    unknownNotificationReceived(context);
                    break;
            }
        }
    }

    // ------------------------------------------ IMPLEMENTATION OF BROADCAST LISTENER END ------------------------------------------

    // ------------------------------------------ CLASS FOR CHANGE WALLET LISTENER START ------------------------------------------

    private class ChosenWalletListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        /**
         * Removing the click listener first ignores a second tap; the activity finishes after
         * opening the summary.
         */
        @Override
        public void onClick(View v) {
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(MainActivity.this, walletId);
            finish();
        }
    }

    private class ChosenWalletForGiftsListener implements View.OnClickListener {
        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        /**
         * Same as ChosenWalletListener, but opens the gift screen.
         */
        @Override
        public void onClick(View v) {
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(MainActivity.this, walletId);
            finish();
        }
    }

    private class SwapWalletListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With two wallets the index alternates: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0, so each
            // tap shows the other wallet.
            if (walletsViewData.size() < 2) return;
            // versione solo con due portafogli
            int newIndex = (walletsViewData.indexOfKey(currentlyShowingWalletId) + 1) % 2;
            currentlyShowingWalletId = walletsViewData.keyAt(newIndex);
            Log.d(LOG_TAG, "NewIndex = " + newIndex + "Currently wallet id = " + currentlyShowingWalletId);
            showWallets();
        }
    }

    // ------------------------------------------ CLASS FOR CHANGE WALLET LISTENER END ------------------------------------------

    // ------------------------------------------ CLASSES FOR DIALOGS LISTENERS START ------------------------------------------

    private class Error409NewFluxListener implements DialogInterface.OnClickListener {

        /**
         * Used for server 409s and error packets: resets app data and replaces this activity with
         * LoginActivity.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Util.resetApplicationData(MainActivity.this, dbManager);
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private class RequestBluetoothEnablingClickListener implements DialogInterface.OnClickListener {

        /**
         * Opens the Bluetooth settings screen; if no activity handles the intent, the error is
         * only logged.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intentBluetooth = new Intent();
            intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            try {
                startActivity(intentBluetooth);
            } catch (Exception e) {
                Log.d(LOG_TAG, "intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)" + e.getMessage());
            }
            dialog.dismiss();
        }
    }

    private class RefreshDevicesFragmentListener implements DialogInterface.OnClickListener {

        /**
         * Shared OK handler: rebuilding the device list restarts the scan through the new
         * fragment's view callback and re-enables taps.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            showDevicesFragmentAndStartScanning();
        }
    }

    private class EnableGpsClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent showGpsService = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivity(showGpsService);
        }
    }

    private class DontAskAgainGpsClickListener implements DialogInterface.OnClickListener {

        /**
         * Suppresses the GPS prompt in onScanStopped for good; nothing in this class clears the
         * flag.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            editor.putBoolean("DONT_ASK_AGAIN_GPS", true);
            editor.apply();
        }
    }

    private class DeniedBluetoothAndInternetPermissionsListener implements DialogInterface.OnClickListener {

        /**
         * Asks again with code 2, so the outcome goes back through the wifi/data branch of
         * onRequestPermissionsResult.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this, PermissionsUtil.getBluetoothScanPermission(), 2);
        }
    }

    private class DeniedBackupManagerPermissionsListener implements DialogInterface.OnClickListener {
        /**
         * Asks again with code 3, so the outcome goes back through the startup branch of
         * onRequestPermissionsResult.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this, PermissionsUtil.getBluetoothScanPermission(), 3);
        }
    }

    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {

        /**
         * Used when permissions are denied permanently: closing the activity is the only way out
         * of the dialog.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            MainActivity.this.finish();
        }
    }

    // ------------------------------------------ CLASSES FOR DIALOGS LISTENERS END ------------------------------------------

    // ------------------------------------------ CLASSES FOR CONNECTION LISTENERS LISTENERS START ------------------------------------------

    private class WifiBroadcastReceiver extends NetworkUtils.WifiBroadcastReceiver {

        @Override
        public void wifiSwitchedOff() {
            // il wifi è stato spento e i dati mobili non sono attivi: disconnetto il bluetooth
            if (NetworkUtils.getMobileDataStatus(MainActivity.this) != 1)
                disconnectClicked();
        }
    }

    private class MobileDataSettingsObserver extends NetworkUtils.MobileDataSettingsObserver {

        MobileDataSettingsObserver(Handler handler, Context context) {
            super(handler, context);
        }

        @Override
        public void mobileDataSwitchedOff() {
            // i dati mobili sono stati spenti e il wifi non è attivo: disconnetto il bluetooth
            if (NetworkUtils.getWifiStatus(MainActivity.this) != 11)
                disconnectClicked();
        }
    }

    private class ClickOnSelfBlueDeviceListener implements AdapterView.OnItemClickListener {
        /**
         * Tile tap: disable taps, take the device at this position from the shared list, run the
         * channel's preliminary check, then NFC devices open the tag-scan dialog with foreground
         * dispatch while other devices connect directly.
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // Clicks stay disabled until a path re-enables them: the NFC dialog closing, the
            // missing-credentials dialog, a later wallet's creation, or a new device fragment.
            disableDeviceClick();
            List<Device> devices = DeviceManager.getInstance().getAllDevices();
            Device device;
            // A position past the end of the list is caught and reported with a toast instead of
            // crashing.
            try {
                device = devices.get(position);
            } catch (IndexOutOfBoundsException e) {
                Log.e(LOG_TAG, "Error on the devices list, IndexOutOfBoundsException");
                indexOutOfBoundExceptionThrown();
                return;
            }

            if (!bleChannel.performPreliminaryDeviceCheck(device)) {
                return;
            }

            if (device.isNfcDevice()) {
                switch (NfcUtils.getNfcStatus(MainActivity.this)) {
                    case ENABLED:
                        // Remembered for onNewIntent: the tag must match this merchant, and
                        // credentials are read for this wallet.
                        selectedDeviceMerchantId = device.getAdvertisementParser().getMerchantId();
                        selectedDeviceWalletId = device.getPairedAccessPacketSet().getWalletId();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        nfcScanFragment = new NfcScanFragment();
                        transaction.add(nfcScanFragment, "nfcScanFragment");
                        // Allowed to commit even after the state is saved, at the cost of the
                        // dialog not being restored.
                        transaction.commitAllowingStateLoss();
                        try {
                            // If dispatch cannot be enabled, NFC is turned off again and the
                            // device list rebuilt, which re-enables taps.
                            adapter.enableForegroundDispatch(MainActivity.this, pendingIntent, mFilters, mTechLists);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Errore in enableForegroundDispatch: " + e.getMessage());
                            ToastManager.showCustomToast(R.string.unexpected_error, MainActivity.this);
                            stopNfc();
                            showDevicesFragmentAndStartScanning();
                        }
                        break;
                    case DISABLED:
                        NfcUI.requestNfcEnabling(MainActivity.this);
                        break;
                    case NOT_PRESENT:
                        NfcUI.notifyNfcIsNotPresent(MainActivity.this, (dialog, which) -> enableDeviceClick());
                        break;
                }
            } else {
                bleChannel.executeBleConnection(device);
            }
        }
    }

    private class ClickOnSelfBlueDeviceInfoListener implements AdapterView.OnItemClickListener {
        /**
         * Info tap: taps are disabled, wifi or mobile data is required, then MachineInfoActivity
         * opens for the device's machine id.
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            disableDeviceClick();
            // The check's own dialog, whose OK rebuilds the device list, handles the off case.
            if (!safelyCheckWifiOrDataEnabled()) return;
            List<Device> devices = DeviceManager.getInstance().getAllDevices();
            Device device;
            try {
                device = devices.get(position);
            } catch (IndexOutOfBoundsException e) {
                Log.e(LOG_TAG, "Error on the devices list, IndexOutOfBoundsException");
                indexOutOfBoundExceptionThrown();
                return;
            }
            infoRequired(device.getAdvertisementParser().getMachineId());
        }
    }

    // ------------------------------------------ CLASSES FOR CONNECTION LISTENERS END ------------------------------------------

    private void speakAfterFiveTransactions() {
        // QUEUE_FLUSH drops anything still being spoken, so the latest message plays at once; the
        // same holds for the two other speech methods.
        String toSpeak = getString(R.string.vocal_message_after_five_transactions);
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void speakWalletActivation() {
        String toSpeak = getString(R.string.vocal_message_wallet_activation);
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void speakWalletCreated() {
        String toSpeak = getString(R.string.vocal_message_wallet_created);
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void getStripeRechargeStatus() {
        // chiamato solo se è stata fatta almeno una ricarica attraverso Stripe
        String accessToken = sharedPreferences.getString("access_token", null);
        // With exactly one wallet its id is used; otherwise the id stored under WALLET_ID_STRIPE,
        // 0 if none.
        int walletId;
        if (dbManager.getAllWallets().size() == 1)
            walletId = dbManager.getAllWallets().get(0).getId();
        else
            walletId = sharedPreferences.getInt("WALLET_ID_STRIPE", 0);

        new GetStripeRechargeStatusTask(MainActivity.this).execute(new GetStripeRechargeStatusTaskParameters(accessToken, walletId));
    }

    private void getSatispayRechargeStatus() {
        // chiamato solo se è stata fatta almeno una ricarica attraverso Satispay
        String accessToken = sharedPreferences.getString("access_token", null);
        // Same wallet choice as the Stripe check, using the id stored under WALLET_ID_SATISPAY.
        int walletId;
        if (dbManager.getAllWallets().size() == 1)
            walletId = dbManager.getAllWallets().get(0).getId();
        else
            walletId = sharedPreferences.getInt("WALLET_ID_SATISPAY", 0);

        new GetSatispayRechargeStatusTask(MainActivity.this).execute(new GetSatispayRechargeStatusTaskParameters(accessToken, walletId));
    }

    private void manageP2PRechargeResponseList(ActivationResponseWithRechargeListDTO activationsReponse, Wallet createWallet) {
        for (RechargeResponse rechargeResponse : activationsReponse.getRechargeResponseList()) {
            // Only recharges of type 3 with no notification yet for their recharge id are saved as
            // new notifications; the badge is refreshed once after the loop.
            if (rechargeResponse.getType() == 3) {
                Long rechargeId = rechargeResponse.getRechargeId();
                if (dbManager.findNotificationByRechargeId(rechargeId) == null) {
                    TransactionsUtil.saveUnknownNotification(this, dbManager, rechargeResponse, rechargeId, createWallet);
                }
            }
        }
        updateIconNotification();
    }
}
