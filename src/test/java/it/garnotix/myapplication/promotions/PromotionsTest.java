/*
 * Opens the promotions screen three times against changing merchant promotions and checks which
 * slot each promotion lands in. With none set, the cards slot says no promotions are available.
 * With all three kinds set, the free drinks, card bonus and birthday bonus each fill their own
 * container. Without a birthday bonus the slots shift: the card bonus text moves to the birthday
 * slot and the free drinks text to the cards slot. Each run starts a fresh activity to read the
 * promotions set just before it.
 */
package it.garnotix.myapplication.promotions;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 30: the merchant's promotions, or a notice that there are none. */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    @Test
    public void activePromotionsFillTheSlotsAndNoneIsSaid() {
        Store.Wallet wallet = WalletJobs.seed();
        PromotionsActivity none = WalletJobs.start(PromotionsActivity.class, wallet.id);
        TextView cardsSlot = none.findViewById(R.id.cards_promo_balance);
        // The text is set only once the promotions call returns, so the test polls rather than
        // reading at once.
        await(() -> cardsSlot.getText().toString().equals(string(R.string.no_available_promotions)));

        // 3 free products a week of item 12, a card recharge bonus of 10% and 0.50, a birthday bonus of 2.00.
        BackendServer.setPromotions(WalletJobs.MERCHANT, 3, 2, 12, 0, 10, 50, 200);
        PromotionsActivity some = WalletJobs.start(PromotionsActivity.class, wallet.id);
        await(() -> some.findViewById(R.id.free_drinks_promo_container).getVisibility() == View.VISIBLE);
        // The 3 with week_txt follows from the arguments 3 and 2 given above. In the next setup, 5
        // and 1 give day_txt.
        assertEquals(string(R.string.free_drinks_balance, 3, string(R.string.week_txt)), ((TextView) some.findViewById(R.id.free_drinks_promo_balance)).getText().toString());
        // The product id 12 is shown as text inside the free_products format.
        assertEquals(string(R.string.free_products, "12"), ((TextView) some.findViewById(R.id.free_drinks_promo_details_txt)).getText().toString());
        assertTrue(((TextView) some.findViewById(R.id.cards_promo_balance)).getText().toString().contains("10%"));

        // No birthday bonus: the card bonus takes the first slot and 5 free drinks a day of any product the second.
        BackendServer.setPromotions(WalletJobs.MERCHANT, 5, 1, 0, 0, 15, 0, 0);
        PromotionsActivity noBirthday = WalletJobs.start(PromotionsActivity.class, wallet.id);
        // The 15% card bonus appears in birthday_promo_balance because no birthday bonus takes
        // that slot.
        await(() -> ((TextView) noBirthday.findViewById(R.id.birthday_promo_balance)).getText().toString().contains("15%"));
        assertEquals(View.VISIBLE, noBirthday.findViewById(R.id.cards_promo_container).getVisibility());
        assertEquals(string(R.string.free_drinks_balance, 5, string(R.string.day_txt)), ((TextView) noBirthday.findViewById(R.id.cards_promo_balance)).getText().toString());
        // Product 0 is shown as free_drinks_all rather than as a product number.
        assertEquals(string(R.string.free_products, string(R.string.free_drinks_all)), ((TextView) noBirthday.findViewById(R.id.of_free_card_credit_txt)).getText().toString());
    }
}
