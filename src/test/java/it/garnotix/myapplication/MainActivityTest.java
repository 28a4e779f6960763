package it.garnotix.myapplication;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;
import backend.Store;
import devices.MediaStoreImages;
import devices.ShadowNtag213;
import devices.ShadowTagConnection;
import devices.VendingMachine;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.ConstantsBLE;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.fragment.BLEConnectionFragment;
import it.garnotix.myapplication.fragment.NfcScanFragment;
import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.login.EnterActivity;
import it.garnotix.myapplication.machine_info.MachineInfoActivity;
import it.garnotix.myapplication.nfc.NfcUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.send_msg_to_operator.ChooseMessageTypeActivity;
import it.garnotix.myapplication.summary.GiftActivity;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;

/**
 * The main screen, from its start after login: opening sync, scan, machine info, connections over
 * BLE and NFC, the backup resent at login, pending recharges, sidebar and bottom bar (JOBS.md 13-18,
 * 27, 35), against the back-end, machine, tag and media store stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNtag213.class, ShadowTagConnection.class})
public class MainActivityTest {

    private Store.Wallet wallet;
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startBackend() {
        BackendServer.ensureStarted();
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        // A new wallet for each test. Its balance is 1500, as the sums below show.
        wallet = WalletJobs.seed();
        WalletJobs.online();
        // These names share the preferences file that holds the access token.
        WalletJobs.context().getSharedPreferences("myPreferences", 0).edit()
                .putString("firstName", "Ann").putString("lastName", "Rossi").apply();
        WalletJobs.bluetoothOn();
    }

    @After
    public void tearDown() {
        // The controller stays null when a test never opened the main screen.
        if (controller != null) controller.pause().stop().destroy();
        // DeviceManager is not reset between tests, so its machines would otherwise carry over.
        DeviceManager.getInstance().deleteAllDevices();
    }

    /** Login ends here: the opening sync brings the operator's bonus and the wallet is shown. */
    @Test
    public void openingSyncRefreshesTheWalletShownOnTheMainScreen() {
        // The bonus of 500 on top of 1500 gives the 2000 expected.
        BackendServer.giveBonus(wallet.id, 1, 500, "A gift");
        MainActivity main = startMain();
        TextView balance = main.findViewById(R.id.activity_main_balance);
        String expected = string(R.string.wallet_amount, Util.formatToStringAmount(2000, 2, ""));
        // The opening sync runs in the background, so the test polls instead of asserting at once.
        await(() -> expected.equals(balance.getText().toString()));
        assertEquals("Merchant 7", ((TextView) main.findViewById(R.id.txtMerchant)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ConcernedPortionOfScreen).getVisibility());
        assertEquals(2000, WalletJobs.localWallet(wallet.id).getBalance());
    }

    /** The scan lists the machine stand-in by name; its info button opens the machine's info page. */
    @Test
    public void scanListsTheMachineAndItsInfoButtonOpensMachineInfo() {
        machine("Bar").advertise();
        MainActivity main = startMain();
        GridView devices = awaitDevices(main);
        View item = devices.getAdapter().getView(0, null, devices);
        assertEquals("Bar", ((TextView) item.findViewById(R.id.deviceName)).getText().toString());

        GridView info = main.findViewById(R.id.devicesInfoGrid);
        info.performItemClick(info.getAdapter().getView(0, null, info), 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MachineInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("machineId", 0));
        MachineInfoActivity page = Robolectric.buildActivity(MachineInfoActivity.class, next).setup().get();
        assertEquals("https://machine-info.example/v1/info?tag=12",
                shadowOf((WebView) page.findViewById(R.id.activity_machine_info_web_view)).getLastLoadedUrl());
    }

    /**
     * Tapping the machine connects to it; a purchase and a cash insertion are saved and update the
     * credit shown; disconnecting sends them to the back end and the main screen shows the result.
     */
    @Test
    public void connectionRecordsPurchaseAndCashThenSyncsOnDisconnect() {
        VendingMachine machine = machine("Bar");
        machine.advertise();
        MainActivity main = startMain();
        GridView devices = awaitDevices(main);
        // The scan in the main screen is still running, so the connection waits for it to stop.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // The service waits a moment before it opens the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A packet is accepted only once the link is open.
        await(() -> machine.getAcceptedPacket() != null && connectionScreen(main) != null);

        machine.purchase(3, 120);
        assertEquals(string(R.string.product_select) + ": " + Util.formatToStringAmount(120, 2, "EUR"), ShadowToast.getTextOfLatestToast());
        // The packet the back end issued allows 15 transactions before a sync: no warning yet.
        String syncWarning = string(R.string.dialog_message_after_five_transactions);
        assertNull(WalletJobs.shownDialog(syncWarning));
        machine.insertCash(200);
        assertEquals(string(R.string.coin_inserted) + ": " + Util.formatToStringAmount(200, 2, "EUR"), ShadowToast.getTextOfLatestToast());
        DBManager db = DBManager.getInstance(WalletJobs.context());
        // The purchase and the cash insertion are stored as two transactions for this location and
        // merchant.
        assertEquals(2, db.getAllTransactionsByLocationCodeAndMerchantId(WalletJobs.LOCATION, WalletJobs.MERCHANT).size());
        TextView credit = connectionScreen(main).getView().findViewById(R.id.txtCredit);
        // 1500 - 120 + 200 = 1580.
        assertEquals(Util.formatToStringAmount(1580, 2, ""), credit.getText().toString());
        // That makes 2 + 12 = 14 transactions, still under the 15 the packet allows, so no warning
        // yet.
        for (int i = 0; i < 12; i++) machine.insertCash(0);
        assertNull(WalletJobs.shownDialog(syncWarning));
        // The 15th transaction uses up the allowance and brings the warning.
        machine.insertCash(0);
        assertEquals(syncWarning, WalletJobs.dialogMessage());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        connectionScreen(main).getView().findViewById(R.id.btnDisconnect).performClick();
        // Local transactions are deleted only after the back end has taken them.
        await(() -> !db.containsTransactions());
        assertEquals(1580, BackendServer.wallet(wallet.id).balance);
        TextView balance = main.findViewById(R.id.activity_main_balance);
        await(() -> balance.getText().toString().equals(string(R.string.wallet_amount, Util.formatToStringAmount(1580, 2, ""))));

        // After that sync the scan lists the machine again, and one tap connects to it.
        GridView again = awaitDevices(main);
        // The scan has found the machine again, so a single tap connects.
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> connectionScreen(main) != null);
    }

    /**
     * An NFC machine connects only after its tag is read with the wallet's NFC credentials; the tag
     * of another merchant's machine is refused.
     */
    @Test
    public void nfcMachineConnectsWithTheTagOfItsMerchantOnly() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(WalletJobs.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(WalletJobs.context())).setEnabled(true);
        // The wallet's NFC key and ack; the tags below present the same pair.
        NfcUtils.initNfcCredentials(WalletJobs.context().getSharedPreferences("myPreferences", 0), new Gson().fromJson(
                "{\"wallets\":[{\"accountId\":" + wallet.id + ",\"merchantInfo\":{\"nfcKey\":[1,2,3,4],\"nfcAck\":[5,6]}}]}",
                UserInfoWithWalletResponseDTO.class));
        VendingMachine machine = machine("nfcBar");
        machine.advertise();
        MainActivity main = startMain();
        GridView devices = awaitDevices(main);

        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("nfcScanFragment") instanceof NfcScanFragment);
        // Only the merchant differs, 8 instead of the wallet's, while the machine is 12 as before.
        ShadowNtag213.present(8, 12, new byte[]{1, 2, 3, 4}, new byte[]{5, 6});
        controller.newIntent(tagDiscovered());
        assertEquals(string(R.string.nfc_wrong_merchant), ShadowToast.getTextOfLatestToast());
        // No packet reaches the machine after the tag is refused.
        assertNull(machine.getAcceptedPacket());

        ShadowNtag213.present((int) WalletJobs.MERCHANT, 12, new byte[]{1, 2, 3, 4}, new byte[]{5, 6});
        controller.newIntent(tagDiscovered());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> machine.getAcceptedPacket() != null && connectionScreen(main) != null);
    }

    /**
     * A purchase saved on the phone is also written to the backup file, which outlives the app's
     * data; the next login sends it to the back end and clears it, then opens the main screen.
     */
    @Test
    public void backupOfSavedTransactionsIsSentAtLoginAndCleared() {
        Context context = WalletJobs.context();
        DBManager db = DBManager.getInstance(context);
        // The backup file must be set up before the insert, otherwise the purchase is not copied
        // to it.
        db.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(context), Util.getBackupFileName(context));
        String packet = "01" + "0007" + "000001" + "0001" + "03" + hex(wallet.id, 6) + "000005" + "81" + hex(1380, 4) + "0003" + "0078";
        // The packet is padded with zeros to 126 hex digits, the 63-byte layout.
        packet = packet + "0".repeat(126 - packet.length());
        db.insertTransaction(new Transazione(-1, wallet.id, 1, 5, System.currentTimeMillis(), WalletJobs.MERCHANT, 3, 120, 1,
                WalletJobs.LOCATION, 0, 1380, "", packet, 0), wallet.id);
        assertEquals(1, db.getBackupAccessPackets(wallet.id).length);
        // This wipes the app's data; only the backup file is left.
        Util.resetApplicationData(context, db);

        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        ((EditText) enter.findViewById(R.id.activity_enter_email_edit_txt)).setText(WalletJobs.EMAIL);
        ((EditText) enter.findViewById(R.id.activity_enter_psw_edit_txt)).setText("secret1");
        enter.findViewById(R.id.activity_enter_btn_access).performClick();
        // Login calls the back end asynchronously, so the test waits for the next screen.
        await(() -> shadowOf(enter).peekNextStartedActivity() != null);
        Intent next = shadowOf(enter).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1380, BackendServer.wallet(wallet.id).balance);
        // After it is sent the backup is gone: null, not an empty array.
        assertNull(db.getBackupAccessPackets(wallet.id));

        // Login lands on the main screen, which shows the wallet with the purchase applied.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        TextView balance = controller.get().findViewById(R.id.activity_main_balance);
        await(() -> balance.getText().toString().equals(string(R.string.wallet_amount, Util.formatToStringAmount(1380, 2, ""))));
    }

    /**
     * Recharges paid by Stripe and Satispay whose screen was gone before their balance step: the
     * back end lists them as paid and not credited. The main screen, at its start, asks for them
     * through the status tasks (the recharge screens set the service flags) and stores them for
     * the queue; the queue credits them, the wallet is refreshed and no pending row is left. The
     * status answers come while the opening sync's queue still runs, so the stored recharges wait
     * for the next queue: here the main screen's next start.
     */
    @Test
    public void pendingStripeAndSatispayRechargesAreReconciledAtStart() throws Exception {
        // The back end charges the card when the payment is made (no authentication needed).
        BackendServer.payNext();
        // The amounts are 3 by Stripe and 500 by Satispay; from 1500 the two recharges add 800 in
        // all, giving 2300.
        pay("https://backend.example/braintree/v1/stripe/payment", 3);
        pay("https://vending.service.example/braintree/v1/satispay/checkout", 500);
        // The user pays the Satispay charge in the Satispay app.
        BackendServer.payNext();
        // The flags the recharge screens set, so the status tasks run at start.
        WalletJobs.prefs().edit().putBoolean("STRIPE_SERVICE_USED", true).putBoolean("SATISPAY_SERVICE_USED", true).apply();
        DBManager db = DBManager.getInstance(WalletJobs.context());

        MainActivity main = startMain();
        // Depending on timing, the recharges may already be credited, or both may still wait as
        // stored rows.
        await(() -> main.findViewById(R.id.devicesGrid) != null && (WalletJobs.localWallet(wallet.id).getBalance() == 2300
                || !db.findAllStripeKoTransactions(wallet.id).isEmpty() && !db.findAllSatispayKoTransactions(wallet.id).isEmpty()));
        // A new start runs the queue again and credits the stored recharges.
        controller.pause().stop().restart().start().resume();
        await(() -> WalletJobs.localWallet(wallet.id).getBalance() == 2300
                && WalletJobs.shownDialog(string(R.string.recover_stripe_ko_trans_message)) != null
                && WalletJobs.shownDialog(string(R.string.recover_satispay_ko_trans_message)) != null);
        assertEquals(2300, BackendServer.wallet(wallet.id).balance);
        TextView balance = main.findViewById(R.id.activity_main_balance);
        assertEquals(string(R.string.wallet_amount, Util.formatToStringAmount(2300, 2, "")), balance.getText().toString());
        assertTrue(db.findAllStripeKoTransactions(wallet.id).isEmpty());
        assertTrue(db.findAllSatispayKoTransactions(wallet.id).isEmpty());
        assertTrue(db.findAllStripePendingTransactions(wallet.id).isEmpty());
        assertTrue(db.findAllSatispayPendingTransactions(wallet.id).isEmpty());
    }

    /** The bottom bar and the sidebar of the main screen, and the sidebar screen, open their screens. */
    @Test
    public void bottomBarAndSidebarReachTheirScreens() {
        MainActivity main = startMain();
        await(() -> main.findViewById(R.id.devicesGrid) != null);
        assertEquals(SummaryActivity.class, nextScreenAfterTap(main, main.findViewById(R.id.bottom_navigation_view_wallets)));
        assertEquals(GiftActivity.class, nextScreenAfterTap(main, main.findViewById(R.id.bottom_navigation_view_gifts)));
        assertEquals(NotificationListActivity.class, nextScreenAfterTap(main, main.findViewById(R.id.bottom_navigation_view_notifications)));

        // With no machine found the machine list is hidden; the bottom bar stays at the bottom.
        layOut(main);
        // The bottom bar's lower edge must match the content's lower edge.
        assertEquals(bottomInWindow(main.findViewById(android.R.id.content)), bottomInWindow(main.findViewById(R.id.bottom_navigation_view)));
        main.findViewById(R.id.bottom_navigation_view_menu).performClick();
        RecyclerView sidebar = main.findViewById(R.id.RecyclerView);
        layOut(main);
        assertTrue(sidebar.isShown() && sidebar.getGlobalVisibleRect(new Rect()));
        assertEquals(ProfileActivity.class, nextScreenAfterTap(main, sidebarRow(sidebar, "Profile")));
        // The sidebar is opened again before the next row is tapped.
        main.findViewById(R.id.bottom_navigation_view_menu).performClick();
        layOut(main);
        assertEquals(DisclaimerActivity.class, nextScreenAfterTap(main, sidebarRow(main.findViewById(R.id.RecyclerView), "Info")));

        SidebarActivity sidebarScreen = Robolectric.buildActivity(SidebarActivity.class).setup().get();
        layOut(sidebarScreen);
        assertEquals(ChooseMessageTypeActivity.class, nextScreenAfterTap(sidebarScreen,
                sidebarRow(sidebarScreen.findViewById(R.id.RecyclerView), "Message to the operator")));
        assertEquals(MainActivity.class, nextScreenAfterTap(sidebarScreen, sidebarScreen.findViewById(R.id.bottom_navigation_view_home)));
    }

    private static Class<?> nextScreenAfterTap(Activity activity, View view) {
        view.performClick();
        // The tap's work is posted, so the looper must run before a started screen can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper, then measures and lays out the window's views as the window does. */
    private static void layOut(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Robolectric does not lay views out by itself; visible rects and window positions need a
        // measure and layout pass.
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
    }

    private static int bottomInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // This is the top in the window plus the view's height.
        return location[1] + view.getHeight();
    }

    /** The clickable row of the sidebar that shows this text. */
    private static View sidebarRow(RecyclerView sidebar, String text) {
        View row = WalletJobs.viewWithText(sidebar, text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    /** A payment the user started in the payment app, as its screen asks the back end for it. */
    private JsonObject pay(String url, int amount) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // It uses the token saved at login, as the payment screens do.
        c.setRequestProperty("Authorization", "Bearer " + WalletJobs.context().getSharedPreferences("myPreferences", 0).getString("access_token", null));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"accountId\":" + wallet.id + ",\"amount\":" + amount + ",\"mobileUid\":\"this-phone\"}").getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String hex(long value, int digits) {
        // Zero-padded uppercase hex, e.g. hex(1380, 4) gives "0564".
        return String.format("%0" + digits + "X", value);
    }

    private static Intent tagDiscovered() {
        // The tag contents come from ShadowNtag213.present, not from this intent.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
    }

    private static Fragment connectionScreen(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frame_layout_for_fragment);
        // Null until the connection fragment is shown and its view exists.
        return shown instanceof BLEConnectionFragment && shown.getView() != null ? shown : null;
    }

    private static GridView awaitDevices(MainActivity main) {
        return awaitDevices(main, 1);
    }

    /** Waits for the scan to list this many machines and returns their grid. */
    static GridView awaitDevices(MainActivity main, int count) {
        // The exact count is needed: a grid that is still filling does not match.
        await(() -> main.findViewById(R.id.devicesGrid) != null
                && ((GridView) main.findViewById(R.id.devicesGrid)).getAdapter() != null
                && ((GridView) main.findViewById(R.id.devicesGrid)).getAdapter().getCount() == count);
        return main.findViewById(R.id.devicesGrid);
    }

    private VendingMachine machine(String name) {
        // Merchant and location match the seeded wallet, so the machine pairs with it.
        return new VendingMachine("00:11:22:33:44:55", name, ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID,
                (int) WalletJobs.MERCHANT, 0, (int) WalletJobs.LOCATION, 12, 1);
    }

    private MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }
}
