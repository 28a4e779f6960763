/*
 * Shows one wallet's locally stored transaction history, with that month's expense and recharge
 * totals fetched from the server, and a bottom navigation bar. onCreate needs an accountId extra
 * and a matching wallet, otherwise it shows an error toast and closes. With a wallet found, it
 * fills a RecyclerView through the inner adapter, which maps each transaction's type code to a
 * label and a +/- sign. The totals views stay hidden and a progress bar shows until
 * GetMonthlySummaryTask answers through one of three public callbacks, each of which hides the
 * bar. The DB manager taken in onCreate is closed in onDestroy, and the gifts tab branches on how
 * many wallets are stored.
 */
package it.garnotix.myapplication.transactions;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.GetMonthlySummaryTaskResponseDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceActivity;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class TransactionListActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "TransactionListActivity";

    /**
     * Set in onCreate before the adapter is attached; the adapter and the summary callbacks read
     * its decimal places and currency, so it must be non-null by the time any row binds.
     */
    private Wallet currentWallet;
    private DBManager dbManager;
    /**
     * Label and value views for the monthly totals; they stay INVISIBLE until
     * getMonthlySummaryTaskSucceeded fills them.
     */
    private AppCompatTextView txtMonthlyExpenses, txtMonthlyRecharges;
    private AppCompatTextView monthlyExpensesTextView, monthlyRechargesTextView;
    private ProgressBar progressBar;

    /**
     * Click handler for one wallet card in the gifts dialog; the wallet id is fixed when the
     * listener is made.
     */
    private class ChosenWalletForGiftsListener implements  View.OnClickListener {

        private final int walletId;
        ChosenWalletForGiftsListener(int walletId){
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Removing the listener before navigating means a quick second tap cannot open the
            // gift screen twice.
            v.setOnClickListener(null); //Per evitare che l'utente riesca a cliccare più volte su un pulsante che porta alla gift activity
            WalletChoiceUtil.goToGiftActivity(TransactionListActivity.this, walletId);
            // Closes this screen so the gift screen replaces it instead of stacking on top of it.
            finish();
        }
    }

    /**
     * Binds each temporary transaction to a row showing its time, a type label and a signed
     * amount.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<TransazioneTemp> elencoTransazioni;

        SimpleItemRecyclerViewAdapter(List<TransazioneTemp> elencoTransazioni) {  //quindi la lista delle transazioni effettuate
            this.elencoTransazioni = elencoTransazioni;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.transaction_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // The amount shown is the item price; whether it counts as a debit or a credit comes
            // only from the transaction type.
            final TransazioneTemp transazioneTemp = elencoTransazioni.get(position);
            holder.mItem = transazioneTemp;
            final long currentTransactionItemPrice = transazioneTemp.getItemPrice();

            String timestampString = Util.convertToReadableTime(transazioneTemp.getTimestamp());

            holder.mTimestampView.setText(timestampString);

            // An unknown type code gives null here, and that case is handled before the switch so
            // the switch never receives null.
            SelfBlueTransactionType selfBlueTransactionType = SelfBlueTransactionType.getEnumForCode(transazioneTemp.getTransaction_type());
            String completeAmountString;
            // Defaults to a minus sign; only the credit types below replace it, so P2P sends and
            // vending purchases keep "- ".
            String sign = "- ";

            if(selfBlueTransactionType == null){
                holder.txtIdWallet.setText(getString(R.string.other_transaction_type));
                // Unrecognised types show the amount with no sign at all.
                sign = "";
            } else {
                switch (selfBlueTransactionType) {

                    case INVIO_CREDITO_P2P:
                        // Looks up the recipient address linked to this record; a missing one
                        // becomes empty text so the format string still gets an argument.
                        String associatedMail = dbManager.findAssociatedMailByTransactionRecordId(transazioneTemp.getId());
                        if(associatedMail==null) {
                            associatedMail = "";
                        }
                        holder.txtIdWallet.setText(getString(R.string.transaction_p2p_sent, associatedMail));
                        break;

                    case ACQUISTO_SU_VENDING_MACHINE:
                        holder.txtIdWallet.setText(getString(R.string.purchase));
                        break;

                    case RICARICA_CONTANTI:
                        holder.txtIdWallet.setText(getString(R.string.rechargeCoins));
                        sign = "+ ";
                        break;

                    case RICARICA_DA_GESTORE:
                        holder.txtIdWallet.setText(getString(R.string.frontend_recharge));
                        sign = "+ ";
                        break;

                    case RICARICA_PAYPAL:
                        holder.txtIdWallet.setText(getString(R.string.paypal_recharge));
                        sign = "+ ";
                        break;

                    case RICARICA_QRCODE:
                        holder.txtIdWallet.setText(getString(R.string.scanQR));
                        sign = "+ ";
                        break;

                    case RICARICA_BRAINTREE:
                        holder.txtIdWallet.setText(getString(R.string.rechargeCard));
                        sign = "+ ";
                        break;

                    case RICICLO:
                        holder.txtIdWallet.setText(getString(R.string.cashback_recycle));
                        sign = "+ ";
                        break;

                    case RICEZIONE_CREDITO_P2P:
                        // Same lookup as for sent credit; here the address is that of the sender.
                        String sourceMail = dbManager.findAssociatedMailByTransactionRecordId(transazioneTemp.getId());
                        if(sourceMail == null) {
                            sourceMail = "";
                        }

                        holder.txtIdWallet.setText(getString(R.string.transaction_p2p_received, sourceMail));
                        sign = "+ ";

                        break;

                    case RICARICA_SATISPAY:
                        holder.txtIdWallet.setText(getString(R.string.satispay_recharge));
                        sign = "+ ";
                        break;

                    case RICARICA_ZETA:
                        holder.txtIdWallet.setText(getString(R.string.zeta_recharge));
                        sign = "+ ";
                        break;

                    case RICARICA_OMAGGIO:
                        holder.txtIdWallet.setText(getString(R.string.bonus_recharge));
                        sign = "+ ";
                        break;

                    case RIMBORSO_DA_GESTORE:
                        holder.txtIdWallet.setText(getString(R.string.frontend_refund));
                        sign = "+ ";
                        break;

                    case RIMBORSO_VIA_VENDING_MACHINE:
                        holder.txtIdWallet.setText(getString(R.string.vending_machine_refund));
                        sign = "+ ";
                        break;

                    // Enum values not listed above are shown like an unknown code: generic label,
                    // no sign.
                    default:
                        holder.txtIdWallet.setText(getString(R.string.other_transaction_type));
                        sign = "";
                        break;
                }
            }

            // The price is formatted with the current wallet's decimal places and currency; with a
            // purchase the final text is "- " followed by that formatted amount.
            final String formattedAmount = Util.formatToStringAmount((int)currentTransactionItemPrice, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
            completeAmountString = sign + formattedAmount;

            holder.mBalanceView.setText(completeAmountString);
        }

        @Override
        public int getItemCount() {
            return elencoTransazioni.size();
        }

        /**
         * Looks up the three text views once per inflated row so binding does not search the row
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            TransazioneTemp mItem;
            final AppCompatTextView mTimestampView;
            final AppCompatTextView mBalanceView;
            final AppCompatTextView txtIdWallet;

            ViewHolder(View view) {
                super(view);
                mView = view;
                mTimestampView = view.findViewById(R.id.txtTimestampView);
                mBalanceView = view.findViewById(R.id.transaction_list_content_amount);
                txtIdWallet = view.findViewById(R.id.txtIdWallet);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mBalanceView.getText() + "'";
            }
        }


    }

    /**
     * The order matters: the DB manager is taken first so onDestroy can close it even when
     * onCreate exits early, and right after that the stored temporary transactions are pruned
     * before any are listed.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);

        dbManager = DBManager.getInstance(this);

        //Elimino le transazioni inutili
        dbManager.retainLastTwentyTempTransactions();

        final Bundle bundle = getIntent().getExtras();

        // finish() does not stop this method, so each failure path returns at once to avoid using
        // missing data.
        if(bundle == null) {
            Log.e(LOG_TAG, "Errore: bundle = null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        // Bundle.getInt returns 0 when the key is absent; that id then goes to the wallet lookup
        // below.
        final int accountId = bundle.getInt("accountId");

        currentWallet = dbManager.findWalletById(accountId);

        if(currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        // Runs only after the wallet check has passed, so the toolbar is set up only on a screen
        // that is going to stay open.
        initToolbar();

        RecyclerView transactionListRecyclerView = findViewById(R.id.transaction_list);
        if(transactionListRecyclerView == null){
            Log.e(LOG_TAG, "Errore: recyclerView = null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        transactionListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rows are chosen by the wallet's location code and merchant id, not by the account id
        // from the intent.
        List<TransazioneTemp> elencoTransazioni = dbManager.getAllTempTransactionsByLocAndMid(currentWallet.getLocationCode(), currentWallet.getMerchantId());
        setupRecyclerView(transactionListRecyclerView, elencoTransazioni);

        final AppCompatTextView merchantName = this.findViewById(R.id.activity_transaction_list_merchant_name);
        txtMonthlyExpenses = this.findViewById(R.id.txtMonthlyExpenses);
        txtMonthlyRecharges = findViewById(R.id.txtMonthlyRecharges);
        monthlyExpensesTextView = findViewById(R.id.monthlyExpenses);
        monthlyRechargesTextView = findViewById(R.id.monthlyRecharges);
        progressBar = this.findViewById(R.id.pBar);

        merchantName.setText(currentWallet.getName());
        // INVISIBLE rather than GONE keeps the layout space reserved, so the screen does not shift
        // when the totals appear.
        txtMonthlyExpenses.setVisibility(View.INVISIBLE);
        txtMonthlyRecharges.setVisibility(View.INVISIBLE);
        monthlyExpensesTextView.setVisibility(View.INVISIBLE);
        monthlyRechargesTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Asynchronous: the result arrives later through getMonthlySummaryTaskSucceeded or one of
        // the two failure callbacks.
        callForExpensesAndRecharges(accountId);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // Marks the wallets tab as the current section when the screen opens.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);

        // Returning false tells the bar not to mark the tapped item as selected, so the wallets
        // tab stays highlighted.
        bottomNavigationView.setOnItemSelectedListener(item -> {

            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(TransactionListActivity.this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(TransactionListActivity.this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu: {
                    Intent intent = new Intent(TransactionListActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(intent);
                    break;
                }
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_wallets:
                    // The wallets tab closes this screen, which leads back to the previous one in
                    // the back stack.
                    finish();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy; dbManager is assigned right at the start of onCreate, so
        // it is set even when onCreate returned early.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    private void setupRecyclerView(final RecyclerView recyclerView, List<TransazioneTemp> elencoTransazioni) {
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(elencoTransazioni));
    }

    private void hideProgressBar(){
        progressBar.setVisibility(View.GONE);
    }

    /**
     * No wallets shows an alert, one wallet opens its gift screen directly, and two show a chooser
     * dialog with one card per wallet; any other count does nothing.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> activeWallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        switch (activeWallets.size()){
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToGiftActivity(TransactionListActivity.this, activeWallets.get(0).getId());
                break;
            case 2:
                // Inflated with no parent; the dialog becomes its container through setView.
                final View viewSupport = getLayoutInflater().inflate(R.layout.wallets_dialog, null);

                alertDialog.setView(viewSupport);
                // The dialog is shown before its views are filled; the texts and listeners are set
                // on the same inflated view, so they still take effect.
                alertDialog.show();

                ConstraintLayout layout_1 = viewSupport.findViewById(R.id.layoutWallet1);
                ConstraintLayout layout_2 = viewSupport.findViewById(R.id.layoutWallet2);

                AppCompatTextView txtNameMerchant1 = viewSupport.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView txtCredit1 = viewSupport.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView txtNameMerchant2 = viewSupport.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView txtCredit2 = viewSupport.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                final Wallet activeWallet1 = activeWallets.get(0);
                txtNameMerchant1.setText(activeWallet1.getName());
                // The balance is formatted with the wallet's own decimal places, currency and
                // scale factor, then passed to the helper that shrinks the currency symbol inside
                // the text view.
                Util.shrinkCurrencySymbolAndSetInTextView(txtCredit1, Util.formatToStringAmount(activeWallet1.getBalance(), activeWallet1.getDecimalPlaces(), activeWallet1.getCurrency(), activeWallet1.getScaleFactor()));

                final Wallet activeWallet2 = activeWallets.get(1);
                txtNameMerchant2.setText(activeWallet2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(txtCredit2, Util.formatToStringAmount(activeWallet2.getBalance(), activeWallet2.getDecimalPlaces(), activeWallet2.getCurrency(), activeWallet2.getScaleFactor()));

                // Each card carries its own wallet id; tapping it opens that wallet's gift screen
                // and closes this activity.
                layout_1.setOnClickListener(new ChosenWalletForGiftsListener(activeWallet1.getId()));
                layout_2.setOnClickListener(new ChosenWalletForGiftsListener(activeWallet2.getId()));

                break;
        }
    }

    /**
     * Preferences are read with mode 0, which is Context.MODE_PRIVATE; the stored access token and
     * the account id are given to the task, and the task also receives this activity.
     */
    private void callForExpensesAndRecharges(int accountId) {
        SharedPreferences preferences = getSharedPreferences("myPreferences", 0);
        final String accessToken = Util.getStoredAccessToken(preferences);
        GetMonthlySummaryTask task = new GetMonthlySummaryTask(this);
        task.execute(new GetMonthlySummaryTaskParameters(accessToken, accountId));
    }

    /**
     * Clears the default title so only the merchant name in the layout identifies the screen.
     */
    private void initToolbar() {
        final Toolbar toolbar = this.findViewById(R.id.activity_transaction_list_tool_bar);
        if(toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
    }

    /**
     * Hides the progress bar, reveals the four totals views and formats both sums with the current
     * wallet's decimal places and currency.
     */
    public void getMonthlySummaryTaskSucceeded(GetMonthlySummaryTaskResponseDTO result) {
        hideProgressBar();
        txtMonthlyExpenses.setVisibility(View.VISIBLE);
        txtMonthlyRecharges.setVisibility(View.VISIBLE);
        monthlyExpensesTextView.setVisibility(View.VISIBLE);
        monthlyRechargesTextView.setVisibility(View.VISIBLE);
        // intValue keeps only the int part of the returned Number before it is formatted.
        monthlyExpensesTextView.setText(Util.formatToStringAmount(result.getExpenses().intValue(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency()));
        monthlyRechargesTextView.setText(Util.formatToStringAmount(result.getRecharges().intValue(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency()));
    }

    /**
     * Reached when the server answers with a status code; the totals views stay hidden and only an
     * error toast is shown.
     */
    public void getMonthlySummaryTaskExecutedWithStatusCode(int statusCode) {
        Log.d(LOG_TAG, "GetMonthlySummaryTask fallito con http status code "+statusCode);
        hideProgressBar();
        ToastManager.showCustomToast(R.string.error_getting_monthly_totals, this);
    }

    /**
     * Reached when the request threw; it gives the same user-facing result as a status-code
     * failure, and only the log message differs.
     */
    public void getMonthlySummaryTaskFailedWithException(Exception exception) {
        Log.d(LOG_TAG, "Errore: GetMonthlySummaryTask fallito con eccezione: "+exception.getMessage());
        hideProgressBar();
        ToastManager.showCustomToast(R.string.error_getting_monthly_totals, this);
    }

    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> activeWallets = dbManager.getAllWallets();

        switch (activeWallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(TransactionListActivity.this, activeWallets.get(0).getId());
                break;
            case 2:
                startActivity(new Intent(this, WalletChoiceActivity.class));
                break;
        }
    }
}
