package it.garnotix.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/**
 * What the wallet-feature job tests share: a logged-in user whose wallet (merchant 7, location 3,
 * 15.00 EUR) is on the back-end stand-in and in the app's database, and waiting for the app's
 * background tasks while the main looper runs.
 */
public final class WalletJobs {
    public static final String EMAIL = "ann@mail.example";
    public static final String PASSWORD = "secret1";
    public static final long MERCHANT = 7;
    public static final long LOCATION = 3;

    private WalletJobs() {}

    public static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Seeds the stand-in and the app with the user and one wallet; returns the server's wallet. */
    public static Store.Wallet seed() {
        BackendServer.ensureStarted();
        // Resetting after ensureStarted gives each test an empty store, even when the server is
        // already running.
        BackendServer.reset();
        BackendServer.addUser(EMAIL, PASSWORD);
        // 1500 is in cents: 15.00 EUR.
        Store.Wallet w = BackendServer.addWallet(EMAIL, MERCHANT, LOCATION, 1500);
        prefs().edit()
                .putString("access_token", BackendServer.tokenFor(EMAIL))
                .putString("PREF_MOBILE_ID", "this-phone")
                .putString("userName", EMAIL).apply();
        // mobileUid matches PREF_MOBILE_ID above, so the wallet is held by this phone.
        w.mobileUid = "this-phone";
        storeWallet(w.id, 1500);
        return w;
    }

    /**
     * The user and wallet on a fresh stand-in only, as before the app's first login, with the
     * permissions granted and a validated network.
     */
    public static Store.Wallet seedUserWithWallet() {
        BackendServer.ensureStarted();
        BackendServer.reset();
        BackendServer.addUser(EMAIL, PASSWORD);
        Store.Wallet wallet = BackendServer.addWallet(EMAIL, MERCHANT, LOCATION, 1500);
        shadowOf(context()).grantPermissions(PermissionsUtil.getAllNecessaryPermissions());
        // The Bluetooth scan permission is not in the necessary set, so it is granted on its own.
        shadowOf(context()).grantPermissions(PermissionsUtil.getBluetoothScanPermission());
        online();
        return wallet;
    }

    /** The session a completed login leaves: token, user id and name, welcome wizard seen. */
    public static void loggedIn() {
        // WIZARD_WAS_SHOWN keeps the welcome wizard from opening over the screen under test.
        prefs().edit().putBoolean("WIZARD_WAS_SHOWN", true)
                .putString("access_token", BackendServer.tokenFor(EMAIL))
                .putLong("id", BackendServer.user(EMAIL).id)
                .putString("userName", EMAIL).apply();
    }

    /** Bluetooth on, scanning allowed, and the app's BLE service ready to bind. */
    public static void bluetoothOn() {
        shadowOf(context()).grantPermissions(PermissionsUtil.getBluetoothScanPermission());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEConnectionService service = Robolectric.setupService(BLEConnectionService.class);
        // Binding to the BLE service hands the app this instance's binder, so the app and the test
        // share one service.
        shadowOf(context()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), BLEConnectionService.class), service.onBind(new Intent()));
    }

    public static SharedPreferences prefs() {
        // The file name must be the one the app uses, or the seeded values would not be seen.
        return context().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    /** The phone has a validated Internet connection. */
    public static void online() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only the active network gets the validated capability.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    public static void storeWallet(int walletId, int balance) {
        DBManager db = DBManager.getInstance(context());
        db.insertWallet(new Wallet(walletId, "Merchant 7", balance, MERCHANT, LOCATION, "",
                null, null, "EUR", 2L, "IT", 1L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
    }

    public static Wallet localWallet(int walletId) {
        return DBManager.getInstance(context()).findWalletById(walletId);
    }

    public static <T extends Activity> T start(Class<T> screen, int walletId) {
        Intent intent = new Intent(context(), screen).putExtra("accountId", walletId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void await(BooleanSupplier condition) {
        // The deadline uses the wall clock, because the background tasks run on real threads in
        // real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round runs the callbacks that the background tasks posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt stops the wait and ends in the same failure as a timeout.
                break;
            }
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Waits for an alert dialog with a message to show and returns the message. */
    public static String awaitDialog() {
        await(() -> dialogMessage() != null);
        return dialogMessage();
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog, when it is hidden, or when it has no message.
        return dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null
                ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Presses the positive button of the showing alert dialog. */
    public static void confirmDialog() {
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the newest alert dialog. */
    public static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing alert dialog with this message, or null; other dialogs may be on top of it. */
    public static AlertDialog shownDialog(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    public static String string(int id, Object... args) {
        // Without args, plain getString is used and format placeholders are left as they are.
        return args.length == 0 ? context().getString(id) : context().getString(id, args);
    }

    /** The first view under root showing exactly this text. */
    public static View viewWithText(View root, String text) {
        // Returns the first exact match in depth-first order; hidden views count too.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
