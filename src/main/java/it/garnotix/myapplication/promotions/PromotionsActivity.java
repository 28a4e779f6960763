/*
 * Shows which promotions are active for one wallet and offers a bottom navigation bar to the app's
 * other sections. onCreate loads the wallet named by the intent's accountId extra from the local
 * database. It then starts GetUserPromotionsTask with the stored access token and the wallet's
 * merchant id, and shows a progress dialog. The task calls back one of the three public methods,
 * each of which hides that dialog. On success the enabled promotions are packed into three
 * container slots from the top, so a later promotion moves up when an earlier one is off.
 */
package it.garnotix.myapplication.promotions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.PromotionsDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class PromotionsActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "PromotionsActivity";

    private DBManager dbManager;
    private String accessToken;
    /**
     * Loaded in onCreate; its decimal places and currency format every amount shown in the success
     * callback.
     */
    private Wallet currentWallet;
    /**
     * The wallet's merchant id as text, used in the promotions request URL.
     */
    private String merchantId;

    /**
     * Three slots, each with a container, a hint, a value and a secondary text, used top to
     * bottom. A slot may show a promotion other than the one its ids are named after.
     */
    private ConstraintLayout birthdayPromoLayout;
    private AppCompatTextView birthdayPromoBalance;
    private AppCompatTextView birthdayPromoText;
    private AppCompatTextView birthdayPromoCreditText;
    private ConstraintLayout cardsPromoLayout;
    private AppCompatTextView cardsPromoBalance;
    private AppCompatTextView cardsPromoText;
    private AppCompatTextView cardsFreeCreditText;
    private ConstraintLayout freeDrinksPromoLayout;
    private AppCompatTextView freeDrinksPromoBalance;
    private AppCompatTextView freeDrinksPromoText;
    private AppCompatTextView freeDrinksPromoDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        dbManager = DBManager.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // Read from the private preferences file and used only for the promotions request.
        accessToken = Util.getStoredAccessToken(prefs);
        // Get wallet given the intent receives the wallet ID
        int walletId = getIntent().getIntExtra("accountId", 0);
        // A missing extra defaults to id 0. If no wallet matches, an unexpected-error toast is
        // shown and the activity closes.
        currentWallet = dbManager.findWalletById(walletId);
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            // Without this return, onCreate would go on to read the null wallet.
            return;
        }
        merchantId = String.valueOf(currentWallet.getMerchantId());
        callToGetUserPromotions();

        birthdayPromoLayout = findViewById(R.id.birthday_promo_container);
        birthdayPromoText = findViewById(R.id.birthday_promo_hint);
        birthdayPromoBalance = findViewById(R.id.birthday_promo_balance);
        birthdayPromoCreditText = findViewById(R.id.of_free_birthday_credit_txt);
        cardsPromoLayout = findViewById(R.id.cards_promo_container);
        cardsPromoText = findViewById(R.id.cards_promo_hint);
        cardsPromoBalance = findViewById(R.id.cards_promo_balance);
        cardsFreeCreditText = findViewById(R.id.of_free_card_credit_txt);
        freeDrinksPromoLayout = findViewById(R.id.free_drinks_promo_container);
        freeDrinksPromoText = findViewById(R.id.free_drinks_promo_hint);
        freeDrinksPromoBalance = findViewById(R.id.free_drinks_promo_balance);
        freeDrinksPromoDetails = findViewById(R.id.free_drinks_promo_details_txt);
        AppCompatTextView walletTitle = findViewById(R.id.activity_promotions_merchant);
        walletTitle.setText(currentWallet.getName());

        // The details text is inited to default "free drink on all vending machines" until
        // response is received from server
        freeDrinksPromoDetails.setText(getString(R.string.free_products, "All"));

        // Add bottom-navigation-view
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets); // Select the wallet item
        // to set that icons and text are shown simultaneously
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        // Every branch returns false, so the bar does not mark the tapped item as selected and the
        // wallets item stays highlighted.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    // The wallets item just closes this screen, returning to the previous one in
                    // the back stack.
                    finish();
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sidebar = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebar);
                    break;
            }
            return false;
        });
    }

    /**
     * Starts the fetch and shows the progress dialog; each of the three callbacks hides it again.
     */
    private void callToGetUserPromotions() {
        new GetUserPromotionsTask(this).execute(
                new GetUserPromotionsTaskParameters(
                        accessToken,
                        merchantId
                )
        );
        showProgressDialog();
    }

    /**
     * Picks the gifts flow by the number of stored wallets. None shows an alert, one opens gifts
     * for that wallet directly, and two show a picker dialog. Any other count does nothing.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> wallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        switch (wallets.size()) {
            // no active wallets
            case 0:
                showAlertDialog(
                        getString(R.string.you_need_a_wallet),
                        getString(android.R.string.ok),
                        null
                );
                break;
            // one active wallet, just redirect to receive gifts
            case 1:
                WalletChoiceUtil.goToGiftActivity(this, wallets.get(0).getId());
                break;
            // two active wallets, inflate dialog to choose between them
            case 2:
                // Inflated with a null parent; the dialog is shown first, and its two rows are
                // then filled and given click listeners.
                View customView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(customView);
                alertDialog.show();

                ConstraintLayout layoutWallet1 = customView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = customView.findViewById(R.id.layoutWallet2);
                AppCompatTextView firstMerchantHint = customView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView firstWalletCred = customView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView secondMerchantHint = customView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView secondWalletCred = customView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet firstWallet = wallets.get(0);
                firstMerchantHint.setText(firstWallet.getName());
                // Each row's balance is formatted from the wallet's balance, decimal places,
                // currency and scale factor, and then shown with a shrunken currency symbol.
                Util.shrinkCurrencySymbolAndSetInTextView(firstWalletCred, Util.formatToStringAmount(
                        firstWallet.getBalance(), firstWallet.getDecimalPlaces(),
                        firstWallet.getCurrency(), firstWallet.getScaleFactor()));

                Wallet secondWallet = wallets.get(1);
                secondMerchantHint.setText(secondWallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(secondWalletCred, Util.formatToStringAmount(
                        secondWallet.getBalance(), secondWallet.getDecimalPlaces(),
                        secondWallet.getCurrency(), secondWallet.getScaleFactor()));

                // Each row gets its own listener carrying the id of the wallet it displays.
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(secondWallet.getId()));

        }
    }

    /**
     * Click handler for one row of the two-wallet picker; it remembers the wallet id the row
     * stands for.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Clearing the listener first makes a repeated tap on this row do nothing, so the
            // gifts screen is not started twice from it.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(PromotionsActivity.this, walletId);
            finish();
        }
    }

    /**
     * Called by GetUserPromotionsTask with the parsed response. It first derives the display
     * strings, then fills the slots with birthday, card credit and free products in that order,
     * skipping disabled ones. For example, with birthday off and card credit on, card credit goes
     * in the first slot and free products in the second.
     */
    public void getUserPromotionsTaskSucceeded(PromotionsDTO promotions) {
        Log.d(LOG_TAG, "getUserPromotionsTaskSucceeded: " + promotions);
        hideProgressDialog();
        boolean birthdayPromo = promotions.getBirthday().isEnabled();
        boolean cardFreeCreditPromo = promotions.getBonusCardRecharge().isEnabled();
        boolean freeProductPromo = promotions.getUserPromotion().isEnabled();
        long freeDrinks = promotions.getUserPromotion().getFreePurchases();
        // Renewal values 1, 2 and 3 map to day, week and month texts; any other value leaves this
        // null.
        String userPromotionValidity = null;
        String userPromotionProduct = null;
        String freeCredit;
        if (promotions.getUserPromotion().getRenewal() == 1)
            userPromotionValidity = getString(R.string.day_txt);
        else if (promotions.getUserPromotion().getRenewal() == 2)
            userPromotionValidity = getString(R.string.week_txt);
        else if (promotions.getUserPromotion().getRenewal() == 3)
            userPromotionValidity = getString(R.string.month_txt);
        // Item 0 with price 0 means all products, and a nonzero item is shown as its number.
        // Otherwise a nonzero price is formatted with the wallet's decimal places and currency;
        // for example, item 0 with price 150 takes the price branch.
        if (promotions.getUserPromotion().getItem() == 0 && promotions.getUserPromotion().getPrice() == 0)
            userPromotionProduct = getString(R.string.free_drinks_all);
        else if (promotions.getUserPromotion().getItem() != 0)
            userPromotionProduct = String.valueOf(promotions.getUserPromotion().getItem());
        else if (promotions.getUserPromotion().getPrice() != 0 && promotions.getUserPromotion().getItem() == 0)
            userPromotionProduct = Util.formatToStringAmount(promotions.getUserPromotion().getPrice(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
        // Card credit texts are built even when that promotion is off; freeValue appends a percent
        // sign, so percentage 10 gives "10%".
        freeCredit = Util.formatToStringAmount(promotions.getBonusCardRecharge().getAmount(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
        String freeValue = promotions.getBonusCardRecharge().getPercentage() + "%";

        // Following lines manage layout visibility, positioning and text
        if (birthdayPromo) {
            birthdayPromoLayout.setVisibility(View.VISIBLE);
            birthdayPromoText.setText(getString(R.string.birthday_promo));
            birthdayPromoBalance.setText(Util.formatToStringAmount(promotions.getBirthday().getAmount(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency()));
            birthdayPromoCreditText.setText(getString(R.string.of_free_credit_txt));
            // Birthday holds the first slot, so card credit takes the second and free products the
            // third.
            if (cardFreeCreditPromo) {
                cardsPromoLayout.setVisibility(View.VISIBLE);
                cardsPromoText.setText(getString(R.string.cards_payment_service));
                cardsPromoBalance.setText(getString(R.string.cards_promo_balance, freeCredit, freeValue));
                cardsFreeCreditText.setText(getString(R.string.of_free_credit_txt));
                if (freeProductPromo) {
                    freeDrinksPromoLayout.setVisibility(View.VISIBLE);
                    freeDrinksPromoText.setText(getString(R.string.user_free_drinks_hint));
                    freeDrinksPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinks, userPromotionValidity));
                    freeDrinksPromoDetails.setText(getString(R.string.free_products, userPromotionProduct));
                }
            } else {
                // With card credit off, at most two promotions show, so the third slot is hidden
                // and free products moves up to the second.
                freeDrinksPromoLayout.setVisibility(View.INVISIBLE);
                if (freeProductPromo) {
                    cardsPromoLayout.setVisibility(View.VISIBLE);
                    cardsPromoText.setText(getString(R.string.user_free_drinks_hint));
                    cardsPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinks, userPromotionValidity));
                    cardsFreeCreditText.setText(getString(R.string.free_products, userPromotionProduct));
                }
            }
        } else {
            // With birthday off, the third slot is never used in this branch.
            freeDrinksPromoLayout.setVisibility(View.INVISIBLE);
            if (cardFreeCreditPromo) {
                // Card credit moves up to the first slot, and free products, if on, goes to the
                // second.
                birthdayPromoLayout.setVisibility(View.VISIBLE);
                birthdayPromoText.setText(getString(R.string.cards_payment_service));
                birthdayPromoBalance.setText(getString(R.string.cards_promo_balance, freeCredit, freeValue));
                birthdayPromoCreditText.setText(getString(R.string.of_free_credit_txt));
                if (freeProductPromo) {
                    cardsPromoLayout.setVisibility(View.VISIBLE);
                    cardsPromoText.setText(getString(R.string.user_free_drinks_hint));
                    cardsPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinks, userPromotionValidity));
                    cardsFreeCreditText.setText(getString(R.string.free_products, userPromotionProduct));
                }
            } else {
                if (freeProductPromo) {
                    // Only free products is on, so it takes the first slot.
                    birthdayPromoLayout.setVisibility(View.VISIBLE);
                    birthdayPromoText.setText(getString(R.string.user_free_drinks_hint));
                    birthdayPromoBalance.setText(getString(R.string.free_drinks_balance, freeDrinks, userPromotionValidity));
                    birthdayPromoCreditText.setText(getString(R.string.free_products, userPromotionProduct));
                } else {
                    // With no promotion on, the second slot is reused for a single message. Its
                    // hint and secondary text are hidden, and the message uses the default text
                    // colour at 25 sp.
                    cardsPromoLayout.setVisibility(View.VISIBLE);
                    cardsPromoText.setVisibility(View.INVISIBLE);
                    cardsFreeCreditText.setVisibility(View.INVISIBLE);
                    cardsPromoBalance.setText(getString(R.string.no_available_promotions));
                    cardsPromoBalance.setTextColor(ContextCompat.getColor(PromotionsActivity.this, R.color.defaultTextColor));
                    cardsPromoBalance.setTextSize(25);
                }
            }
        }
    }

    /**
     * The task calls this only with a non-null code, which is unboxed for the comparison. A 500
     * shows the internal-server-error message, and any other code shows the generic error.
     */
    public void getUserPromotionsTaskFailedWithHttpStatusCode(Integer httpStatusCode) {
        Log.d(LOG_TAG, "getUserPromotionsTaskFailedWithHttpStatusCode: " + httpStatusCode);
        hideProgressDialog();
        if (httpStatusCode == 500)
            ToastManager.showCustomToast(getString(R.string.internalServerError), this);
        else ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
    }

    /**
     * Hides the spinner and shows the unexpected-error toast; the exception itself is only logged.
     */
    public void getUserPromotionsTaskFailedWithException(Exception e) {
        Log.d(LOG_TAG, "getUserPromotionsTaskFailedWithException: " + e);
        hideProgressDialog();
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
    }
}
