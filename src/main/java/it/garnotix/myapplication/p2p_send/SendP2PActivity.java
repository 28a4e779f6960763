/*
 * Lets the user send credit from one locally stored wallet to another user, named by an email
 * address, with a message attached. onCreate loads the wallet whose id arrives in the intent and
 * shows its balance. It also wires a text watcher that enables the send button only while the
 * amount and recipient fields are non-empty. A click checks connectivity, the amount against the
 * balance, the email and the message, then shows a progress dialog, starts a P2PSendTask and
 * detaches the click listener. Each P2PSender callback hides the dialog and attaches a fresh
 * listener, except the 400, 401 and 409 paths, which end in an exit alert.
 */
package it.garnotix.myapplication.p2p_send;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class SendP2PActivity extends ActivityWithDialogs implements P2PSender {

    private static final String LOG_TAG = "SendP2PActivity";
    /**
     * Loaded once in onCreate from the id in the intent. A successful send updates its balance and
     * access packets in memory only, so the wallet object passed to later tasks carries the new
     * values.
     */
    private Wallet currentWallet;
    private AppCompatEditText amountRequestedEditText;
    private AppCompatEditText receiverMailEditText;
    private AppCompatEditText senderMsgEditText;
    private AppCompatButton sendP2PButton;
    /**
     * Read once from shared preferences and handed to every P2PSendTask started from this screen.
     */
    private String accessToken;
    private AppCompatTextView balanceTextView;
    private DBManager dbManager;
    /**
     * Queried at the start of every click before any field is validated, so an offline tap only
     * shows a toast.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_p2p);
        dbManager = DBManager.getInstance(this);
        Intent intent = getIntent();
        // If the extra is missing the id defaults to 0, and the null check below then decides
        // whether the screen can continue.
        int walletIdInt = intent.getIntExtra("accountId", 0);

        currentWallet = dbManager.findWalletById(walletIdInt);
        // The early return after finish() matters because every later step in onCreate
        // dereferences currentWallet.
        if (currentWallet == null){
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", walletIdInt));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(sharedPreferences);

        balanceTextView = findViewById(R.id.activity_send_p2p_balance);
        // The balance is an integer count that is formatted using the wallet's decimal places and
        // currency before the currency symbol is shrunk in the view.
        String formattedBalance = Util.formatToStringAmount(currentWallet.getBalance(), currentWallet.getDecimalPlaces().intValue(), currentWallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, formattedBalance);
        AppCompatTextView merchantTextView = findViewById(R.id.activity_send_p2p_merchant);
        merchantTextView.setText(currentWallet.getName());

        // Send button
        sendP2PButton = findViewById(R.id.send_p2p_recharge_button);
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());

        // Forms
        amountRequestedEditText = findViewById(R.id.send_credit_edit_text);
        // With one or more decimal places, a filter limits how many fractional digits can be
        // typed. With zero, the field switches to a plain number keyboard, so whole amounts only.
        if (currentWallet.getDecimalPlaces() > 0) {
            amountRequestedEditText.setFilters(new InputFilter[]{new FormUtil.DecimalDigitsInputFilter(currentWallet.getDecimalPlaces().intValue())});
        } else {
            amountRequestedEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        receiverMailEditText = findViewById(R.id.receiver_address_edit_text);
        senderMsgEditText = findViewById(R.id.send_text_edit_text);
        // Both fields share one watcher. The message field has none, so an empty message is caught
        // only when the button is clicked.
        amountRequestedEditText.addTextChangedListener(textWatcher);
        receiverMailEditText.addTextChangedListener(textWatcher);

        // Bottom nav view
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
        // Returning false keeps the tapped item from becoming selected, so the wallets item stays
        // highlighted. Choosing wallets just finishes this screen instead of opening a new one.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_wallets:
                    finish();
                    break;
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(this, NotificationListActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sidebarIntent = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebarIntent);
                    break;
            }
            return false;
        });

        // Get Monitor to check if phone is connected to Internet.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    @Override
    protected void onDestroy() {
        // dbManager is assigned before the early finish in onCreate, so it is set whenever this
        // runs.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * Created as a field initializer, so it already exists when onCreate attaches it to the two
     * fields.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //unused
            }

            // Reads the current text of both fields rather than the changed sequence s, so an edit
            // to either field re-evaluates both.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                    //Fix the button state
                    String amountRequestedString = amountRequestedEditText.getText().toString();
                    String recipientMailString = receiverMailEditText.getText().toString();

                    // Any character counts, including spaces. For example, amount "5" with an
                    // empty recipient leaves the button disabled with the disabled text colour.
                    if (amountRequestedString.length() >= 1 && recipientMailString.length() >= 1) {
                        sendP2PButton.setEnabled(true);
                        sendP2PButton.setTextColor(ContextCompat.getColor(SendP2PActivity.this, R.color.defaultTextColor));
                    } else {
                        sendP2PButton.setEnabled(false);
                        sendP2PButton.setTextColor(ContextCompat.getColor(SendP2PActivity.this, R.color.textColorDisabledButton));
                    }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //unused
            }
        };

    /**
     * Check if amount requested is higher than balance.
     * @param amountRequestedString amount of p2p transaction.
     * @return true if amount requested is higher than balance.
     */

    private boolean amountRequestedExceedsBalance(String amountRequestedString) {
        // Scales the typed amount into the balance's integer units before comparing. With 2
        // decimal places, "12.5" becomes 1250.0, which exceeds a balance of 1200, so this returns
        // true. Text that is not a number, including an empty string, throws NumberFormatException
        // to the caller.
        double amountRequestedFractional = Float.parseFloat(amountRequestedString) * Math.pow(10, currentWallet.getDecimalPlaces());
        long currentBalance = currentWallet.getBalance();
        return amountRequestedFractional > currentBalance;
    }

    @Override
    public void taskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: P2PSendTask fallito con eccezione: " + e.getMessage());
        hideProgressDialog();
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    @Override
    public void connectionFailedWithHttpStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "SendP2PTask fallito con http status code " + httpStatusCode);
        hideProgressDialog();
        // 400 and 401 both lead to the token-deletion alert and 409 to the data-deletion alert.
        // These cases return without reattaching the click listener, while 500 and unknown codes
        // show a toast and fall through to reattach it.
        switch (httpStatusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                return;
            case 500:
                ToastManager.showCustomToast(R.string.internalServerError, this);
                break;
            case 409:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                return;
            default:
                ToastManager.showCustomToast(R.string.unexpected_error, this);

        }
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    @Override
    public void taskFailedWithError(P2PDTO errorDTO) {
        hideProgressDialog();
        // Enum.valueOf needs the status string to match a P2PErrorType constant name exactly,
        // otherwise it throws.
        P2PErrorType errorType = P2PErrorType.valueOf(errorDTO.getStatus());
        Log.d(LOG_TAG, "SendP2PTask fallito con error code" + errorType.toString());
        // A constant not listed in the switch leaves this empty, and the alert then shows only the
        // generic failure prefix.
        String errorMessageToShow = "";
        switch (errorType){
            case INSUFFICIENT_CREDIT:
                errorMessageToShow = getString(R.string.insufficient_credit_suffix);
                break;
            case RECEIVER_NOT_FOUND:
                errorMessageToShow = getString(R.string.receiver_not_found_suffix);
                break;
            case RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT:
                errorMessageToShow = getString(R.string.no_wallet_with_this_merchant_suffix);
                break;
            case MESSAGE_TEXT_NOT_VALID:
                errorMessageToShow = getString(R.string.msg_text_not_valid_suffix);
                break;
            case FIREBASE_NOTIFICATION_SENDING_ERROR:
                errorMessageToShow = getString(R.string.firebase_send_error_suffix);
                break;
            case RECEIVER_CANNOT_RECEIVE_P2P:
                errorMessageToShow = getString(R.string.old_app_suffix);
                break;
            case USER_DISABLED:
                errorMessageToShow = getString(R.string.p2p_receiver_is_disabled_suffix);
                break;
        }
        String completeMessage = getString(R.string.p2p_send_failed_prefix);
        if(!errorMessageToShow.isEmpty()){
            // Joins the prefix and the reason with a colon and a line break, for example
            // "prefix:\nreason".
            completeMessage = String.format(completeMessage + ":\n%1$s", errorMessageToShow);
        }
        showAlertDialog(completeMessage, getString(android.R.string.ok), null);
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    @Override
    public void P2PSendTaskCompletedWithResult(P2PDTO p2PDTO) {
        Log.d(LOG_TAG,"SendP2PTask completato con successo");
        hideProgressDialog();
        // The server's balance replaces the local one and is also used to refresh the label, so
        // the screen shows what the server reports rather than a locally subtracted amount.
        int balance = p2PDTO.getWalletInfo().getBalance();
        currentWallet.setBalance(balance);
        currentWallet.setAccessPacket40bytes(p2PDTO.getDevicePacketV1());
        currentWallet.setAccessPacket63bytes(p2PDTO.getDevicePacketV2());
        String formattedBalance = Util.formatToStringAmount(balance, currentWallet.getDecimalPlaces().intValue(), currentWallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(balanceTextView, formattedBalance);
        // Clearing the fields fires the text watcher, which disables the send button again.
        amountRequestedEditText.setText("");
        receiverMailEditText.setText("");
        senderMsgEditText.setText("");
        // Its OK button runs PositiveListener, which closes this screen.
        showAlertDialog(getString(R.string.p2p_send_success), getString(android.R.string.ok), new PositiveListener());
        sendP2PButton.setOnClickListener(new ButtonSendP2PListener());
    }

    /**
     * A new instance is attached after every completed or failed send, because onClick removes the
     * listener to block repeat taps while a task runs.
     */
    private class ButtonSendP2PListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // First check if phone is connected to Internet.
            if(!internetConnectivityMonitor.phoneIsConnectedToInternet()){
                ToastManager.showCustomToast(R.string.no_networks_available, SendP2PActivity.this);
                return;
            }

            // Checkings on recharge credit field
            Editable amountRequestedEditable = amountRequestedEditText.getText();
            // When the amount is empty or "0" this disables the button but does not end the click.
            // An empty amount then throws inside the balance check, and "0" does not exceed a
            // non-negative balance, so checking moves on to the recipient.
            if (amountRequestedEditable == null || amountRequestedEditable.toString() == null || amountRequestedEditable.toString().trim().isEmpty() || amountRequestedEditable.toString().trim().equals("0")){
                sendP2PButton.setEnabled(false);
            }
            String amountRequestedString = amountRequestedEditable.toString().trim();
            try {
                if(amountRequestedExceedsBalance(amountRequestedString)) {
                    FormUtil.showOrangeWarningAndGoToView(getString(R.string.exceeds_balance_warning), amountRequestedEditText, SendP2PActivity.this);
                    return;
                }
            } catch(NumberFormatException e){
                e.printStackTrace();
            }
            // Checkings on receiver mail field
            Editable receiverMailEditable = receiverMailEditText.getText();
            // Like the amount check, this disables the button without returning. The email check
            // below then decides whether the click goes on.
            if (receiverMailEditable == null || receiverMailEditable.toString() == null || receiverMailEditable.toString().trim().isEmpty()){
                sendP2PButton.setEnabled(false);
            }
            String recipientMailString = receiverMailEditable.toString().trim();
            // An invalid address shows the orange warning and moves to the recipient field, and
            // the task is not started.
            if(FormUtil.isEmailInvalid(recipientMailString)) {
                FormUtil.showOrangeWarningAndGoToView(getString(R.string.error_invalid_email), receiverMailEditText, SendP2PActivity.this);
                return;
            }
            // Checkings on message text field
            Editable messageTextEditable = senderMsgEditText.getText();
            // An empty or blank message shows no warning; it only opens the keyboard on the
            // message field so the user can type one.
            if (messageTextEditable == null || messageTextEditable.toString() == null || messageTextEditable.toString().trim().isEmpty()){
                FormUtil.showSoftKeyboard(senderMsgEditText, SendP2PActivity.this);
                return;
            }
            String messageTextString = messageTextEditable.toString().trim();
            // Start P2P transaction
            showProgressDialog(getString(R.string.getBToken));
            // Posting to the main looper defers the task's start until this handler has returned,
            // by which point the listener below has already been cleared.
            new Handler(Looper.getMainLooper()).post(() ->
                    new P2PSendTask(SendP2PActivity.this, recipientMailString).execute(new P2PSendTaskParameters(SendP2PActivity.this.accessToken, amountRequestedString, recipientMailString, messageTextString, currentWallet))
            );
            // With no listener, further taps do nothing until one of the P2PSender callbacks
            // attaches a new one.
            sendP2PButton.setOnClickListener(null);
        }
    }

    /**
     * Check the number of active wallets and go to the gift activity if there is one or
     * show a dialog if there are two
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts(){
        // Only counts of 0, 1 and 2 have a case. With three or more wallets none matches and the
        // tap does nothing. The dialog is built up front but shown only in the two-wallet case.
        List<Wallet> wallets = dbManager.getAllWallets();
        AlertDialog walletSelectionDialog = new AlertDialog.Builder(this).create();
        switch(wallets.size()){
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToGiftActivity(this, wallets.get(0).getId());
                break;
            case 2:
                //show dialog
                View dialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                walletSelectionDialog.setView(dialogView);
                // The dialog is shown before its rows are filled, and the views are looked up on
                // the inflated dialogView itself.
                walletSelectionDialog.show();
                ConstraintLayout layoutWallet1 = dialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = dialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView wallet1MerchantTV = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1CreditTV = dialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2MerchantTV = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2CreditTV = dialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);
                Wallet wallet1 = wallets.get(0);
                wallet1MerchantTV.setText(wallet1.getName());
                // This uses the overload that also takes the wallet's scale factor, unlike the
                // balance label of this screen.
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1CreditTV, Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces().intValue(), wallet1.getCurrency(), wallet1.getScaleFactor()));
                Wallet wallet2 = wallets.get(1);
                wallet2MerchantTV.setText(wallet2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2CreditTV, Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces().intValue(), wallet2.getCurrency(), wallet2.getScaleFactor()));
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));
                break;
        }
    }

    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        /**
         * Id of the wallet whose row was tapped, passed on to the gift screen.
         */
        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Removing the listener first stops a quick second tap from opening the gift screen
            // twice. This screen then finishes, so returning from gifts does not land back here.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(SendP2PActivity.this, this.walletId);
            finish();
        }
    }

    // On positive button clicked
    private class PositiveListener implements DialogInterface.OnClickListener {
        /**
         * Used only by the success alert, so confirming a completed send closes the screen.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SendP2PActivity.this.finish();
        }
    }
}
