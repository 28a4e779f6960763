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
        await(() -> cardsSlot.getText().toString().equals(string(R.string.no_available_promotions)));

        BackendServer.merchant(WalletJobs.MERCHANT).bonusPercentage = 10;
        PromotionsActivity some = WalletJobs.start(PromotionsActivity.class, wallet.id);
        await(() -> some.findViewById(R.id.birthday_promo_container).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.cards_payment_service), ((TextView) some.findViewById(R.id.birthday_promo_hint)).getText().toString());
        assertTrue(((TextView) some.findViewById(R.id.birthday_promo_balance)).getText().toString().contains("10%"));
    }
}
