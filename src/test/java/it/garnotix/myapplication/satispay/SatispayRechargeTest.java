/*
 * Runs a Satispay recharge that is never paid. installSatispayApp registers an activity that
 * handles satispay links, so the screen can resolve its link. The test then fills in the phone and
 * amount, taps recharge, and captures the link started for a result. Returning RESULT_OK and
 * advancing the main looper by 61 seconds lets the screen finish its check. After that the button
 * is usable again, and the balance is still the seeded 1500, both on the server and locally.
 */
package it.garnotix.myapplication.satispay;

import static it.garnotix.myapplication.WalletJobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 24: recharge by Satispay; the Satispay app stand-in is an activity taking its links. */
@RunWith(RobolectricTestRunner.class)
public class SatispayRechargeTest {

    @Test
    public void anUnpaidSatispayChargeLeavesTheBalanceAndGivesTheFormBack() {
        Store.Wallet wallet = WalletJobs.seed();
        installSatispayApp();
        SatispayActivity activity = WalletJobs.start(SatispayActivity.class, wallet.id);
        AppCompatSpinner amounts = activity.findViewById(R.id.activity_satispay_spinner);
        // There are four entries: the three default sizes plus one item before them, since 5 sits
        // at position 1.
        await(() -> amounts.getCount() == 4);
        // The merchant's default sizes, in the whole currency units the screen reads: 5, 10, 20 EUR.
        assertEquals("5", amounts.getItemAtPosition(1));
        ((CountryCodePicker) activity.findViewById(R.id.activity_satispay_prefix_picker)).setCountryForNameCode("IT");
        ((EditText) activity.findViewById(R.id.activity_satispay_insert_phone_number)).setText("3471234567");
        amounts.setSelection(1);
        // The button has its listener only once the form is ready, so the click waits for it.
        await(() -> activity.findViewById(R.id.activity_satispay_btn_recharge).hasOnClickListeners());

        activity.findViewById(R.id.activity_satispay_btn_recharge).performClick();
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toSatispay = shadow.getNextStartedActivityForResult();
        // The intent started for a result is a satispay link carrying the charge token.
        assertTrue(toSatispay.intent.getData().toString().contains("charge?token=satispay_"));

        // The user pays in the app, but the billing stand-in answers unpaid.
        shadow.receiveResult(toSatispay.intent, Activity.RESULT_OK, new Intent());
        // Advancing the main looper by 61 seconds runs the screen's delayed work without real
        // waiting. The listener check that follows shows the form was given back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> activity.findViewById(R.id.activity_satispay_btn_recharge).hasOnClickListeners());
        assertEquals(1500, wallet.balance);
        assertEquals(1500, WalletJobs.localWallet(wallet.id).getBalance());
    }

    private static void installSatispayApp() {
        ShadowPackageManager pm = shadowOf(WalletJobs.context().getPackageManager());
        ComponentName app = new ComponentName("com.satispay.customer", "com.satispay.customer.MainActivity");
        // The component only has to exist in the package manager; no such class has to be present
        // in the test.
        pm.addActivityIfNotPresent(app);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter claims ACTION_VIEW links with the satispay scheme in the default category,
        // which is what the screen's link resolves to.
        links.addDataScheme("satispay");
        pm.addIntentFilterForActivity(app, links);
    }
}
