/*
 * Opens BraintreeActivity for the seeded wallet, waits for the amount spinner to fill and picks an
 * amount, then presses recharge with a Drop-in result queued through DropInClient.setNextResult.
 * The paid test calls BackendServer.payNext before the tap and the unpaid one does not. Each
 * checks the outcome dialog and the balance, both on the server's wallet object and in the app's
 * database.
 */
package it.garnotix.myapplication.braintree;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static it.garnotix.myapplication.WalletJobs.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInPaymentMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.myapplication.summary.SummaryActivity;

/** Job 22: recharge by card through the Drop-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BraintreeRechargeTest {
    /**
     * The server's own wallet record; the assertions read its balance field as recharges change
     * it.
     */
    private Store.Wallet wallet;
    /**
     * Kept so the first screen can be destroyed once it finishes and the summary takes over.
     */
    private ActivityController<BraintreeActivity> controller;
    private BraintreeActivity activity;

    @Before
    public void setUp() {
        wallet = WalletJobs.seed();
        controller = Robolectric.buildActivity(BraintreeActivity.class,
                new Intent(WalletJobs.context(), BraintreeActivity.class).putExtra("accountId", wallet.id)).setup();
        activity = controller.get();
        AppCompatSpinner amounts = activity.findViewById(R.id.activity_braintree_spinner);
        // Four entries: position 0 holds no amount and positions 1 to 3 hold the three sizes.
        await(() -> amounts.getCount() == 4);
        // The merchant's default sizes, in the whole currency units the screen reads: 5, 10, 20 EUR.
        assertEquals("5", amounts.getItemAtPosition(1));
        // Position 1 is 5 EUR, so a paid recharge takes 1500 to 2000 cents.
        amounts.setSelection(1);
        await(() -> amounts.getSelectedItemPosition() == 1);
        // The card screen's hint fits cards as well as PayPal.
        String hint = ((TextView) activity.findViewById(R.id.activity_braintree_txtLegend)).getText().toString();
        assertEquals(string(R.string.paypal_instructions), hint);
        assertFalse(hint.contains("PayPal"));
    }

    @Test
    public void aPaidCardRechargeRaisesTheBalance() {
        BackendServer.payNext();
        DropInClient.setNextResult("nonce-1", DropInPaymentMethod.VISA);
        activity.findViewById(R.id.activity_braintree_recharge_button).performClick();

        // 1500 plus the 500 of the chosen 5 EUR gives 2000, on the server and in the local row
        // alike.
        assertEquals(string(R.string.walletRechargeDone), awaitDialog());
        assertEquals(2000, wallet.balance);
        assertEquals(2000, WalletJobs.localWallet(wallet.id).getBalance());

        // OK opens the summary and closes this screen; from there a second card recharge of 10.
        WalletJobs.confirmDialog();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The summary is built from the intent the finished Braintree screen started.
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        summary.findViewById(R.id.btnCard).performClick();
        // The payment method chooser is a dialog fragment shown asynchronously under the tag
        // "paymentMethod".
        await(() -> summary.getSupportFragmentManager().findFragmentByTag("paymentMethod") != null);
        DialogFragment chooser = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("paymentMethod");
        viewWithText(chooser.getDialog().getWindow().getDecorView(), string(R.string.cards_payment_service)).performClick();
        BraintreeActivity second = Robolectric.buildActivity(BraintreeActivity.class,
                shadowOf(summary).getNextStartedActivity()).setup().get();
        AppCompatSpinner amounts = second.findViewById(R.id.activity_braintree_spinner);
        await(() -> amounts.getCount() == 4);
        // Position 2 is 10 EUR, so the second recharge takes 2000 to 3000.
        amounts.setSelection(2);
        await(() -> amounts.getSelectedItemPosition() == 2);
        BackendServer.payNext();
        DropInClient.setNextResult("nonce-2", DropInPaymentMethod.MASTERCARD);
        second.findViewById(R.id.activity_braintree_recharge_button).performClick();

        // Waiting for the balance to move first ties the dialog check below to this second
        // recharge.
        await(() -> wallet.balance != 2000);
        assertEquals(string(R.string.walletRechargeDone), awaitDialog());
        // The dialog is shown by the screen in front.
        assertEquals(second, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        assertEquals(3000, wallet.balance);
    }

    @Test
    public void anUnpaidCardRechargeLeavesTheBalance() {
        // No payNext is queued before this tap, and the result is a PayPal one; the recharge fails
        // and both balances stay at 1500.
        DropInClient.setNextResult("nonce-1", DropInPaymentMethod.PAYPAL);
        activity.findViewById(R.id.activity_braintree_recharge_button).performClick();

        assertEquals(string(R.string.transactionError), awaitDialog());
        assertEquals(1500, wallet.balance);
        assertEquals(1500, WalletJobs.localWallet(wallet.id).getBalance());
    }
}
