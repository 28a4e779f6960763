/*
 * Drives the main screen end to end under Robolectric against the BackendServer. Each test builds
 * MainActivity (or the sidebar, the push service or the login screen) and lets its background work
 * run through WalletJobs.await. It then checks the user record on the server, the shared
 * preferences and the wallets or notifications in the DBManager database. The @Before step leaves
 * a logged-in user whose wallet exists both on the server and locally under the same id. Dialogs
 * are looked up by message with shownDialog, since several can be showing at once.
 */
package it.garnotix.myapplication;

import static it.garnotix.myapplication.WalletJobs.EMAIL;
import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.confirmDialog;
import static it.garnotix.myapplication.WalletJobs.loggedIn;
import static it.garnotix.myapplication.WalletJobs.prefs;
import static it.garnotix.myapplication.WalletJobs.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import backend.Store;
import devices.VendingMachine;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.ConstantsBLE;
import it.garnotix.myapplication.activation.UserActivationTask;
import it.garnotix.myapplication.activation.UserActivationTaskParameters;
import it.garnotix.myapplication.firebase.FirebaseMessagesService;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.user_agreement_privacy.PrivacyAcceptanceStatus;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/**
 * Jobs 10-12 and 19, which end on the main screen: agreement and privacy (accept, or decline and
 * delete), wallet activation (the task the machine's activation dialog starts), logout, push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * The same DBManager singleton the app gets for the application, so rows the app writes are
     * visible to the assertions and rows written here are visible to the app.
     */
    private final DBManager dbManager = DBManager.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Set only by the scanning test; it stays null in the others, so tearDown has nothing to close
     * for them.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void seed() {
        // seedUserWithWallet resets the server first, so each test starts from one user holding
        // one wallet of 1500, with permissions granted and a validated network.
        Store.Wallet wallet = WalletJobs.seedUserWithWallet();
        loggedIn();
        // The same mobile id goes into the preferences and onto the server's wallet, so both sides
        // name this phone alike.
        prefs().edit().putString("PREF_MOBILE_ID", "this-phone").apply();
        wallet.mobileUid = "this-phone";
        // The local row copies the server wallet's id and the server user's id, with merchant 7,
        // location 3 and balance 1500 to match the server wallet.
        dbManager.insertWallet(new Wallet(wallet.id, "Merchant 7", 1500, 7L, 3L, "", null, null, "EUR", 2L, "IT",
                BackendServer.user(EMAIL).id, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
    }

    /** A main screen that scanned is closed, and its machines forgotten, as MainActivityTest does. */
    @After
    public void tearDown() {
        // Lifecycle steps run in their normal order, and only for an activity a test built through
        // the field.
        if (controller != null) controller.pause().stop().destroy();
        // DeviceManager is a process-wide singleton, so without this the machines advertised here
        // would still be listed in the next test.
        DeviceManager.getInstance().deleteAllDevices();
    }


    @Test
    public void updatedAgreementAndPrivacyAcceptedFromTheOpeningSyncDialog() {
        // Both flags are cleared, so the opening sync asks the combined agreement-and-privacy
        // question rather than the agreement-only one.
        BackendServer.user(EMAIL).userConditionAccepted = false;
        BackendServer.user(EMAIL).privacyAccepted = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // shownDialog compares the whole message, so the surrounding newlines must be part of the
        // expected text.
        String question = "\n" + main.getString(R.string.user_agreement_and_privacy_policy_updated) + "\n";
        await(() -> shownDialog(question) != null);
        shownDialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Acceptance is recorded in the preferences under the enum's name; waiting for it first
        // keeps the server check from running before the answer is sent.
        await(() -> PrivacyAcceptanceStatus.ACCEPTED_ALL.toString().equals(prefs().getString("PRIVACY_ACCEPTANCE_STATUS", null)));
        assertTrue(BackendServer.user(EMAIL).userConditionAccepted && BackendServer.user(EMAIL).privacyAccepted);
    }

    @Test
    public void declinedAgreementLeadsToAccountDeletion() {
        // Only the agreement flag is cleared here, so the question is the agreement-only text.
        BackendServer.user(EMAIL).userConditionAccepted = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String question = "\n" + main.getString(R.string.user_agreement_updated) + "\n";
        await(() -> shownDialog(question) != null);
        // Declining leads through two more dialogs: the rejection notice, whose negative button
        // goes on to deletion, then the success notice, whose positive button ends the flow.
        shownDialog(question).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String rejected = main.getString(R.string.user_agreement_rejected);
        await(() -> shownDialog(rejected) != null);
        shownDialog(rejected).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String deleted = main.getString(R.string.profile_delete_account_success);
        await(() -> shownDialog(deleted) != null);
        shownDialog(deleted).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the last click posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // Deletion removes the user from the server and empties the local wallet table.
        assertNull(BackendServer.user(EMAIL));
        assertTrue(dbManager.getAllWallets().isEmpty());
    }

    @Test
    public void firstWalletActivatedAtAMachineIsStoredAndShowsWalletCreatedWizard_ASecondConnectsWithOneTap() {
        // With no local wallet left, the activation below creates the first one.
        dbManager.deleteAllWallets();
        WalletJobs.bluetoothOn();
        // Back from the create-wallet wizard, the main screen scans.
        prefs().edit().putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", true).apply();
        // Two machines, of merchants 7 and 9, are advertised. The Bar machine is kept so the test
        // can check the packet it accepts.
        VendingMachine bar = machine("00:11:22:33:44:57", "Bar", 7);
        machine("00:11:22:33:44:59", "Shop", 9);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Lets the main screen finish its start-up work before the activation task runs.
        await(() -> shadowOf(Looper.getMainLooper()).isIdle());
        // The activation task is started directly with the stored access token, as the machine's
        // activation dialog would start it; the wallet it creates is checked below.
        new UserActivationTask(main, null).execute(new UserActivationTaskParameters(prefs().getString("access_token", null),
                "0008", "000004", "00000C", "0", prefs()));
        // The new wallet is written asynchronously, so the test waits for it before reading the
        // started activities.
        await(() -> dbManager.getAllWallets().size() == 1);
        boolean walletCreatedWizard = false;
        // Every started activity is drained, because the wizard need not be the first one started;
        // the |= keeps the flag true once it is found.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            walletCreatedWizard |= WizardType.WALLET_CREATED.equals(next.getSerializableExtra("WIZARD_TYPE"));
        }
        assertTrue(walletCreatedWizard);
        assertEquals(8L, (long) dbManager.getAllWallets().get(0).getMerchantId());

        // A second wallet, from a tap on a machine of merchant 7: after its toast one tap connects.
        tapMachine(main, "Bar");
        // The positive button of the dialog the tap opened starts the second wallet's activation.
        confirmDialog();
        await(() -> main.getString(R.string.wallet_created).equals(ShadowToast.getTextOfLatestToast()));
        // One wallet from the activation plus one from this tap gives 2.
        assertEquals(2, dbManager.getAllWallets().size());
        tapMachine(main, "Bar");
        // Advances the main looper clock by 300 ms so delayed work posted by the tap can run
        // before the connection is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> bar.getAcceptedPacket() != null);

        // Back at the list, a third merchant's machine is refused: two wallets at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Disconnecting returns to the device list; the wait below holds until its grid exists
        // again.
        main.findViewById(R.id.btnDisconnect).performClick();
        await(() -> main.findViewById(R.id.devicesGrid) != null);
        tapMachine(main, "Shop");
        confirmDialog();
        // With two wallets stored, confirming the third merchant's machine brings up the limit
        // dialog instead of an activation.
        await(() -> shownDialog(main.getString(R.string.maxNumberOfAllowedWallets)) != null);
    }

    /**
     * Builds a firmware-10 machine at the shared location for the given merchant and starts it
     * advertising, so the main screen's scan can list it.
     */
    private static VendingMachine machine(String address, String name, int merchantId) {
        VendingMachine machine = new VendingMachine(address, name, ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID,
                merchantId, 0, (int) WalletJobs.LOCATION, 12, 1);
        machine.advertise();
        return machine;
    }

    /**
     * Waits for a grid listing the 2 machines these tests advertise, then clicks every item whose
     * name matches. Each row view is built fresh from the adapter only to read its name.
     */
    private static void tapMachine(MainActivity main, String name) {
        GridView grid = MainActivityTest.awaitDevices(main, 2);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) item.findViewById(R.id.deviceName)).getText().toString())) {
                grid.performItemClick(item, i, 0);
            }
        }
        // Runs the handlers the click posted, so callers can look for the dialog it opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logout clears the session asynchronously, so both the token and the login screen are awaited
     * rather than checked at once.
     */
    @Test
    public void logoutFromSidebarResetsDataAndOpensLogin() {
        SidebarActivity sidebar = Robolectric.buildActivity(SidebarActivity.class).setup().get();
        sidebar.onClick(5);
        await(() -> prefs().getString("access_token", null) == null);
        assertTrue(dbManager.getAllWallets().isEmpty());
        // Started activities are consumed until one targets LoginActivity, since others may have
        // been started before it.
        await(() -> {
            Intent next = shadowOf(sidebar).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The sidebar finishes itself so Back does not return to it after logout.
        assertTrue(sidebar.isFinishing());
    }

    @Test
    public void pushMessageIsStoredAndShownWithBadgeAndToast_TrayExtrasAreStoredByLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The opening sync ends with its own toast: the push comes after it, so its toast is the latest.
        await(() -> ShadowToast.showedToast(main.getString(R.string.wallet_updated)));
        // The data payload fields FirebaseMessagesService reads; the message text is what the
        // toast is expected to show.
        Map<String, String> data = new HashMap<>();
        data.put("type", "10");
        data.put("title", "News");
        data.put("message", "New machines in the hall");
        data.put("timestamp", "1700000000000");
        FirebaseMessagesService service = Robolectric.buildService(FirebaseMessagesService.class).create().get();
        // Calls the service the way Firebase delivers a data message, without any network.
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        await(() -> "New machines in the hall".equals(ShadowToast.getTextOfLatestToast()));
        // The push is stored as one unread notification, and the notifications tab badge shows
        // that count.
        assertEquals(1, dbManager.countUnreadNotifications());
        BadgeDrawable badge = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view))
                .getBadge(R.id.bottom_navigation_view_notifications);
        assertTrue(badge.isVisible());
        assertEquals(1, badge.getNumber());

        // The same kind of message tapped in the tray reaches the login screen as extras.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("type", "10").putExtra("title", "News").putExtra("message", "Closed on Sunday")
                .putExtra("timestamp", "1700000100000");
        // Building the login screen with these extras stores the tray message too, raising the
        // unread count from 1 to 2.
        Robolectric.buildActivity(LoginActivity.class, tapped).setup();
        assertEquals(2, dbManager.countUnreadNotifications());
    }
}
