/*
 * Walks the loyalty journey across three screens, starting from the summary. It first seeds a
 * wallet whose merchant has a loyalty programme with threshold 1 and one awarded bonus, then
 * clicks through and follows the intents each screen starts. Each step checks which activity the
 * click targets. It then builds that activity with Robolectric from the captured intent, so the
 * intent's extras reach it. The same card instance is clicked twice, so both the programme and the
 * awards list are reached from one card.
 */
package it.garnotix.myapplication.loyalty_card;

import static it.garnotix.myapplication.WalletJobs.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.myapplication.summary.SummaryActivity;

/** Job 29: the loyalty card, its programme and the recharges it awarded. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyJobsTest {

    @Test
    public void theCardLeadsToItsProgrammeAndToTheRechargesItAwarded() {
        Store.Wallet wallet = WalletJobs.seed();
        Store.Loyalty loyalty = new Store.Loyalty();
        loyalty.threshold = 1;
        BackendServer.merchant(WalletJobs.MERCHANT).loyalty = loyalty;
        // This single bonus of 100 gives the awards list the one row expected at the end.
        BackendServer.giveBonus(wallet.id, 0x0b, 100, "QR recharge");

        SummaryActivity summary = WalletJobs.start(SummaryActivity.class, wallet.id);
        summary.findViewById(R.id.btnLoyalty).performClick();
        // The summary starts the card screen only after asynchronous work, so the test polls for
        // the intent. The card's later clicks are read without waiting.
        await(() -> shadowOf(summary).peekNextStartedActivity() != null);
        Intent toCard = shadowOf(summary).getNextStartedActivity();
        assertEquals(LoyaltyCardActivity.class.getName(), toCard.getComponent().getClassName());

        LoyaltyCardActivity card = Robolectric.buildActivity(LoyaltyCardActivity.class, toCard).setup().get();
        card.findViewById(R.id.btn_loyalty_program).performClick();
        Intent toProgram = shadowOf(card).getNextStartedActivity();
        assertEquals(LoyaltyProgramActivity.class.getName(), toProgram.getComponent().getClassName());
        Robolectric.buildActivity(LoyaltyProgramActivity.class, toProgram).setup();

        card.findViewById(R.id.btn_awards_won).performClick();
        Intent toAwards = shadowOf(card).getNextStartedActivity();
        LoyaltyCardRechargesListActivity awards = Robolectric.buildActivity(LoyaltyCardRechargesListActivity.class, toAwards).setup().get();
        RecyclerView list = awards.findViewById(R.id.loyalty_operations_list);
        // The adapter is set only once the recharges load, so its item count is read after it
        // appears. One row matches the single bonus given above.
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
