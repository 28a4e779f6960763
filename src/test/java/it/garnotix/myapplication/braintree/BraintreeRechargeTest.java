package it.garnotix.myapplication.braintree;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInPaymentMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 22: recharge by card through the Drop-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BraintreeRechargeTest {
    private Store.Wallet wallet;
    private BraintreeActivity activity;

    @Before
    public void setUp() {
        wallet = WalletJobs.seed();
        activity = WalletJobs.start(BraintreeActivity.class, wallet.id);
        AppCompatSpinner amounts = activity.findViewById(R.id.activity_braintree_spinner);
        await(() -> amounts.getCount() == 4);
        // The merchant's default sizes, in the whole currency units the screen reads: 5, 10, 20 EUR.
        assertEquals("5", amounts.getItemAtPosition(1));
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

        assertEquals(string(R.string.walletRechargeDone), awaitDialog());
        assertEquals(2000, wallet.balance);
        assertEquals(2000, WalletJobs.localWallet(wallet.id).getBalance());
    }

    @Test
    public void anUnpaidCardRechargeLeavesTheBalance() {
        DropInClient.setNextResult("nonce-1", DropInPaymentMethod.PAYPAL);
        activity.findViewById(R.id.activity_braintree_recharge_button).performClick();

        assertEquals(string(R.string.transactionError), awaitDialog());
        assertEquals(1500, wallet.balance);
        assertEquals(1500, WalletJobs.localWallet(wallet.id).getBalance());
    }
}
