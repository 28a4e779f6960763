/*
 * Describes a wallet's loyalty program in three rows: how points are earned, how many points each
 * unit brings, and what reward a threshold of points gives. It reads the same "accountId" and
 * "LOYALTY_CARD_DATA" extras as the card screen and looks the wallet up in the local database. It
 * decodes the JSON with Gson, then maps numeric rule and unit codes to display strings. A missing
 * wallet or missing data closes the screen with a toast.
 */
package it.garnotix.myapplication.loyalty_card;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/*
    Activity that show up the loyalty program related to an account
 */
public class LoyaltyProgramActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "LoyaltyProgramActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_program);
        DBManager dbManager = DBManager.getInstance(this);

        // getting passed parameters
        int walletId = getIntent().getIntExtra("accountId", 0);
        // This is the JSON the card screen forwards, so it decodes into the same DTO.
        String loyaltyProgramData = getIntent().getStringExtra("LOYALTY_CARD_DATA");
        Wallet wallet = dbManager.findWalletById((long) walletId);
        if (wallet == null || loyaltyProgramData == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null or loyaltyProgramData is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }
        else {
            LoyaltyPointsResponseDTO loyaltyPointsResponseDTO;
            try {
                loyaltyPointsResponseDTO = (new Gson()).fromJson(loyaltyProgramData, LoyaltyPointsResponseDTO.class);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error deserializing results: " + e.getMessage());
                ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
                return;
            }
            AppCompatTextView txtMerchant = findViewById(R.id.activity_loyalty_program_merchant);
            AppCompatTextView txtEarnPoints = findViewById(R.id.txtEarnPoints);
            AppCompatTextView txtHowManyPoints = findViewById(R.id.txtHowManyPoints);
            AppCompatTextView txtReward = findViewById(R.id.txtReward);

            // First row of loyalty program
            txtMerchant.setText(wallet.getName());

            // Second row of loyalty program (Earn points)
            String earnPointsLoyaltyText = "";
            // Rule codes 0 to 3 each pick an earning phrase. Any other code keeps the initial
            // value set above.
            switch (loyaltyPointsResponseDTO.getRechargeRule()) {
                case 0:
                    earnPointsLoyaltyText = getString(R.string.every_time_you_purchase);
                    break;
                case 1:
                    earnPointsLoyaltyText = getString(R.string.every_time_you_top_up);
                    break;
                case 2:
                    earnPointsLoyaltyText = getString(R.string.every_time_you_top_up_with_cash);
                    break;
                case 3:
                    earnPointsLoyaltyText = getString(R.string.every_time_you_top_up_with_card);
                    break;
            }
            txtEarnPoints.setText(earnPointsLoyaltyText);

            // Third row of loyalty program (How many points)
            String collectionUnitPointsText = "---";
            // Unit 0 names the action itself: a top-up when the collection type is 1, a purchase
            // otherwise. Unit 1 formats one whole currency unit with no decimals. Unit 2 pairs the
            // word for cents with the currency symbol. Any other code keeps "---". For example, 5
            // points with unit 2 passes 5 and the cents text to points_unit.
            switch (loyaltyPointsResponseDTO.getCurrencyUnit()) {
                case 0:
                    if (loyaltyPointsResponseDTO.getCollectionType() == 1) {
                        collectionUnitPointsText = getString(R.string.top_up);
                    } else {
                        collectionUnitPointsText = getString(R.string.purchase);
                    }
                    break;
                case 1:
                    collectionUnitPointsText = Util.formatToStringAmount(1, 0, wallet.getCurrency());
                    break;
                case 2:
                    collectionUnitPointsText = getString(R.string.cents) + " " + Util.formatToCurrencySymbol(wallet.getCurrency());
                    break;
            }
            String howManyPointsLoyaltyText = getString(R.string.points_unit, loyaltyPointsResponseDTO.getPoints(), collectionUnitPointsText);
            txtHowManyPoints.setText(howManyPointsLoyaltyText);

            // Last row of loyalty program (Reward)
            String formattedAmount = Util.formatToStringAmount(Integer.parseInt(String.valueOf(loyaltyPointsResponseDTO.getReward())), wallet.getDecimalPlaces(), wallet.getCurrency());
            String rewardLoyaltyText = getString(R.string.xy_points, formattedAmount, loyaltyPointsResponseDTO.getThreshold());
            txtReward.setText(rewardLoyaltyText);
            AppCompatButton btnLoyaltyProgram = findViewById(R.id.btn_loyalty_card_back);
            btnLoyaltyProgram.setOnClickListener(v -> finish());
        }
    }
}
