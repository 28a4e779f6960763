package it.garnotix.myapplication.stripe;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.stripe.android.PaymentSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 25: recharge by Stripe with a card added through the Stripe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StripeRechargeTest {

    @Test
    public void aDeclinedStripePaymentLeavesTheBalance() {
        Store.Wallet wallet = WalletJobs.seed();
        StripeActivity activity = WalletJobs.start(StripeActivity.class, wallet.id);
        AppCompatSpinner amounts = activity.findViewById(R.id.activity_store_spinner);
        await(() -> amounts.getCount() == 4 && activity.findViewById(R.id.activity_stripe_payment_method_button).hasOnClickListeners());
        // The merchant's default sizes, in the whole currency units the screen reads: 5, 10, 20 EUR.
        assertEquals("5", amounts.getItemAtPosition(1));

        PaymentSession.setNextCardNumber("4242424242424242");
        activity.findViewById(R.id.activity_stripe_payment_method_button).performClick();
        TextView card = activity.findViewById(R.id.activity_stripe_payment_method_description);
        await(() -> card.getText().toString().contains("4242"));
        amounts.setSelection(1);
        await(() -> activity.findViewById(R.id.activity_store_recharge_button).hasOnClickListeners());

        activity.findViewById(R.id.activity_store_recharge_button).performClick();
        assertEquals(string(R.string.stripe_payment_declined), awaitDialog());
        assertEquals(1500, wallet.balance);
        assertEquals(1500, WalletJobs.localWallet(wallet.id).getBalance());
    }
}
