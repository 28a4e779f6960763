/*
 * Tests the wallet summary screen for a seeded wallet. The card button either shows the
 * payment-method chooser dialog or, when the merchant offers a single method, starts that method's
 * screen at once. The summary's own buttons start the promotions and notifications screens. Each
 * test starts a fresh summary through WalletJobs with the wallet from setUp.
 */
package it.garnotix.myapplication.summary;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.string;
import static it.garnotix.myapplication.WalletJobs.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.myapplication.braintree.BraintreeActivity;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.promotions.PromotionsActivity;
import it.garnotix.myapplication.satispay.SatispayActivity;

/** Jobs 21 (choose a recharge method) and 35 (wallet summary and navigation). */
@RunWith(RobolectricTestRunner.class)
public class SummaryJobsTest {
    private Store.Wallet wallet;

    @Before
    public void setUp() {
        // A fresh wallet for each test, so changes to it in one test do not reach the next.
        wallet = WalletJobs.seed();
    }

    @Test
    public void cardButtonListsTheMerchantsMethodsAndOpensTheChosenOneForThisWallet() {
        SummaryActivity summary = WalletJobs.start(SummaryActivity.class, wallet.id);
        summary.findViewById(R.id.btnCard).performClick();
        // The chooser can appear only after background work, so the test waits for the fragment
        // tagged paymentMethod before reading it.
        await(() -> summary.getSupportFragmentManager().findFragmentByTag("paymentMethod") != null);

        DialogFragment chooser = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("paymentMethod");
        // Finds the cards entry by its label anywhere in the dialog's view tree, since the
        // dialog's own layout ids are not used.
        View cards = viewWithText(chooser.getDialog().getWindow().getDecorView(), string(R.string.cards_payment_service));
        cards.performClick();
        Intent next = shadowOf(summary).getNextStartedActivity();
        assertEquals(BraintreeActivity.class.getName(), next.getComponent().getClassName());
        // The card screen gets this wallet's id, not 0.
        assertEquals(wallet.id, next.getIntExtra("accountId", 0));
    }

    @Test
    public void aMerchantWithOneMethodOpensItStraightAway() {
        // With SATISPAY as the merchant's only method, the card button skips the chooser and opens
        // the Satispay screen.
        BackendServer.merchant(WalletJobs.MERCHANT).paymentMethods = new java.util.ArrayList<>(List.of("SATISPAY"));
        SummaryActivity summary = WalletJobs.start(SummaryActivity.class, wallet.id);
        summary.findViewById(R.id.btnCard).performClick();
        await(() -> shadowOf(summary).peekNextStartedActivity() != null);
        assertEquals(SatispayActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void summaryShowsTheWalletAndLeadsToItsScreens() {
        SummaryActivity summary = WalletJobs.start(SummaryActivity.class, wallet.id);
        assertEquals("Merchant 7", ((TextView) summary.findViewById(R.id.txtMerchant)).getText().toString());
        // Only checks that 15 appears, so the test does not depend on the exact currency format.
        assertTrue(((TextView) summary.findViewById(R.id.activity_summary_balance)).getText().toString().contains("15"));

        summary.findViewById(R.id.btnPromo).performClick();
        assertEquals(PromotionsActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        summary.findViewById(R.id.bottom_navigation_view_notifications).performClick();
        // The bottom navigation's click is handled through the main looper, so the looper is idled
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationListActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }
}
