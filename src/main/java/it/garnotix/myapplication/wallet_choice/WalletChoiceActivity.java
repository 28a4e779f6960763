/*
 * Shows the first two wallets returned by the database, each with its name and a formatted
 * balance, and lets the user pick one. onCreate binds the views and then fills them. Tapping a
 * wallet's layout opens the summary screen for that wallet's id and finishes this screen. The
 * DBManager obtained in onCreate is closed in onDestroy, so it is held for the whole life of the
 * activity.
 */
package it.garnotix.myapplication.wallet_choice;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class WalletChoiceActivity
        extends ActivityWithDialogs {

    private DBManager dbManager;

    private ConstraintLayout wallet1;
    private ConstraintLayout wallet2;
    private AppCompatTextView txtMerchant1;
    private AppCompatTextView txtWallet1;
    private AppCompatTextView txtMerchant2;
    private AppCompatTextView txtWallet2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallets);
        dbManager = DBManager.getInstance(this);
        wallet1 = findViewById(R.id.layoutWallet1);
        wallet2 = findViewById(R.id.layoutWallet2);
        txtMerchant1 = findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
        txtWallet1 = findViewById(R.id.activity_wallet_choice_wallet_1_credit);
        txtMerchant2 = findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
        txtWallet2 = findViewById(R.id.activity_wallet_choice_wallet_2_credit);
        // Must run after the findViewById calls above, since it writes into those text views and
        // layouts.
        setOnWalletsClickListeners();
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private void setOnWalletsClickListeners() {
        // Assumes at least two wallets: with fewer, get(0) or get(1) throws
        // IndexOutOfBoundsException, and any wallets past the second are not shown.
        List<Wallet> wallets = dbManager.getAllWallets();
        // This local shadows the wallet1 field, which is why the layout is reached through
        // this.wallet1 below.
        final Wallet wallet1 = wallets.get(0);

        // Set text of first wallet:
        txtMerchant1.setText(wallet1.getName());
        // The balance text is built from the wallet's own decimal places, currency and scale
        // factor, so the two wallets can format differently.
        String wallet1Credit = Util.formatToStringAmount(
                wallet1.getBalance(),
                wallet1.getDecimalPlaces(),
                wallet1.getCurrency(),
                wallet1.getScaleFactor()
        );
        Util.shrinkCurrencySymbolAndSetInTextView(txtWallet1, wallet1Credit);

        // Set click listeners of first wallet:
        this.wallet1.setOnClickListener(new ChosenWalletListener(wallet1.getId()));

        // SET text of second wallet:
        Wallet wallet2 = wallets.get(1);
        txtMerchant2.setText(wallet2.getName());
        String wallet2Credit = Util.formatToStringAmount(
                wallet2.getBalance(),
                wallet2.getDecimalPlaces(),
                wallet2.getCurrency(),
                wallet2.getScaleFactor()
        );
        Util.shrinkCurrencySymbolAndSetInTextView(txtWallet2, wallet2Credit);

        //  Set click listeners of second wallet:
        this.wallet2.setOnClickListener(new ChosenWalletListener(wallet2.getId()));
    }

    private class ChosenWalletListener
            implements View.OnClickListener{

        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Detaching the listener first stops a second tap, arriving before finish takes
            // effect, from starting another summary screen.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(WalletChoiceActivity.this, walletId);
            WalletChoiceActivity.this.finish();
        }
    }
}
