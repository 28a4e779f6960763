/*
 * Tests Stripe recharges against the local HTTPS server, with card numbers entered through the
 * PaymentSession and Stripe test hooks. A helper waits for the recharge sizes and the card button,
 * enters a card and picks the 5 EUR size. Each test then presses recharge and checks the dialog
 * and the balance on the server and in the phone's database. No test calls payNext before the
 * plain card's charge, so that charge is declined. The card that needs authentication is declined
 * once and then credited.
 */
package it.garnotix.myapplication.stripe;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.Stripe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.self_db.DBManager;

/** Job 25: recharge by Stripe with a card added through the Stripe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StripeRechargeTest {

    @Test
    public void aDeclinedStripePaymentLeavesTheBalance() {
        Store.Wallet wallet = WalletJobs.seed();
        StripeActivity activity = WalletJobs.start(StripeActivity.class, wallet.id);
        chooseCardAndFirstAmount(activity, "4242424242424242");

        activity.findViewById(R.id.activity_store_recharge_button).performClick();
        assertEquals(string(R.string.stripe_payment_declined), awaitDialog());
        // 1500 is the balance the wallet was seeded with, so nothing was credited on either side.
        assertEquals(1500, wallet.balance);
        assertEquals(1500, WalletJobs.localWallet(wallet.id).getBalance());
    }

    /**
     * Stripe's test card that needs authentication: the payment goes through Stripe's confirmation.
     * A failed authentication is declined; confirmed and paid, it credits the wallet.
     */
    @Test
    public void aCardThatNeedsAuthenticationIsCreditedOnceConfirmed() {
        Store.Wallet wallet = WalletJobs.seed();
        StripeActivity activity = WalletJobs.start(StripeActivity.class, wallet.id);
        chooseCardAndFirstAmount(activity, "4000002500003155");
        // The server does not use up this one paid payment on the failed attempt: it marks an
        // unconfirmed Stripe payment unpaid directly, without taking from the paid count. The
        // second, confirmed payment takes it.
        BackendServer.payNext();

        Stripe.setNextPaymentOutcome(PaymentIntentResult.Outcome.FAILED);
        activity.findViewById(R.id.activity_store_recharge_button).performClick();
        assertEquals(string(R.string.stripe_payment_declined), awaitDialog());
        assertEquals(1500, wallet.balance);
        // Dismissing the declined dialog lets the screen offer the recharge button again, which
        // the next wait checks before clicking.
        WalletJobs.confirmDialog();

        await(() -> activity.findViewById(R.id.activity_store_recharge_button).hasOnClickListeners());
        Stripe.setNextPaymentOutcome(PaymentIntentResult.Outcome.SUCCEEDED);
        activity.findViewById(R.id.activity_store_recharge_button).performClick();
        assertEquals(string(R.string.walletRechargeDone), awaitDialog());
        // 500 more than the seeded 1500: the 5 EUR size in minor units.
        assertEquals(2000, wallet.balance);
        assertEquals(2000, WalletJobs.localWallet(wallet.id).getBalance());
        // Once the payment is credited, no pending Stripe row is left for the wallet in the local
        // database.
        assertTrue(DBManager.getInstance(WalletJobs.context()).findAllStripePendingTransactions(wallet.id).isEmpty());
    }

    /** Enters the card in the Stripe stand-in's selection and picks the first recharge size, 5 EUR. */
    private static void chooseCardAndFirstAmount(StripeActivity activity, String cardNumber) {
        AppCompatSpinner amounts = activity.findViewById(R.id.activity_store_spinner);
        // Four entries, with the three sizes from position 1 on; the card button's listener is
        // awaited too, since it is clicked next.
        await(() -> amounts.getCount() == 4 && activity.findViewById(R.id.activity_stripe_payment_method_button).hasOnClickListeners());
        // The merchant's default sizes, in the whole currency units the screen reads: 5, 10, 20 EUR.
        assertEquals("5", amounts.getItemAtPosition(1));

        // Sets the card the next card entry returns; the description then shows its last four
        // digits, which is what the wait below matches.
        PaymentSession.setNextCardNumber(cardNumber);
        activity.findViewById(R.id.activity_stripe_payment_method_button).performClick();
        TextView card = activity.findViewById(R.id.activity_stripe_payment_method_description);
        await(() -> card.getText().toString().contains(cardNumber.substring(cardNumber.length() - 4)));
        amounts.setSelection(1);
        // Returns only when the recharge button has a listener, so a test's click is not lost.
        await(() -> activity.findViewById(R.id.activity_store_recharge_button).hasOnClickListeners());
    }
}
