/*
 * Follows a Zeta recharge to its failure page. The test picks the 5 EUR size, presses recharge and
 * reads the URL the screen loaded into its WebView. It requests that URL directly without
 * following redirects and hands the Location target to the WebView client as a finished page. With
 * no payment marked paid, the server's pay page redirects to the failure page. The test then
 * expects the app's failure dialog and an unchanged balance.
 */
package it.garnotix.myapplication.zeta;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 26: recharge by Zeta; the payment page the screen opens is followed as a browser would. */
@RunWith(RobolectricTestRunner.class)
public class ZetaRechargeTest {

    @Test
    public void anUnpaidZetaPaymentEndsOnTheFailurePageAndLeavesTheBalance() throws Exception {
        Store.Wallet wallet = WalletJobs.seed();
        ZetaActivity activity = WalletJobs.start(ZetaActivity.class, wallet.id);
        AppCompatSpinner amounts = activity.findViewById(R.id.activity_zeta_spinner);
        await(() -> amounts.getCount() == 4);
        // The merchant's default sizes, in the whole currency units the screen reads: 5, 10, 20 EUR.
        assertEquals("5", amounts.getItemAtPosition(1));
        amounts.setSelection(1);
        // Waits for the selection to take effect before clicking, so the recharge uses the 5 EUR
        // size.
        await(() -> amounts.getSelectedItemPosition() == 1);
        activity.findViewById(R.id.activity_zeta_btn_recharge).performClick();

        WebView page = activity.findViewById(R.id.activity_zeta_web_view);
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header, the page the payment ends on, can be
        // read and passed on.
        c.setInstanceFollowRedirects(false);
        String landing = c.getHeaderField("Location");
        // Robolectric's WebView does not fetch pages, so the test reports the landing URL to the
        // client as a finished load itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, landing);

        String message = awaitDialog();
        assertEquals(string(R.string.satispay_115_affaire), message);
        // Zeta's failure names no other payment service.
        assertFalse(message.contains("Satispay"));
        // Still the seeded 1500, so nothing was credited.
        assertEquals(1500, wallet.balance);
    }
}
