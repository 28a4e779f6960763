/*
 * Shows the promotion and gift state of one wallet, whose id comes from the launching intent, and
 * provides bottom navigation to other screens. The wallet is read from the database, and its
 * stored access packet is parsed; the parser, not the wallet fields, supplies the gift counter,
 * the bonus recycling count and the promotion type that picks the description text. The wallets
 * tab branches on the number of stored wallets: with none it shows a notice, with one it opens
 * that wallet's summary directly, and with two it shows a choice dialog whose rows open the chosen
 * summary and close this screen.
 */
package it.garnotix.myapplication.summary;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.main_activity.WalletViewData;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class GiftActivity extends ActivityWithDialogs {
    private static final String LOG_TAG = "GiftActivity";

    private final SparseArray<WalletViewData> walletsViewData = new SparseArray<>();
    private DBManager dbManager;
    /**
     * Set once in onCreate from the parsed packet, and it chooses which description string the
     * gifts type view shows.
     */
    private int availablePromotionType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);

        // Must be assigned before the wallet lookup, and it is reused later by the wallets tab
        // handler.
        dbManager = DBManager.getInstance(this);

        // A missing extra yields 0, which is still looked up; the null check below is what rejects
        // an unknown id.
        int accountId = getIntent().getIntExtra("accountId", 0);
        Wallet wallet = dbManager.findWalletById(accountId);
        if(wallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            // The return after finish is needed because every following step dereferences the
            // wallet.
            finish();
            return;
        }

        AppCompatTextView merchant = findViewById(R.id.activity_gift_merchant);
        merchant.setText(wallet.getName());

        // The counters below come from this parser built over the wallet's stored packet bytes,
        // not from plain wallet fields.
        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(wallet.getAccessPacket63bytes()).build();

        AppCompatTextView userGiftsNumber = findViewById(R.id.user_gifts_number);
        AppCompatTextView userGiftsType = findViewById(R.id.user_gifts_type);
        AppCompatTextView userBonusRecyclingNumber = findViewById(R.id.user_bonus_recycling_number);

        userGiftsNumber.setText(String.valueOf(accessPacketParser.getPromotionCounter()));
        // The bonus recycling figure is the parser's reserved byte, shown as a decimal number.
        userBonusRecyclingNumber.setText(String.valueOf(accessPacketParser.getReservedByte()));

        availablePromotionType = accessPacketParser.getPromotionType();

        int decimalPlaces = wallet.getDecimalPlaces();
        String currency = wallet.getCurrency();

        // Types 1, 2 and 5 show a fixed text, types 3 and 6 insert the promotion item into the
        // text, and types 4 and 7 format the promotion item as an amount using the wallet's
        // decimal places and currency. Any other value leaves the view with its layout text.
        switch (availablePromotionType) {
            case 1: case 2: case 5:
                userGiftsType.setText(getString(R.string.free_drinks_all_gift));
                break;
            case 3: case 6:
                userGiftsType.setText(getString(R.string.free_drinks_selection, accessPacketParser.getPromotionItem()));
                break;
            case 4: case 7:
                userGiftsType.setText(getString(R.string.free_drinks_with_price, Util.formatToStringAmount(accessPacketParser.getPromotionItem(), decimalPlaces, currency)));
                break;
        }
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // 1 = always show labels
        bottomNavigationView.setLabelVisibilityMode(1);
        // The gifts item is selected before the listener is attached, so this initial selection
        // triggers none of the navigation below.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_gifts);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            Intent intent;
            switch (item.getItemId()){
                case R.id.bottom_navigation_view_home:
                    intent = new Intent(GiftActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_menu:
                    intent = new Intent(GiftActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(intent);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    intent = new Intent(GiftActivity.this, NotificationListActivity.class);
                    startActivity(intent);
                    break;
            }
            // Returning false keeps the tapped item from being shown as selected, so gifts stays
            // highlighted on this screen.
            return false;
        });
    }

    /**
     * Reads all wallets on each tap. The switch has no default, so with three or more wallets
     * nothing happens.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> wallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        switch (wallets.size()){
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, wallets.get(0).getId());
                break;
            case 2:
                // The dialog view is inflated without a parent and must be set on the dialog
                // before show is called.
                View v = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(v);
                alertDialog.show();

                // The row views are looked up on the inflated view rather than on the activity,
                // because they live only in the dialog layout.
                ConstraintLayout layoutWallet1 = v.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = v.findViewById(R.id.layoutWallet2);
                AppCompatTextView wallet1Name = v.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1Credit = v.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2Name = v.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2Credit = v.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = wallets.get(0);
                wallet1Name.setText(wallet1.getName());
                // The balance is formatted with the wallet's own decimal places, currency and
                // scale factor, and then its currency symbol is shrunk inside the text view.
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor()));

                Wallet wallet2 = wallets.get(1);
                wallet2Name.setText(wallet2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor()));

                // Each row gets its own listener carrying that wallet's id, so a tap opens the
                // matching summary.
                layoutWallet1.setOnClickListener(new GiftActivity.ChosenWalletListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new GiftActivity.ChosenWalletListener(wallet2.getId()));

        }
    }

    /**
     * Opens the summary of the chosen wallet and closes this screen.
     */
    private class ChosenWalletListener implements View.OnClickListener {

        /**
         * Captured at construction, and it is the id passed on to the summary screen when the row
         * is tapped.
         */
        private final int walletId;

        ChosenWalletListener(int walletId){
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            // Clearing the listener first stops a quick second tap from launching the summary
            // twice before finish takes effect.
            view.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(GiftActivity.this, walletId);
            finish();
        }
    }
}
