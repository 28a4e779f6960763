/*
 * Redeems a received P2P credit from the notification list. The user gets a second wallet at the
 * same merchant, held both by BackendServer and in the local DBManager database. Another user then
 * sends 200 over HTTPS, and the returned id goes into a local notification. Tapping that
 * notification opens a dialog listing both wallets. Choosing the first must raise it by 200 on the
 * server and locally, while the second keeps its 100.
 */
package it.garnotix.myapplication.notifications;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.confirmDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

/** Job 20: list notifications and redeem a received P2P credit into the chosen wallet. */
@RunWith(RobolectricTestRunner.class)
public class RedeemP2PTest {

    @Test
    public void aReceivedCreditIsRedeemedIntoTheWalletChosenAmongTwo() throws Exception {
        Store.Wallet first = WalletJobs.seed();
        Store.Wallet second = BackendServer.addWallet(WalletJobs.EMAIL, WalletJobs.MERCHANT, 4, 100);
        second.mobileUid = "this-phone";
        DBManager db = DBManager.getInstance(WalletJobs.context());
        // The local row mirrors the server wallet, with balance 100 and location 4, so both
        // wallets exist locally as well as on the server.
        db.insertWallet(new Wallet(second.id, "Merchant 7", 100, WalletJobs.MERCHANT, 4L, "",
                null, null, "EUR", 2L, "IT", 1L, 1, 0, 0, 0, 0, 0, 0, 0, 0, 5000));
        WalletJobs.online();
        // Bob's send creates the credit on the server, and its returned id ties the notification
        // below to that credit.
        long rechargeId = sendFromBob(200);
        // The notification names the first wallet's id, yet the dialog that follows still offers
        // both wallets.
        db.insertUnknownNotificationOrUpdateNotificationAsUsed(new FirebaseNotification("P2P", "For lunch", 3, 200L, 0, 0,
                "Merchant 7", (long) first.id, String.valueOf(System.currentTimeMillis()), rechargeId, WalletJobs.MERCHANT));

        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class, new Intent()).setup().get();
        RecyclerView list = activity.findViewById(R.id.notification_list);
        // Forcing a measure and layout makes the first row exist as a child view before it is
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();

        // The wallet choice dialog appears after asynchronous work, so its fragment is polled for
        // by tag.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("walletChoiceDialog") != null);
        DialogFragment choice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("walletChoiceDialog");
        AlertDialog dialog = (AlertDialog) choice.getDialog();
        // There are two rows, one per wallet the user holds at this merchant.
        assertEquals(2, dialog.getListView().getCount());
        // The credit belongs to the user at the merchant: any of their wallets there takes it, not only the last one.
        dialog.getListView().performItemClick(null, 0, 0);

        // Only the text before the first format placeholder of recharge_received is compared,
        // since the rest depends on the formatted values.
        assertTrue(awaitDialog().startsWith(WalletJobs.string(R.string.recharge_received).split("%")[0]));
        // The seeded 1500 plus the 200 sent gives 1700, both on the server record and in the local
        // database. The unchosen wallet stays at 100.
        assertEquals(1700, first.balance);
        assertEquals(1700, WalletJobs.localWallet(first.id).getBalance());
        assertEquals(100, second.balance);
    }

    /** The credit another user sends from their own phone. */
    private static long sendFromBob(int amount) throws Exception {
        BackendServer.addUser("bob@mail.example", "secret2");
        // Bob's wallet is at the same merchant and location and holds 1000, enough to cover the
        // amount sent.
        Store.Wallet bobs = BackendServer.addWallet("bob@mail.example", WalletJobs.MERCHANT, WalletJobs.LOCATION, 1000);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.wallet-backend.example/wallet/v3/accounts/p2p/send/" + bobs.id).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The bearer token makes the request Bob's, so the credit leaves his wallet for the
        // receiverEmail in the body.
        c.setRequestProperty("Authorization", "Bearer " + BackendServer.tokenFor("bob@mail.example"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"receiverEmail\":\"" + WalletJobs.EMAIL + "\",\"amount\":" + amount + ",\"message\":\"For lunch\"}").getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The id field of the JSON response is the value the notification must carry to be
        // redeemed.
        return com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("id").getAsLong();
    }
}
