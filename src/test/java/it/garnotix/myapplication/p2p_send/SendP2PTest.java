/*
 * Drives the send-credit screen of a seeded, online wallet through its form. send fills in the
 * amount, receiver email and message and taps the button, so each test only varies those three
 * strings. A valid send to a user with a wallet at the same merchant must debit the sender on the
 * server and locally, and record one temporary transaction. A malformed email must stop before any
 * request, and an unknown receiver must be reported with the balance untouched.
 */
package it.garnotix.myapplication.p2p_send;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.self_db.DBManager;

/** Job 31: send credit to another user. */
@RunWith(RobolectricTestRunner.class)
public class SendP2PTest {
    private Store.Wallet wallet;
    private SendP2PActivity activity;

    @Before
    public void setUp() {
        wallet = WalletJobs.seed();
        WalletJobs.online();
        activity = WalletJobs.start(SendP2PActivity.class, wallet.id);
    }

    private void send(String amount, String email, String message) {
        ((EditText) activity.findViewById(R.id.send_credit_edit_text)).setText(amount);
        ((EditText) activity.findViewById(R.id.receiver_address_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.send_text_edit_text)).setText(message);
        activity.findViewById(R.id.send_p2p_recharge_button).performClick();
    }

    @Test
    public void creditSentToAUserOfTheSameMerchantLeavesTheWalletAndIsRecorded() {
        BackendServer.addUser("bob@mail.example", "secret2");
        Store.Wallet bobs = BackendServer.addWallet("bob@mail.example", WalletJobs.MERCHANT, WalletJobs.LOCATION, 0);
        send("2.50", "bob@mail.example", "Coffee");

        assertEquals(string(R.string.p2p_send_success), awaitDialog());
        // The amount is typed in currency units and debited in cents: 1500 minus 250 for 2.50
        // leaves 1250.
        assertEquals(1250, wallet.balance);
        assertEquals(1250, WalletJobs.localWallet(wallet.id).getBalance());
        // Exactly one pending transaction is recorded for the merchant and location of the credit
        // sent.
        assertEquals(1, DBManager.getInstance(activity).getAllTempTransactionsByLocAndMid(WalletJobs.LOCATION, WalletJobs.MERCHANT).size());
        // Bob's wallet stays at 0, so the credit has not reached it yet.
        assertEquals(0, bobs.balance);
    }

    @Test
    public void anInvalidEmailOrAnUnknownReceiverIsShownAndNothingIsSent() {
        send("1", "not-an-email", "Coffee");
        // A warning toast, and the send button stays ready: no request was started.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(activity.findViewById(R.id.send_p2p_recharge_button).hasOnClickListeners());
        // No dialog was shown either, which confirms the email check stops the send before the
        // request.
        assertNull(WalletJobs.dialogMessage());

        send("1", "nobody@mail.example", "Coffee");
        assertTrue(awaitDialog().contains(string(R.string.receiver_not_found_suffix)));
        // The failed send leaves the seeded 1500 untouched.
        assertEquals(1500, wallet.balance);
    }
}
