package it.garnotix.myapplication.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;
import backend.Store;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.dao.Database;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

/**
 * Job 13 (sync transactions with the back end) and job 33 (transaction list and monthly totals),
 * against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsSyncTest {
    private static final String EMAIL = "ann@example.com";
    private static final long MERCHANT = 7;
    private static final long LOCATION = 3;

    private Application context;
    private DBManager dbManager;
    private SharedPreferences prefs;
    private Store.Wallet serverWallet;

    @Before
    public void setUp() {
        BackendServer.ensureStarted();
        BackendServer.reset();
        BackendServer.addUser(EMAIL, "secret");
        serverWallet = BackendServer.addWallet(EMAIL, MERCHANT, LOCATION, 1000);

        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("access_token", BackendServer.tokenFor(EMAIL))
                .putString("PREF_MOBILE_ID", "this-phone").apply();

        dbManager = DBManager.getInstance(context);
        dbManager.insertWallet(new Wallet(serverWallet.id, "Merchant 7", 1000, MERCHANT, LOCATION, "",
                null, null, "EUR", 2L, "IT", 1L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
    }

    @After
    public void tearDown() {
        dbManager.closeDB(context);
        ReflectionHelpers.setStaticField(DBManager.class, "dbManager", null);
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
    }

    @Test
    public void foregroundSyncSendsSavedTransactionsAndRefreshesTheWallet() {
        savePurchase();

        Robolectric.buildService(ForegroundSyncService.class).create().startCommand(0, 1);
        waitFor(() -> !dbManager.containsTransactions());

        assertFalse(dbManager.containsTransactions());
        Wallet wallet = dbManager.findWalletById(serverWallet.id);
        assertEquals(850, serverWallet.balance);
        assertEquals(850, wallet.getBalance());
        assertEquals(126, wallet.getAccessPacket63bytes().length());
        assertEquals(hex(serverWallet.id, 6) + "000005", wallet.getAccessPacket63bytes().substring(18, 30));
        assertEquals(80, wallet.getAccessPacket40bytes().length());
    }

    @Test
    public void syncStoresOperatorRechargeAndP2PCreditAsNotifications() throws Exception {
        long bonusId = BackendServer.giveBonus(serverWallet.id, 1, 500, "A gift from the operator");
        long p2pId = sendP2PFromAnotherUser(200, "For lunch");
        savePurchase();

        Robolectric.buildService(ForegroundSyncService.class).create().startCommand(0, 1);
        waitFor(() -> dbManager.findAllNotifications().size() == 2);

        FirebaseNotification bonus = dbManager.findNotificationByRechargeId(bonusId);
        assertEquals(1, bonus.getType());
        assertEquals(1, bonus.getUsed());
        assertEquals(500L, (long) bonus.getAmount());
        FirebaseNotification p2p = dbManager.findNotificationByRechargeId(p2pId);
        assertEquals(3, p2p.getType());
        assertEquals(0, p2p.getUsed());
        assertEquals("For lunch", p2p.getMerchantMessage());
        // The operator recharge is already in the balance, so it is listed among the wallet's
        // transactions; the P2P credit waits to be redeemed.
        List<TransazioneTemp> rows = dbManager.getAllTempTransactionsByLocAndMid(LOCATION, MERCHANT);
        assertEquals(1, rows.size());
        assertEquals(SelfBlueTransactionType.RICARICA_DA_GESTORE.getValue(), rows.get(0).getTransaction_type());
        assertEquals(serverWallet.balance, dbManager.findWalletById(serverWallet.id).getBalance());
    }

    @Test
    public void openingSyncAnswered401Or409LeadsBackToLogin() {
        // 401: the token is no longer valid; confirming the alert drops it and the wallets.
        prefs.edit().putString("access_token", "expired").apply();
        MainActivity activity = startMainActivity();
        AlertDialog alert = waitForAlert();
        assertEquals(context.getString(R.string.mustLogin), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("access_token", null));
        assertTrue(dbManager.getAllWallets().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // 409: the wallet is in use on another phone; confirming the alert resets the app data.
        setUp();
        serverWallet.mobileUid = "other-phone";
        dbManager.insertTempTransaction(new Transazione(-1, serverWallet.id, 1, 1, 1L, MERCHANT, 0, 100, 0,
                LOCATION, 0, 900, "", "", 0));
        activity = startMainActivity();
        alert = waitForAlert();
        assertEquals(context.getString(R.string.logged_in_elsewhere, context.getString(R.string.app_name)),
                shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dbManager.getAllWallets().isEmpty());
        assertTrue(dbManager.getAllTempTransactionsByLocAndMid(LOCATION, MERCHANT).isEmpty());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void transactionListShowsTheWalletsRowsAndMonthlyTotals() {
        BackendServer.giveBonus(serverWallet.id, 1, 500, "A gift from the operator");
        dbManager.insertTempTransaction(new Transazione(-1, serverWallet.id, SelfBlueTransactionType.ACQUISTO_SU_VENDING_MACHINE.getValue(),
                1, 1000L, MERCHANT, 5, 150, 1, LOCATION, 0, 850, "", "", 0));
        dbManager.insertTempTransaction(new Transazione(-1, serverWallet.id, SelfBlueTransactionType.RICARICA_DA_GESTORE.getValue(),
                0, 2000L, MERCHANT, 0, 500, 0, LOCATION, 0, 1350, "", "", 0));

        Intent intent = new Intent(context, TransactionListActivity.class).putExtra("accountId", serverWallet.id);
        TransactionListActivity activity = Robolectric.buildActivity(TransactionListActivity.class, intent).setup().get();
        TextView recharges = activity.findViewById(R.id.monthlyRecharges);
        waitFor(() -> recharges.getVisibility() == View.VISIBLE);

        RecyclerView list = activity.findViewById(R.id.transaction_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        String rows = text(list);
        assertTrue(rows, rows.contains(context.getString(R.string.purchase)));
        assertTrue(rows, rows.contains(context.getString(R.string.frontend_recharge)));
        assertEquals(Util.formatToStringAmount(500, 2, "EUR"), recharges.getText().toString());
        TextView expenses = activity.findViewById(R.id.monthlyExpenses);
        assertEquals(Util.formatToStringAmount(0, 2, "EUR"), expenses.getText().toString());
    }

    /** A purchase recorded by a machine: transaction 5, balance 850 after it. */
    private void savePurchase() {
        String packet = "01" + "0007" + "000001" + "0001" + "03" + hex(serverWallet.id, 6) + "000005"
                + "81" + hex(850, 4) + "0005" + "0096";
        packet = packet + "0".repeat(126 - packet.length());
        dbManager.insertTransaction(new Transazione(-1, serverWallet.id, 1, 5, System.currentTimeMillis(),
                MERCHANT, 5, 150, 1, LOCATION, 0, 850, "", packet, 0), serverWallet.id);
    }

    private MainActivity startMainActivity() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog waitForAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The credit another user sends from their own phone to this user. */
    private long sendP2PFromAnotherUser(int amount, String message) throws Exception {
        BackendServer.addUser("bob@example.com", "secret");
        Store.Wallet bobWallet = BackendServer.addWallet("bob@example.com", MERCHANT, LOCATION, 1000);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.wallet-host.example/wallet/v3/accounts/p2p/send/" + bobWallet.id).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + BackendServer.tokenFor("bob@example.com"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"email\":\"" + EMAIL + "\",\"amount\":" + amount + ",\"message\":\"" + message + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("id").getAsLong();
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(text(group.getChildAt(i)));
        }
        return sb.toString();
    }

    private static String hex(long value, int digits) {
        String s = Long.toHexString(value).toUpperCase();
        return "0".repeat(digits - s.length()) + s;
    }

    /** Runs the main looper until the background HTTP tasks have delivered their results. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
