/*
 * Checks that the gift screen reads its promotion from the wallet's 63-byte packet. The test
 * writes a hand-built packet for the seeded wallet into the phone's database, keeping the wallet's
 * 40-byte packet, then opens the screen. It expects the free-product counter and the any-product
 * gift text.
 */
package it.garnotix.myapplication.summary;

import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/** Job 32: the gifts the wallet's packet carries. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    @Test
    public void giftsShowThePromotionCounterAndKindFromThePacket() {
        Store.Wallet wallet = WalletJobs.seed();
        DBManager db = DBManager.getInstance(WalletJobs.context());
        Wallet local = db.findWalletById(wallet.id);
        // Promotion type 1 (any product) with 3 free products left.
        String packet = "01" + "0007" + "000001" + "0001" + "03" + String.format("%06X", wallet.id) + "000005" + "81"
                + "05DC" + "0000" + "0000" + "01" + "03" + "00" + "0000" + "0001" + "0000"
                + "241201120000" + "241201120000" + "0000" + "0000";
        // The packet is zero-padded to 126 hex characters, the length of the 63-byte packet; the
        // wallet's existing 40-byte packet is passed back unchanged.
        db.refreshWallet(wallet.id, local.getAccessPacket40bytes(), packet + "0".repeat(126 - packet.length()), 1500, 5000);

        GiftActivity gifts = WalletJobs.start(GiftActivity.class, wallet.id);
        // 3 is the counter carried in the packet, shown as plain text.
        assertEquals("3", ((TextView) gifts.findViewById(R.id.user_gifts_number)).getText().toString());
        assertEquals(string(R.string.free_drinks_all_gift), ((TextView) gifts.findViewById(R.id.user_gifts_type)).getText().toString());
    }
}
