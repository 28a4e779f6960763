/*
 * Opens the PayPal screen for a merchant whose only payment method is BRAINTREE, and expects the
 * merchantNotEnabled dialog with no user action.
 */
package it.garnotix.myapplication.paypal;

import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 23: recharge by PayPal; a merchant that has not enabled PayPal is told at once. */
@RunWith(RobolectricTestRunner.class)
public class PayPalRechargeTest {

    @Test
    public void aMerchantWithoutPayPalIsNotEnabled() {
        Store.Wallet wallet = WalletJobs.seed();
        // Listing only BRAINTREE leaves PayPal out of the merchant's methods, and that is what the
        // notice depends on.
        BackendServer.merchant(WalletJobs.MERCHANT).paymentMethods = new ArrayList<>(List.of("BRAINTREE"));
        WalletJobs.start(PayPalActivity.class, wallet.id);
        // The dialog is awaited because the merchant's methods are fetched asynchronously after
        // start.
        assertEquals(string(R.string.merchantNotEnabled), awaitDialog());
    }
}
