/*
 * Collects a title, a body and an optional image, and sends them as a message tied to one of the
 * user's stored wallets; it also hosts a bottom navigation bar that leads to other screens.
 * onCreate reads the message type from the launching intent, wires one text watcher that enables
 * the send button only when both fields hold text, and sets up camera and gallery launchers whose
 * results come back through onActivityResult and onRequestPermissionsResult. The send button's
 * listener checks connectivity and the fields, then picks a wallet id.
 * validateFieldsAndSendMsgForWallet clears that listener and posts a SendMsgToOperatorTask, whose
 * MsgToOperatorSender callbacks hide the progress dialog and, in most branches, install a fresh
 * listener. The chosen image is held in imageAttachmentGetter and is only decoded and encoded to
 * base64 when the message is sent.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.images_utils.CameraLauncher;
import it.garnotix.myapplication.images_utils.CameraLauncherClientActivity;
import it.garnotix.myapplication.images_utils.GalleryLauncherClientActivity;
import it.garnotix.myapplication.images_utils.ImageGalleryLauncher;
import it.garnotix.myapplication.images_utils.ImagesUtil;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.Arrays;
import java.util.List;

/**
 * Implements the sender callbacks and the camera and gallery client interfaces, so the task and
 * both launchers call back into this activity rather than into separate objects.
 */
public class SendMsgToOperatorActivity
        extends ActivityWithDialogs
        implements MsgToOperatorSender,
        CameraLauncherClientActivity,
        GalleryLauncherClientActivity {

    private static final String LOG_TAG = "SendMsgToOperActivity";
    /**
     * Key under which CameraLauncher is given the preferences and stores the path of the photo
     * file; onCameraLauncherResult reads the path back from the same "myPreferences" file, so both
     * must use this key.
     */
    private final String SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY = "SendMsgToOperActivity_SAVE_PHOTO_KEY";

    private DBManager dbManager;
    private String accessToken;

    private CameraLauncher cameraLauncher;
    private ImageGalleryLauncher imageGalleryLauncher;
    /**
     * Stays null until a camera or gallery image is picked, and is reset to null after a
     * successful send; while null, the message goes out with an empty image string.
     */
    private ImageAttachmentGetter imageAttachmentGetter = null;
    private ImageView attachmentImageView;

    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    private TextInputEditText editText, msgView;
    private AppCompatButton sendMsgButton;
    /**
     * One watcher is shared by both fields, and onTextChanged rereads both fields each time, so
     * the button state always reflects the pair, whichever field fired. For example, title "Hi"
     * with an empty body gives a disabled button in the disabled text color; typing "x" in the
     * body enables it.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Editable editTextField = editText.getText();
            assert editTextField != null;
            String editTextFieldAsString = editTextField.toString();
            Editable msgViewField = msgView.getText();
            assert msgViewField != null;
            String msgViewFieldAsString = msgViewField.toString();
            // Only the raw length is tested here, so a field holding just spaces still enables the
            // button; the click listener trims and, for such a field, only reopens the keyboard.
            if (editTextFieldAsString.length() < 1 || msgViewFieldAsString.length() < 1) {
                sendMsgButton.setEnabled(false);
                sendMsgButton.setTextColor(ContextCompat.getColor(SendMsgToOperatorActivity.this, R.color.textColorDisabledButton));
            } else {
                sendMsgButton.setEnabled(true);
                sendMsgButton.setTextColor(ContextCompat.getColor(SendMsgToOperatorActivity.this, R.color.defaultTextColor));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_msg_to_operator);

        dbManager = DBManager.getInstance(this);

        // -1 is the default returned when the extra is absent, so a missing extra and an explicit
        // -1 are treated alike.
        if (getIntent() == null || getIntent().getIntExtra("TYPE_OF_MESSAGE", -1) == -1) {
            Log.e(LOG_TAG, "Errore: " + "SendMsgToOperatorActivity non ha l'intent extra " + "TYPE_OF_MESSAGE");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            finish();
        }

        SharedPreferences sharedPrefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(sharedPrefs);

        editText = findViewById(R.id.send_msg_to_operator_title_edit_text);
        msgView = findViewById(R.id.send_msg_to_operator_body_edit_text);
        // Message types 1 and 2 get the failure-report title hint; any other value, including the
        // -1 default, gets the generic hint.
        switch (getIntent().getIntExtra("TYPE_OF_MESSAGE", -1))
        {
            case 1: case 2:
                editText.setHint(R.string.report_failure_to_operator_title_hint);
                break;
            default:
                editText.setHint(R.string.send_msg_to_operator_title_hint);
        }

        attachmentImageView = findViewById(R.id.send_msg_to_operator_chosen_image);
        AppCompatImageView cameraIV = findViewById(R.id.send_msg_to_operator_use_camera_button);
        AppCompatImageView galleryIV = findViewById(R.id.send_msg_to_operator_pick_from_gallery_button);
        sendMsgButton = findViewById(R.id.send_msg_to_operator_button);

        BottomNavigationView nbv = findViewById(R.id.bottom_navigation_view);
        nbv.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        nbv.setSelectedItemId(R.id.bottom_navigation_view_menu);
        // Home, notifications and menu start activities directly, while wallets and gifts depend
        // on how many wallets are stored.
        nbv.setOnItemSelectedListener(item -> {
            switch (item.getItemId())
            {
                case R.id.bottom_navigation_view_home:
                    Intent intentToHome = new Intent(SendMsgToOperatorActivity.this, MainActivity.class);
                    startActivity(intentToHome);
                    break;
                case R.id.bottom_navigation_view_notifications:
                    Intent intentToNotifications = new Intent(SendMsgToOperatorActivity.this, NotificationListActivity.class);
                    startActivity(intentToNotifications);
                    break;
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent intent = new Intent(SendMsgToOperatorActivity.this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(intent);
                    break;
            }
            // Returning false tells the navigation view not to mark the tapped item as selected,
            // so the menu item selected above stays highlighted on this screen.
            return false;
        });

        /* INIZIO: impostazione necessaria per utilizzo della classe CameraLauncher */
        cameraLauncher = new CameraLauncher(this, sharedPrefs, SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY);

        // The launcher was built with the preferences and key, so it can record where the photo
        // will be written; that path is needed again when the camera result arrives.
        cameraIV.setOnClickListener(view -> {
            cameraLauncher.safelyLaunchCameraIntent();
        });
        /* FINE: impostazione necessaria per utilizzo della classe CameraLauncher */

        /* INIZIO: impostazione necessaria per utilizzo della classe GalleryLauncher */
        imageGalleryLauncher = new ImageGalleryLauncher(this);

        // Picks an existing image instead of taking one; its result is handled by
        // onGalleryLauncherResult.
        galleryIV.setOnClickListener(view -> {
            imageGalleryLauncher.safelyLaunchGetImageIntent();
        });
        /* FINE: impostazione necessaria per utilizzo della classe GalleryLauncher */

        sendMsgButton.setOnClickListener((new ButtonSendMsgToOperatorListener()));

        // Created once and then queried on each send click, not monitored continuously by this
        // class.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        /* Inizio: form bottone Invia */
        editText.addTextChangedListener(textWatcher);
        // Until the first edit in either field, the button keeps whatever state the layout gives
        // it.
        msgView.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not just on creation; with no stored wallets the dialog's OK button
        // closes the screen.
        if(dbManager.getAllWallets().size()==0) {
            showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), (dialogInterface, i) -> finish());
        }
    }

    @Override
    protected void onDestroy() {
        // The database is closed before super.onDestroy, using the instance obtained in onCreate.
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Two independent checks dispatch by request code to the camera or gallery handler; any
        // other code is only passed to super.
        if(requestCode == StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode()) {
            onCameraLauncherResult(resultCode, intent);
        }

        if(requestCode == StartActivityForResultsCode.PICK_IMAGE.getCode()) {
            onGalleryLauncherResult(resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResults));

        // The existing comments tie code 4 to camera permissions and code 5 to gallery
        // permissions; any other request code is only logged.
        switch (requestCode)
        {
            case 4: // permessi fotocamera
                onCameraLauncherRequestPermissionsResult(permissions, grantResults);
                break;

            case 5: // permessi galleria
                onGalleryLauncherRequestPermissionsResult(permissions, grantResults);
                break;
        }
    }

    /**
     * OK handler for the "permanently denied" dialog: dismisses it and closes the screen, since
     * the picker cannot be used without the permission.
     */
    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            SendMsgToOperatorActivity.this.finish();
        }

    }

    /**
     * Attached to one wallet row in the two-wallet dialog. It removes itself from the view before
     * navigating, so a fast second tap cannot open the summary twice, and then closes this screen.
     */
    private class ChosenWalletListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(SendMsgToOperatorActivity.this, this.walletId);
            SendMsgToOperatorActivity.this.finish();
        }
    }

    /**
     * Same pattern as ChosenWalletListener, but it opens the gift screen for the chosen wallet.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View view) {
            view.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(SendMsgToOperatorActivity.this, this.walletId);
            SendMsgToOperatorActivity.this.finish();
        }
    }

    /**
     * OK handler for the success dialog; it opens the main screen without finishing this one.
     */
    private class BackHomeListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(SendMsgToOperatorActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Used when two wallets exist but the intent carries no OPERATOR_NAME, sending the user back
     * to pick a message type.
     */
    private class BackToChooseMessage implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(SendMsgToOperatorActivity.this, ChooseMessageTypeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Checks run in this order: connectivity, title, body, wallet choice. Each early return leaves
     * this listener installed, so the user can simply tap again.
     */
    private class ButtonSendMsgToOperatorListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Without a network only a toast is shown; fields, attachment and listener are left as
            // they are.
            if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                ToastManager.showCenteredCustomToast(R.string.no_networks_available, SendMsgToOperatorActivity.this);
                return;
            }

            EditText editText = findViewById(R.id.send_msg_to_operator_title_edit_text);
            // Trimmed here, so a whitespace-only title fails even though the text watcher enabled
            // the button.
            if (editText.getText().toString().trim().isEmpty()) {
                FormUtil.showSoftKeyboard(editText,SendMsgToOperatorActivity.this);
                return;
            }

            EditText msgView = findViewById(R.id.send_msg_to_operator_body_edit_text);
            if (msgView.getText().toString().trim().isEmpty()) {
                FormUtil.showSoftKeyboard(msgView, SendMsgToOperatorActivity.this);
                return;
            }

            // Wallets are reread on every click, so the choice reflects the current database
            // contents.
            List<Wallet> activeWallets = dbManager.getAllWallets();
            Bundle receivedData = getIntent().getExtras();

            // Only one or two stored wallets lead to a send; with any other count this click does
            // nothing.
            switch (activeWallets.size()) {
                case 2:
                    Wallet wallet1 = activeWallets.get(0);
                    Wallet wallet2 = activeWallets.get(1);
                    // The operator name from the extras is compared exactly with each wallet name.
                    // For example, with wallets "A" and "B" and OPERATOR_NAME "B", the first
                    // comparison fails and the message is sent with wallet2's id; a name matching
                    // neither sends nothing and shows nothing.
                    String nameOperator= receivedData.getString("OPERATOR_NAME");
                    String names[] ={wallet1.getName(), wallet2.getName()};

                    if (nameOperator == null) {
                        showAlertDialog(getString(R.string.select_operator_message), getString(android.R.string.ok), new BackToChooseMessage());
                    } else {
                        if (nameOperator.equals(names[0])) {
                            int WalletID1 = wallet1.getId();
                            validateFieldsAndSendMsgForWallet(WalletID1);
                        } else {
                            if (nameOperator.equals(names[1])) {
                                int WalletID2 = wallet2.getId();
                                validateFieldsAndSendMsgForWallet(WalletID2);
                            }
                        }
                    }
                    break;
                case 1:
                    int WalletID=activeWallets.get(0).getId();
                    validateFieldsAndSendMsgForWallet(WalletID);
                    break;
            }
        }
    }

    /**
     * The parameter is a wallet id, taken from the listener above or from sendMsgForWallet. The
     * fields are checked again here because the sendMsgForWallet path skips the listener's checks.
     */
    private void validateFieldsAndSendMsgForWallet(int merchant_id) {

        // Controlla la validità dei campi inseriti e, se validi, avvia l'invio del messaggio.

        //Dopo la validazione di questi campi, per il campo Immagine passo le informazioni salvate nell'oggetto immageAttachmentGetter

        EditText editText = findViewById(R.id.send_msg_to_operator_title_edit_text);
        // The trimmed text is what gets sent, so a title typed as "  Hi " is sent as "Hi".
        String title = editText.getText().toString().trim();
        if (title.isEmpty()) {
            FormUtil.showSoftKeyboard(editText,SendMsgToOperatorActivity.this);
            return;
        }

        EditText msgView = findViewById(R.id.send_msg_to_operator_body_edit_text);
        String msg_body = msgView.getText().toString().trim();
        if (msg_body.isEmpty()) {
            FormUtil.showSoftKeyboard(msgView, SendMsgToOperatorActivity.this);
            return;
        }

        msgView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Clearing the listener blocks a second send while the task runs. taskFailedWithException,
        // msgToTheOperatorTaskCompleted and most branches of connectionFailedWithHttpStatusCode
        // install a new ButtonSendMsgToOperatorListener; the 400/401 branch returns without doing
        // so.
        sendMsgButton.setOnClickListener(null);

        /* INIZIO reperimento dell'immagine allegata codificata in base64 */
        String encodedImage = "";
        // A failed encoding does not stop the send: the user gets a toast and the message goes out
        // with an empty image string.
        if (this.imageAttachmentGetter != null) {
            encodedImage = this.imageAttachmentGetter.getEncodedBitmapAttachment();

            if(encodedImage == null) {
                ToastManager.showCenteredCustomToast(R.string.send_msg_image_attaching_failed, SendMsgToOperatorActivity.this);
                encodedImage = "";
            }
        }

        // Recupero la tipologia di messaggio indicato dall'activity precedente
        int typeOfMessage = getIntent().getIntExtra("TYPE_OF_MESSAGE",-1);

        //Invocare la SendMsgToOperatorTask
        showProgressDialog(getString(R.string.getBToken));
        // typeOfMessage comes from the same extra checked in onCreate; with the extra absent it is
        // -1 here.
        SendMsgToOperatorTaskParameters taskParams = new SendMsgToOperatorTaskParameters(accessToken, title, msg_body, encodedImage,merchant_id, typeOfMessage);
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper defers creating and executing the task until after this
        // method returns, on a later turn of the main thread.
        handler.post(() -> new SendMsgToOperatorTask(SendMsgToOperatorActivity.this).execute(taskParams));
    }

    /**
     * Two wallets open a dialog listing both with formatted balances, one wallet goes straight to
     * its summary, and zero shows an alert. WalletID is only assigned in the one-wallet case.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> activeWallets = dbManager.getAllWallets();
        int WalletID=-1;

        // istanzio una AlertDialog
        AlertDialog dialogForTwoWallets = new AlertDialog.Builder(this).create();

        switch (activeWallets.size()) {

            case 2:
                // recupero la view del layout per il Dialog con due wallet, lo costruisco (builder) e lo mostro (show)
                View viewDialog = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialogForTwoWallets.setView(viewDialog);
                dialogForTwoWallets.show();

                ConstraintLayout wallet1_CL = viewDialog.findViewById(R.id.layoutWallet1);
                ConstraintLayout wallet2_CL = viewDialog.findViewById(R.id.layoutWallet2);

                AppCompatTextView nameWallet1_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView balanceWallet1_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView nameWallet2_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView balanceWallet2_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = activeWallets.get(0);
                nameWallet1_TV.setText(wallet1.getName());
                // The balance is formatted with the wallet's own decimal places, currency and
                // scale factor, and the currency symbol is shrunk when the text is set on the
                // view.
                Util.shrinkCurrencySymbolAndSetInTextView(balanceWallet1_TV, Util.formatToStringAmount(wallet1.getBalance(),wallet1.getDecimalPlaces(), wallet1.getCurrency(),wallet1.getScaleFactor()));

                Wallet wallet2 = activeWallets.get(1);
                nameWallet2_TV.setText(wallet2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(balanceWallet2_TV, Util.formatToStringAmount(wallet2.getBalance(),wallet2.getDecimalPlaces(), wallet2.getCurrency(),wallet2.getScaleFactor()));

                // Each row's listener captures its own wallet id, so the tap maps to the wallet
                // shown in that row.
                wallet1_CL.setOnClickListener(new SendMsgToOperatorActivity.ChosenWalletListener(wallet1.getId()));
                wallet2_CL.setOnClickListener(new SendMsgToOperatorActivity.ChosenWalletListener(wallet2.getId()));
                break;

            case 1:
                WalletID = activeWallets.get(0).getId();
                WalletChoiceUtil.goToSummaryActivity(this, WalletID);
                break;

            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
        }
    }

    /**
     * Same wallet-count logic as makeActionDependingOnNumberOfActiveWallets, but every path leads
     * to the gift screen instead of the summary.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> activeWallets = dbManager.getAllWallets();
        int WalletID=-1;

        // istanzio una AlertDialog
        AlertDialog dialogForTwoWallets = new AlertDialog.Builder(this).create();

        switch (activeWallets.size()) {

            case 2:
                // recupero la view del layout per il Dialog con due wallet, lo costruisco (builder) e lo mostro (show)
                View viewDialog = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                dialogForTwoWallets.setView(viewDialog);
                dialogForTwoWallets.show();

                ConstraintLayout wallet1_CL = viewDialog.findViewById(R.id.layoutWallet1);
                ConstraintLayout wallet2_CL = viewDialog.findViewById(R.id.layoutWallet2);

                AppCompatTextView nameWallet1_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView balanceWallet1_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView nameWallet2_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView balanceWallet2_TV = viewDialog.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = activeWallets.get(0);
                nameWallet1_TV.setText(wallet1.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(balanceWallet1_TV, Util.formatToStringAmount(wallet1.getBalance(),wallet1.getDecimalPlaces(), wallet1.getCurrency(),wallet1.getScaleFactor()));

                Wallet wallet2 = activeWallets.get(1);
                nameWallet2_TV.setText(wallet2.getName());
                Util.shrinkCurrencySymbolAndSetInTextView(balanceWallet2_TV, Util.formatToStringAmount(wallet2.getBalance(),wallet2.getDecimalPlaces(), wallet2.getCurrency(),wallet2.getScaleFactor()));

                wallet1_CL.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                wallet2_CL.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));
                break;

            case 1:
                WalletID = activeWallets.get(0).getId();
                WalletChoiceUtil.goToGiftActivity(this, WalletID);
                break;

            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
        }
    }

    /**
     * Callback entry for code using MsgToOperatorSender; it goes through the same field checks
     * before sending.
     */
    @Override
    public void sendMsgForWallet(int walletId) {
        validateFieldsAndSendMsgForWallet(walletId);
    }

    @Override
    public void taskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: SendMsgToOperatorTask fallito con eccezione" + e.getMessage());
        hideProgressDialog();
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
        sendMsgButton.setOnClickListener((new ButtonSendMsgToOperatorListener()));
    }

    @Override
    public void connectionFailedWithHttpStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "SendMsgToOperatorTask fallito con http status code" + httpStatusCode );
        hideProgressDialog();
        // 400 and 401 both go to the token-deletion-and-exit alert and return without a new
        // listener. 409 and 500 show a server-error toast. Any other code shows nothing, and then
        // the button is re-armed.
        switch(httpStatusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                return;
            case 409:
            case 500:
                ToastManager.showCenteredCustomToast(getString(R.string.internalServerError), this);
        }

        sendMsgButton.setOnClickListener((new ButtonSendMsgToOperatorListener()));
    }

    @Override
    public void msgToTheOperatorTaskCompleted() {
        Log.i(LOG_TAG, "SendMsgToOperatorTask eseguito con successo");
        hideProgressDialog();
        showAlertDialog(getString(R.string.send_msg_to_operator_success),getString(android.R.string.ok), new BackHomeListener());

        // ripristino il form allo stato iniziale
        attachmentImageView.setImageResource(R.drawable.ic_send_msg_attach);

        EditText title = findViewById(R.id.send_msg_to_operator_title_edit_text);
        title.setText("");
        EditText msg = findViewById(R.id.send_msg_to_operator_body_edit_text);
        msg.setText("");

        this.imageAttachmentGetter = null;
        sendMsgButton.setOnClickListener((new ButtonSendMsgToOperatorListener()));
    }

    @Override
    public void onCameraLauncherRequestPermissionsResult(String[] permission, int[] grantResult) {
        AppCompatActivity activity = this;
        // The existing comments map outcomes 1 to 4 to granted, denied, permanently denied and
        // cancelled. Granted and cancelled both relaunch the camera, denied only informs, and
        // permanently denied closes the screen on OK.
        switch(PermissionsUtil.permissionRequestOutcome(activity, permission, grantResult))
        {
            case 1: // permessi concessi
                cameraLauncher.safelyLaunchCameraIntent();
                break;

            case 2: // permessi negati
                showAlertDialog(
                        PermissionsUtil.createPermissionsDeniedMessage(activity, permission, grantResult),
                        getString(android.R.string.ok),
                        null);
                break;

            case 3: // permessi negati definitivamente
                showAlertDialog(
                        PermissionsUtil.createPermissionsStronglyDeniedMessage(activity, permission, grantResult),
                        getString(android.R.string.ok),
                        new StronglyDeniedPermissionsListener());
                break;

            case 4: // richiesta annullata
                Log.w(LOG_TAG, "PERMISSIONS_CANCELED");
                cameraLauncher.safelyLaunchCameraIntent();
                break;
        }
    }

    @Override
    public void onCameraLauncherResult(int resultCode, Intent data)
    {
        //recupero dalle preferences l'informazione sulla path dell'ultima foto salvata
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
        // The photo path is read from preferences, not from the result intent; with no stored or
        // empty path the method returns and nothing changes.
        String photoPath = sharedPrefs.getString(SHARED_PREF_SEND_MSG_SAVE_PHOTO_KEY,null);
        if(TextUtils.isEmpty(photoPath)) return;

        // On success the photo is added to the device gallery, previewed, and kept for sending. On
        // cancel the file created for it is deleted. Any other result code leaves the file in
        // place.
        if(resultCode == RESULT_OK) {
            Log.v(LOG_TAG, "Pic taken from camera");
            ImagesUtil.androidGalleryAddPic(this, photoPath);
            ImagesUtil.updateImageView(photoPath, attachmentImageView);

            imageAttachmentGetter = new ImageAttachmentGetter(photoPath);
        }
        else if(resultCode == RESULT_CANCELED){
            deleteUnusedFileOnResultCanceled(photoPath);
        }
    }

    @Override
    public void deleteUnusedFileOnResultCanceled(String photoPath)
    {
        // Deletion is delegated to the launcher that created the file.
        cameraLauncher.deleteFileOnPath(photoPath);
    }

    @Override
    public void noCameraAvailable() {
        ToastManager.showCenteredCustomToast(R.string.no_camera_available, this);
    }

    @Override
    public void onGalleryLauncherRequestPermissionsResult(String[] permission, int[] grantResult) {
        AppCompatActivity activity = this;
        // Same outcome handling as the camera case, but granted and cancelled relaunch the gallery
        // picker.
        switch(PermissionsUtil.permissionRequestOutcome(activity, permission, grantResult))
        {
            case 1: // permessi concessi
                imageGalleryLauncher.safelyLaunchGetImageIntent();
                break;

            case 2: // permessi negati
                showAlertDialog(
                        PermissionsUtil.createPermissionsDeniedMessage(activity, permission, grantResult),
                        getString(android.R.string.ok),
                        null);
                break;

            case 3: // permessi negati definitivamente
                showAlertDialog(
                        PermissionsUtil.createPermissionsStronglyDeniedMessage(activity, permission, grantResult),
                        getString(android.R.string.ok),
                        new StronglyDeniedPermissionsListener());
                break;

            case 4: // richiesta annullata
                Log.w(LOG_TAG, "PERMISSIONS_CANCELED");
                imageGalleryLauncher.safelyLaunchGetImageIntent();
                break;
        }
    }

    @Override
    public void onGalleryLauncherResult(int resultCode, Intent data) {
        // Only RESULT_OK is handled; a result with no data URI is ignored, leaving any previous
        // attachment in place.
        if(resultCode == RESULT_OK) {
            Log.d(LOG_TAG, "Pic selected from gallery");
            Uri selectedImage = data.getData();

            if (selectedImage == null) return;

            ImagesUtil.updateImageView(getContentResolver(), selectedImage, attachmentImageView);
            // Replaces any earlier attachment, including a camera photo, so only the last chosen
            // image is sent.
            imageAttachmentGetter = new ImageAttachmentGetter(selectedImage);
        }
    }

    /**
     * Maximum size passed to both ImagesUtil bitmap loaders, so camera photos and gallery images
     * are limited the same way before encoding.
     */
    private static final int DEFAULT_MAX_SIZE = 1024;
    /**
     * Questa classe contiene le informazioni raccolte riguardanti l'immagine.
     * Permette di ottenere l'immagine codificata in base64 (ad esempio per essere inviata al server)
     */

    private class ImageAttachmentGetter {
        /**
         * Exactly one of these two fields is non-null, depending on which constructor was used.
         */
        private final Uri galleryPhotoContentUri;
        private final String cameraPhotoPath;

        ImageAttachmentGetter(String cameraPhotoPath) {
            this.cameraPhotoPath = cameraPhotoPath;
            this.galleryPhotoContentUri = null;
        }

        ImageAttachmentGetter(Uri galleryPhotoContentUri) {
            this.cameraPhotoPath = null;
            this.galleryPhotoContentUri = galleryPhotoContentUri;
        }

        /**
         * Recupera il bitmap associato all'immagine, lo comprime e lo codifica in base64.
         * @return stringa base64 dell'immagine corrispondente, oppure null se il bitmap non è disponibile
         */


        String getEncodedBitmapAttachment(){
            // A camera path takes precedence; otherwise the gallery URI is decoded through the
            // content resolver. A null bitmap gives null, which the sender turns into a toast and
            // an empty image string.
            Bitmap bitmap;

            if (this.cameraPhotoPath != null) {
                bitmap = ImagesUtil.getRotatedBitmapFromImagePath(this.cameraPhotoPath,SendMsgToOperatorActivity.DEFAULT_MAX_SIZE);
            }
            else {
                bitmap = ImagesUtil.getRotatedBitmapFromContentUri(
                        getContentResolver(), this.galleryPhotoContentUri,
                        SendMsgToOperatorActivity.DEFAULT_MAX_SIZE);
            }

            if(bitmap == null) return null;
            return ImagesUtil.compressAndEncodeBitmapToBase64String(bitmap);
        }
    }
}
