/*
 * Shows one wallet's loyalty card: merchant name, the stored user name, earned points against the
 * threshold, and a progress bar. The data comes from a JSON extra decoded with Gson and a wallet
 * looked up by id in the local database. onCreate fills the views and stores the earned points,
 * and onStart then wires the two buttons, so the last-operations button only gets a listener after
 * a card was decoded. Both buttons forward this activity's own Intent extras to the next screen.
 * The gifts entry of the bottom bar branches on how many wallets the database holds.
 */
package it.garnotix.myapplication.loyalty_card;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;
import java.util.Objects;

/*
    Activity that display the loyalty points related to the opened wallet
 */
public class LoyaltyCardActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "LoyaltyCardActivity";
    /**
     * Primary progress is always set to this value, and the points are scaled against it for the
     * secondary progress. The bar therefore shows points as a share of this length, not of the
     * bar's maximum.
     */
    private static final int MAX_VALUE_FIRST_PROGRESS = 75;

    private DBManager dbManager;
    /**
     * Stays null when the wallet or the card data is missing or the JSON fails to decode.
     * enableLastOperationsButton checks for that null and then leaves its button without a
     * listener.
     */
    private Integer earnedPoints = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_card);
        // This is set before any early finish(), because onDestroy calls closeDB on it
        // unconditionally.
        dbManager = DBManager.getInstance(this);

        SharedPreferences sharedPref = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // getting passed parameters
        int walletId = getIntent().getIntExtra("accountId", 0);
        String loyaltyCardData = getIntent().getStringExtra("LOYALTY_CARD_DATA");  // Ottieni il dato da Intent
        // If "accountId" is absent, getIntExtra returns 0 and that id is looked up like any other.
        // A null wallet leads to the error branch below.
        Wallet wallet = dbManager.findWalletById((long) walletId);
        // finish() does not leave onCreate, so all remaining setup is kept in the else branch.
        if (wallet == null || loyaltyCardData == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null or loyaltyCardData is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }
        else {
            LoyaltyPointsResponseDTO loyaltyPoints;
            try {
                // Any decoding exception closes the screen. The return is needed because finish()
                // alone would let the view setup below run.
                loyaltyPoints = (new Gson()).fromJson(loyaltyCardData, LoyaltyPointsResponseDTO.class);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error deserializing loyaltyCardData: " + e.getMessage());
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                finish();
                return;
            }
            AppCompatTextView txtMerchant = findViewById(R.id.activity_loyalty_card_merchant);
            AppCompatTextView txtAccountNameSurname = findViewById(R.id.activity_loyalty_card_user_name);
            AppCompatTextView txtUpdatedLoyaltyPoints = findViewById(R.id.txtUpdatedLoyaltyPoints);
            AppCompatTextView txtTotalLoyaltyPoints = findViewById(R.id.txtTotalLoyaltyPoints);
            ProgressBar pointsIndicator = findViewById(R.id.pointsIndicator);

            // Either name is null if it was never stored, and it is passed to the placeholder
            // string unchanged.
            String firstName = sharedPref.getString("firstName", null);
            String lastName = sharedPref.getString("lastName", null);

            txtMerchant.setText(wallet.getName());
            txtAccountNameSurname.setText(getString(R.string.name_and_surname_placeholder, firstName, lastName));

            // setup earned points data variable, lastly setup the click listener
            earnedPoints = loyaltyPoints.getWalletPoints();

            // bottom navigation view
            BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
            bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
            bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
            // Returning false keeps the tapped item from being shown as selected, so the wallets
            // item chosen above stays highlighted. Tapping wallets again just closes this screen.
            bottomNavigationView.setOnItemSelectedListener(item -> {
                switch (item.getItemId()) {
                    case R.id.bottom_navigation_view_home:
                        startActivity(new Intent(this, MainActivity.class));
                        break;
                    case R.id.bottom_navigation_view_wallets:
                        finish();
                        break;
                    case R.id.bottom_navigation_view_gifts:
                        makeActionDependingOnNumberOfActiveWalletsForGifts();
                        break;
                    case R.id.bottom_navigation_view_notifications:
                        startActivity(new Intent(this, NotificationListActivity.class));
                        break;
                    case R.id.bottom_navigation_view_menu:
                        Intent openSidebar = new Intent(this, SidebarActivity.class);
                        overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                        startActivity(openSidebar);
                        break;
                }
                return false;
            });

            // Points labels and progress indicator
            txtUpdatedLoyaltyPoints.setText(String.valueOf(loyaltyPoints.getWalletPoints()));
            // The threshold follows a slash with a " pt" suffix; a threshold of 100 shows "/ 100
            // pt".
            txtTotalLoyaltyPoints.setText(String.format("/ %s", loyaltyPoints.getThreshold() + " pt"));

            // Integer division scaled to MAX_VALUE_FIRST_PROGRESS, e.g. 30 points with a threshold
            // of 100 gives 30 * 75 / 100 = 22. A threshold of 0 fills the indicator, and
            // points above the threshold give more than 75.
            int progressInAbsoluteValue = loyaltyPoints.getThreshold() == 0
                    ? MAX_VALUE_FIRST_PROGRESS
                    : (loyaltyPoints.getWalletPoints() * MAX_VALUE_FIRST_PROGRESS) / loyaltyPoints.getThreshold();

            // The full 75 goes into primary progress and the scaled points into secondary
            // progress. The secondary layer marks how far the wallet has come toward the
            // threshold.
            pointsIndicator.setProgress(MAX_VALUE_FIRST_PROGRESS);
            pointsIndicator.setSecondaryProgress(progressInAbsoluteValue);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate and again on each return to this screen. That is how the
        // last-operations button, stripped of its listener when tapped, gets it back.
        enableLastOperationsButton();
        enableLoyaltyProgramButton();
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private void enableLastOperationsButton() {
        if (earnedPoints != null) {
            AppCompatButton awardsWonButton = findViewById(R.id.btn_awards_won);
            // The listener keeps its own int copy of the points, unboxed here while earnedPoints
            // is known to be non-null.
            awardsWonButton.setOnClickListener(new LastOperationsClickListener(earnedPoints));
            awardsWonButton.setBackgroundResource(R.drawable.button_shade_background);
        }
    }

    private void enableLoyaltyProgramButton() {
        AppCompatButton programButton = findViewById(R.id.btn_loyalty_program);
        programButton.setOnClickListener(new LoyaltyProgramClickListener());
        programButton.setBackgroundResource(R.drawable.button_shade_background);
    }

    /**
     * With the listener removed, more taps do nothing until onStart restores it.
     */
    private void disableLastOperationsButton() {
        AppCompatButton awardsWonButton = findViewById(R.id.btn_awards_won);
        awardsWonButton.setOnClickListener(null);
        awardsWonButton.setBackgroundResource(R.drawable.button_shade_background);
    }

    private class LastOperationsClickListener implements View.OnClickListener {

        private final int earnedPoints;

        LastOperationsClickListener(int earnedPoints) {
            this.earnedPoints = earnedPoints;
        }

        @Override
        public void onClick(View v) {
            disableLastOperationsButton();
            Intent lastOperationsIntent = new Intent(LoyaltyCardActivity.this, LoyaltyCardRechargesListActivity.class);
            // The next screen receives every extra this activity got, including the card data,
            // plus EARNED_POINTS.
            Bundle bundle = LoyaltyCardActivity.this.getIntent().getExtras();
            if (bundle != null) {
                bundle.putInt("EARNED_POINTS", earnedPoints);
                lastOperationsIntent.putExtras(bundle);
                LoyaltyCardActivity.this.startActivity(lastOperationsIntent);
            }
            else {
                Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
                LoyaltyCardActivity.this.finish();
            }
        }
    }

    private class LoyaltyProgramClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent loyaltyProgramIntent = new Intent(LoyaltyCardActivity.this, LoyaltyProgramActivity.class);
            Bundle bundle = LoyaltyCardActivity.this.getIntent().getExtras();
            // requireNonNull throws NullPointerException if this activity was started without
            // extras. The forwarded bundle carries LOYALTY_CARD_DATA for the program screen to
            // decode.
            loyaltyProgramIntent.putExtras(Objects.requireNonNull(bundle));
            LoyaltyCardActivity.this.startActivity(loyaltyProgramIntent);
        }
    }

    /**
     * Chooses the gift path by wallet count. None shows an alert. One opens that wallet's gift
     * screen directly. Two opens a dialog listing both wallets with their balances. Any larger
     * count matches no case and does nothing.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts(){

        List<Wallet> walletList = dbManager.getAllWallets();
        // The dialog is built for every count but shown only in the two-wallet case.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        switch (walletList.size()) {
            case 0:
                showAlertDialog(
                        getString(R.string.you_need_a_wallet),
                        getString(android.R.string.ok),
                        null
                );
                break;
            case 1:
                Wallet wallet = walletList.get(0);
                WalletChoiceUtil.goToGiftActivity(this, wallet.getId());
                break;
            case 2:
                View layouts = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialog.setView(layouts);
                dialog.show();

                ConstraintLayout layout1 = layouts.findViewById(R.id.layoutWallet1);
                ConstraintLayout layout2 = layouts.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchant1Field = layouts.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView credit1Field = layouts.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView merchant2Field = layouts.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView credit2Field = layouts.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                // Wallets appear in the order getAllWallets returns them. Each balance is
                // formatted with that wallet's decimal places, currency and scale factor before
                // the currency symbol is shrunk.
                Wallet wallet1 = walletList.get(0);
                merchant1Field.setText(wallet1.getName());
                String formattedBalance1 = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(credit1Field, formattedBalance1);

                Wallet wallet2 = walletList.get(1);
                merchant2Field.setText(wallet2.getName());
                String formattedBalance2 = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(credit2Field, formattedBalance2);

                // Tapping either row opens that wallet's gift screen and finishes this activity.
                layout1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layout2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));
                break;
        }
    }

    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // The listener removes itself first, so a quick second tap on the same row cannot open
            // the gift screen twice.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(LoyaltyCardActivity.this, walletId);
            LoyaltyCardActivity.this.finish();
        }
    }
}
