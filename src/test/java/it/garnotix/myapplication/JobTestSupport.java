package it.garnotix.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;
import it.garnotix.ble.core.BLEChannel;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.dao.Database;

/**
 * What the job tests share: a seeded back-end stand-in, granted permissions, and waiting for the
 * app's background tasks while the main looper runs.
 */
public final class JobTestSupport {

    public static final String EMAIL = "ann@mail.example";
    public static final String PASSWORD = "secret1";

    private JobTestSupport() {}

    /** A user with one wallet (merchant 7, location 3, 15.00) on a fresh stand-in. */
    public static Store.Wallet seedUserWithWallet() {
        BackendServer.ensureStarted();
        BackendServer.reset();
        BackendServer.addUser(EMAIL, PASSWORD);
        Store.Wallet wallet = BackendServer.addWallet(EMAIL, 7, 3, 1500);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.getAllNecessaryPermissions());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.getBluetoothScanPermission());
        // A validated network, as the app checks before each call.
        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        return wallet;
    }

    /** Drops the app's singletons that would outlive the test's application: database and BLE channel. */
    public static void tearDown() {
        DBManager.getInstance(RuntimeEnvironment.getApplication()).closeDB(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(DBManager.class, "dbManager", null);
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        ReflectionHelpers.setStaticField(BLEChannel.class, "sharedInstance", null);
    }

    /** The session a completed login leaves: token, user id and name, welcome wizard seen. */
    public static void loggedIn() {
        prefs().edit().putBoolean("WIZARD_WAS_SHOWN", true)
                .putString("access_token", BackendServer.tokenFor(EMAIL))
                .putLong("id", BackendServer.user(EMAIL).id)
                .putString("userName", EMAIL).apply();
    }

    /** Presses a button of the newest alert dialog. */
    public static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        StringBuilder shown = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) shown.append(" | ").append(shadowOf((AlertDialog) dialog).getMessage());
        }
        throw new AssertionError("condition not reached in time; dialogs:" + shown);
    }

    /** The showing alert dialog with this message, or null; other dialogs may be on top of it. */
    public static AlertDialog shownDialog(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The message of the newest alert dialog still showing, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
