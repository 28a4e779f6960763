/*
 * Screen where the user picks a message subject and an operator before moving on to
 * SendMsgToOperatorActivity. The operator spinner is filled from the first one or two stored
 * wallets. Choosing an operator rebuilds the shared intent field with accountId and OPERATOR_NAME.
 * Choosing a subject copies those extras into the launch intent, so the subject listener depends
 * on the operator listener having run. Without any wallet, no layout is set. The bottom navigation
 * bar and a wallet-picker dialog lead to other screens.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

/**
 * Choose a message type and an Operator from the list of possible values
 */
public class ChooseMessageTypeActivity extends ActivityWithDialogs {

    /**
     * The first two stored wallets. secondWallet stays null when only one wallet exists, and
     * OperatorSelectedListener checks for that.
     */
    private Wallet firstWallet;
    private Wallet secondWallet;

    /**
     * Replaced on every operator selection and holding only that choice's extras;
     * MessageTypeSelectedListener copies it into the intent that opens the next screen.
     */
    private Intent intent;

    /**
     * Set in onCreate before the early return, so onStart and onDestroy can use it even when there
     * are no wallets.
     */
    private DBManager dbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundleIntent = new Bundle();
        this.dbManager = DBManager.getInstance(this);

        List<Wallet> wallets = this.dbManager.getAllWallets();
        // With no wallets the rest is skipped, and onStart shows the dialog.
        if (wallets.isEmpty()) {
            return;
        }
        firstWallet = wallets.get(0);

        // Wallets beyond the second are ignored throughout this screen.
        if( this.dbManager.getAllWallets().size() > 1 ) {
            secondWallet = wallets.get(1);
        }

        setContentView(R.layout.activity_choose_message_type);

        AppCompatSpinner messageType = findViewById(R.id.activity_choose_message_type_spinner);
        AppCompatSpinner operatorChoiceSpinner = findViewById(R.id.activity_operator_choice_spinner);
        bundleIntent.putStringArray(
                "SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS",
                this.dbManager.getAllWallets().size() == 1 ?
                        new String[] { firstWallet.getName(), null } :
                        new String[] { firstWallet.getName(), secondWallet.getName() }
        );

        // Both lists start with a "- - -" placeholder at position 0, which both listeners treat as
        // no choice. Spinner position n therefore shows resource entry n-1.
        String[] message_class_list = Util.concatenate(new String[] {"- - -"}, getResources().getStringArray(R.array.message_subject));
        String[] operators_name_list = Util.concatenate(new String[] {"- - -"}, getResources().getStringArray(R.array.operators_name));

        // Two distinct wallet names replace the first two operator entries; otherwise only the
        // first operator slot shows the first wallet's name.
        if( (this.dbManager.getAllWallets().size() > 1) && !firstWallet.getName().equals(secondWallet.getName())) {
            // Writing indices 1 and 2 needs the operators_name resource to hold at least two
            // entries; otherwise an ArrayIndexOutOfBoundsException is thrown.
            operators_name_list[1] = firstWallet.getName();
            bundleIntent.putString("FIRST_OPERATOR", operators_name_list[1]);
            operators_name_list[2] = secondWallet.getName();
            bundleIntent.putString("SECOND_OPERATOR", operators_name_list[2]);
        } else {
            // In this branch position 1 holds the wallet name, matching the first wallet in
            // OperatorSelectedListener.
            operators_name_list[1] = firstWallet.getName();
        }

        ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, message_class_list);
        spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageType.setAdapter(spinnerArrayAdapter1);
        messageType.setOnItemSelectedListener(new MessageTypeSelectedListener());


        ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, operators_name_list);
        spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorChoiceSpinner.setAdapter(spinnerArrayAdapter2);
        operatorChoiceSpinner.setOnItemSelectedListener(new OperatorSelectedListener());

        BottomNavigationView bottomNavigationMenu = findViewById(R.id.bottom_navigation_view);
        bottomNavigationMenu.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationMenu.setSelectedItemId(R.id.bottom_navigation_view_menu);
        // The listener always returns false, so the tapped item is not shown as selected, and the
        // menu item set just above stays highlighted.
        bottomNavigationMenu.setOnItemSelectedListener(item -> {
                    switch(item.getItemId())
                    {
                        case R.id.bottom_navigation_view_home:
                            startActivity(new Intent(this, MainActivity.class));
                            break;
                        case R.id.bottom_navigation_view_notifications:
                            startActivity(new Intent(this, NotificationListActivity.class));
                            break;
                        case R.id.bottom_navigation_view_wallets:
                            makeActionDependingOnNumberOfActiveWallets();
                            break;
                        case R.id.bottom_navigation_view_menu:
                            Intent intent = new Intent(ChooseMessageTypeActivity.this, SidebarActivity.class);
                            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                            startActivity(intent);
                    }
                    return false;
                }
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start. Tapping OK finishes the activity, which is the only way out of
        // the blank screen left by onCreate's early return.
        if( this.dbManager.getAllWallets().size() == 0 ) {
            this.showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), (dialog, which) -> {
                finish();
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the database handle obtained in onCreate before the base class tears down.
        this.dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * With one wallet it goes straight to that wallet's summary. With exactly two it shows a
     * dialog listing both names and formatted balances, and each row opens its wallet's summary.
     * With none it shows the missing-wallet alert. Three or more wallets match no case, so nothing
     * happens.
     */
    private void makeActionDependingOnNumberOfActiveWallets(){
        List<Wallet> wallets = this.dbManager.getAllWallets();
        AlertDialog ad;
        // The dialog is created on every call but shown only in the two-wallet case.
        ad = new AlertDialog.Builder(this).create();
        switch (wallets.size()){
            case 0:
                this.showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, wallets.get(0).getId());
                break;
            case 2:
                View v = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                ad.setView(v);
                ad.show();

                ConstraintLayout walletLayout1 = v.findViewById(R.id.layoutWallet1);
                ConstraintLayout walletLayout2 = v.findViewById(R.id.layoutWallet2);

                AppCompatTextView wallet1Operator = v.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1Credit = v.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2Operator= v.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2Credit = v.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet = wallets.get(0);

                wallet1Operator.setText(wallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, Util.formatToStringAmount(
                        wallet.getBalance(),
                        wallet.getDecimalPlaces(),
                        wallet.getCurrency(),
                        wallet.getScaleFactor()
                ));

                wallet = wallets.get(1);

                wallet2Operator.setText(wallet.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, Util.formatToStringAmount(
                        wallet.getBalance(),
                        wallet.getDecimalPlaces(),
                        wallet.getCurrency(),
                        wallet.getScaleFactor()
                ));

                // Each row captures its wallet id when the dialog is built, so tapping row 2 opens
                // wallets.get(1) even if the database changes afterwards.
                walletLayout1.setOnClickListener(new ChosenWalletListener(wallets.get(0).getId()));
                walletLayout2.setOnClickListener(new ChosenWalletListener(wallets.get(1).getId()));
        }
    }

    private class ChosenWalletListener implements View.OnClickListener{
        private final int walletId;

        ChosenWalletListener(int walletId)
        {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Clearing the listener means a second tap on the same row cannot start the summary
            // again before finish takes effect.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(ChooseMessageTypeActivity.this, this.walletId);
            ChooseMessageTypeActivity.this.finish();
        }
    }

    private class MessageTypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int position, long arg3)
        {
            // Position 0 is the placeholder, so no screen is opened.
            if (position == 0)
            {
                // message type default, no action
            }
            else
            {
                Intent intent = new Intent(ChooseMessageTypeActivity.this, SendMsgToOperatorActivity.class);
                ChooseMessageTypeActivity.this.intent.getExtras();
                // The extra is the spinner position, so the first real subject sends 1, which is
                // resource entry 0.
                intent.putExtra("TYPE_OF_MESSAGE", position);
                // This copies accountId and OPERATOR_NAME from the last operator choice. After the
                // placeholder was chosen, the field holds no extras, so only TYPE_OF_MESSAGE is
                // sent.
                intent.putExtras(ChooseMessageTypeActivity.this.intent);
                startActivity(intent);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) { }
    }

    private class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View v, int position, long arg3)
        {
            // A new intent each time means choosing the placeholder, or a missing second wallet,
            // clears the extras left by an earlier choice.
            ChooseMessageTypeActivity.this.intent = new Intent();
            switch (position)
            {
                case 1:
                    // Position 1 always maps to firstWallet, matching the name put at index 1 in
                    // onCreate.
                    ChooseMessageTypeActivity.this.intent.putExtra("accountId", firstWallet.getId());
                    ChooseMessageTypeActivity.this.intent.putExtra("OPERATOR_NAME", firstWallet.getName());
                    break;
                case 2:
                    // With a single wallet, position 2 still shows a resource operator name, and
                    // selecting it leaves the intent without extras.
                    if (secondWallet == null) {
                        break;
                    }
                    ChooseMessageTypeActivity.this.intent.putExtra("accountId", secondWallet.getId());
                    ChooseMessageTypeActivity.this.intent.putExtra("OPERATOR_NAME", secondWallet.getName());
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) { }
    }
}
