/*
 * Lists the loyalty recharges of one wallet. onCreate looks the wallet up by the "accountId"
 * extra, shows its name, then shows a progress dialog and starts a LoyaltyCardRechargesTask with
 * the wallet id and the stored access token. Three public callbacks each hide that dialog. The
 * success callback binds the returned list to a RecyclerView whose adapter formats each row's date
 * and amount with the current wallet's currency. The empty-state views stay as the layout set them
 * unless the list has entries.
 */
package it.garnotix.myapplication.loyalty_card;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyRechargesListResponseDTO;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

/*
    Activity that display the loyalty points list related to the opened wallet
 */
public class LoyaltyCardRechargesListActivity extends ActivityWithDialogs {
    private static final String LOG_TAG = "LoyaltyListActivity";

    private DBManager dbManager;
    /**
     * The adapter reads this for each row's decimal places and currency. It is non-null only on
     * the path that starts the task.
     */
    private Wallet currentWallet;

    // variables used by the custom adapter
    private ConstraintLayout noAwardsContainer;
    /**
     * Both are assigned in onCreate before the task starts, because the adapter constructor may
     * hide them.
     */
    private AppCompatTextView noAwardsDisclaimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_awards_list);

        dbManager = DBManager.getInstance(this);
        AppCompatTextView txtMerchant = findViewById(R.id.activity_loyalty_awards_merchant);
        Intent intent = getIntent();
        int walletId = intent.getIntExtra("accountId", 0);

        currentWallet = dbManager.findWalletById((long) walletId);
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }
        else {
            // xml elements
            noAwardsContainer = findViewById(R.id.no_awards_container);
            noAwardsDisclaimer = findViewById(R.id.no_awards_disclaimer);

            // setup data elements
            txtMerchant.setText(currentWallet.getName());

            // setup click listener
            findViewById(R.id.btn_loyalty_card_back_2).setOnClickListener(v -> finish());

            // The request starts only after every view and field the adapter uses has been
            // assigned.
            getLoyaltyOperationsList(walletId);
        }
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    public void loyaltyCardRechargesTaskSucceeded(LoyaltyRechargesListResponseDTO loyaltyRechargesList) {
        Log.i(LOG_TAG, "loyaltyCardRechargesTaskSucceeded");
        hideProgressDialog();
        RecyclerView recyclerView = findViewById(R.id.loyalty_operations_list);
        // A null here means the layout lacks the list view, and the screen then closes with an
        // error toast.
        if (recyclerView == null) {
            Log.e(LOG_TAG, "Errore: recyclerView = null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }
        else {
            recyclerView.setLayoutManager(new LinearLayoutManager(LoyaltyCardRechargesListActivity.this));
            // The adapter keeps this list as given and calls size() in its constructor, so the
            // list must be non-null.
            List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> dataList = loyaltyRechargesList.getLoyaltyRechargeList();
            recyclerView.setAdapter(new LoyaltyOperationsListActivityRecyclerViewAdapter(dataList));
        }
    }

    /**
     * Both failure callbacks only log and hide the dialog. The screen stays open with the
     * empty-state views showing.
     */
    public void loyaltyCardRechargesTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "LoyaltyCardRechargesTask fallito con http status code " + httpStatusCode);
        hideProgressDialog();
    }

    public void loyaltyCardRechargesTaskFailedWithException(Exception ex) {
        Log.e(LOG_TAG, "Errore: LoyaltyCardRechargesTask fallito con eccezione: " + ex.getMessage());
        hideProgressDialog();
    }

    private void getLoyaltyOperationsList(int walletId) {
        showProgressDialog();

        SharedPreferences sharedPref = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // The stored access token travels with the wallet id in the task parameters. The task is
        // built with this activity.
        final String accessToken = Util.getStoredAccessToken(sharedPref);

        LoyaltyCardRechargesTask loyaltyCardRechargesTask = new LoyaltyCardRechargesTask(this);
        loyaltyCardRechargesTask.execute(new LoyaltyCardRechargesTaskParameters(walletId, accessToken));
    }

    public class LoyaltyOperationsListActivityRecyclerViewAdapter extends RecyclerView.Adapter<LoyaltyOperationsListActivityRecyclerViewAdapter.ViewHolder> {

        private final List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> loyaltyOperations;

        LoyaltyOperationsListActivityRecyclerViewAdapter(List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> loyaltyRechargeList) {
            this.loyaltyOperations = loyaltyRechargeList;
            // The empty-state views are hidden only for a non-empty list. An empty list leaves
            // them as they were, and nothing here shows them again.
            if (loyaltyRechargeList.size() != 0) {
                noAwardsContainer.setVisibility(View.GONE);
                noAwardsDisclaimer.setVisibility(View.GONE);
            }
        }

        @Override
        public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loyalty_awards_list_content, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            // The holder keeps the bound item. The amount is formatted with the wallet's decimal
            // places and currency but, unlike the card screens' balances, without a scale factor.
            holder.mItem = loyaltyOperations.get(position);

            String readableDate = Util.convertToReadableTime(holder.mItem.getDate());
            holder.timestampTextView.setText(readableDate);

            String formattedAmount = Util.formatToStringAmount(holder.mItem.getAmount(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
            holder.pointsAmount.setText(formattedAmount);
        }

        @Override
        public int getItemCount() {
            return loyaltyOperations.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final AppCompatTextView timestampTextView;
            final AppCompatTextView pointsAmount;
            LoyaltyRechargesListResponseDTO.LoyaltyRecharge mItem;

            ViewHolder(View view) {
                super(view);
                mView = view;
                timestampTextView = view.findViewById(R.id.txtTimestamp);
                pointsAmount = view.findViewById(R.id.loyalty_reward_won);
            }

            @Override
            public String toString() {
                // Appends the shown amount, in quotes, to the default holder description.
                return super.toString() + " '" + pointsAmount.getText() + "'";
            }
        }
    }
}
