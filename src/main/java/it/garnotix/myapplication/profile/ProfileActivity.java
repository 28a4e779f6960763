/*
 * Shows the signed-in user's profile from stored preferences and lets the user change the
 * password, delete the account, take a new profile photo and move to other screens from the bottom
 * bar. Password changes and account deletion run as tasks that report back through the responder
 * callbacks below, which hide the progress dialog and pick an alert from the result, HTTP status
 * or exception. The photo flow shares the "userPhoto" preference key with CameraLauncher: the
 * launcher stores the path of the capture in progress, and the result handler either accepts it
 * into oldPhotoPath or restores the previous value. The database manager is opened in onCreate and
 * closed in onDestroy.
 */
package it.garnotix.myapplication.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;
import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.images_utils.CameraLauncher;
import it.garnotix.myapplication.images_utils.CameraLauncherClientActivity;
import it.garnotix.myapplication.images_utils.ImagesUtil;
import it.garnotix.myapplication.images_utils.ProfileImageLoader;
import it.garnotix.myapplication.images_utils.ProfileImageLoaderClient;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProfileActivity extends ActivityWithDialogs implements CameraLauncherClientActivity, ProfileImageLoaderClient, DeleteAccountTaskResponder, ChangePasswordTaskResponder {

    private final static String LOG_TAG = "ProfileActivity";
    /**
     * imageBorder is the ring drawn around the photo; onImageLoaded shows it only when a picture
     * exists.
     */
    private CircleImageView imageBorder, circleImageView;
    private AppCompatEditText oldPasswordEditText, newPasswordEditText, confirmPasswordEditText;
    /**
     * oldPhotoPath holds the last accepted photo path, which a canceled capture writes back into
     * preferences; accessToken is passed to both server tasks.
     */
    private String oldPhotoPath, accessToken;
    /**
     * Read from preferences with a default of 0 when no "id" is stored, and sent with both the
     * password change and the deletion request.
     */
    private Long userId;
    /**
     * Created only when a stored photo path exists, so it can still be null in onDestroy.
     */
    private ProfileImageLoader profileImageLoader;
    private CameraLauncher cameraLauncher;
    private TextToSpeech textToSpeech;

    // DB
    private DBManager dbManager;

    /**
     * Wires the UI once: password fields, user details, buttons, speech engine, photo loading and
     * the bottom bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Change password stuff
        oldPasswordEditText = findViewById(R.id.activity_profile_input_old_password);
        // The three fields share one filter instance, so each accepts only characters that
        // FormUtil's alphanumeric filter lets through.
        newPasswordEditText = findViewById(R.id.activity_profile_input_new_password);
        confirmPasswordEditText = findViewById(R.id.activity_profile_input_confirm_password);

        // All fields are alphanumeric
        FormUtil.AlphanumericInputFilter alphanumericInputFilter = new FormUtil.AlphanumericInputFilter();
        oldPasswordEditText.setFilters(new InputFilter[]{alphanumericInputFilter});
        newPasswordEditText.setFilters(new InputFilter[]{alphanumericInputFilter});
        confirmPasswordEditText.setFilters(new InputFilter[]{alphanumericInputFilter});

        // Same preferences file that onCameraLauncherResult reopens, so both read the same
        // "userPhoto" entry.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        dbManager = DBManager.getInstance(this);

        // Fetch user data needed for ChangePasswordTask and DeleteAccountTask
        userId = sharedPreferences.getLong("id", 0);
        accessToken = Util.getStoredAccessToken(sharedPreferences);

        // Hook UI elements
        AppCompatTextView nameAndSurname = findViewById(R.id.activity_profile_name_and_surname);
        AppCompatTextView requestEmail = findViewById(R.id.activity_profile_email);
        // Missing first or last names come back as null and are passed to the format string as
        // they are.
        nameAndSurname.setText(getString(R.string.name_and_surname_placeholder, sharedPreferences.getString("firstName", null), sharedPreferences.getString("lastName", null)));
        requestEmail.setText(sharedPreferences.getString("email", null));

        // Set up button listeners
        AppCompatButton changePasswordButton = findViewById(R.id.activity_profile_button_change_password);
        AppCompatButton deleteAccountButton = findViewById(R.id.activity_profile_button_eliminate_account);
        changePasswordButton.setOnClickListener(new ChangePasswordButtonListener());

        // The app name is upper-cased and put into the delete label's format placeholder.
        deleteAccountButton.setText(String.format(getString(R.string.profile_delete_user_account), getString(R.string.app_name).toUpperCase()));
        deleteAccountButton.setOnClickListener(new DeleteAccountButtonListener());

        // Set up TextToSpeech listener
        textToSpeech = new TextToSpeech(this, status -> {
            // The engine starts asynchronously; the language is set only after a successful init,
            // using the device locale for English, French or Italian and English for any other
            // language.
            if (status == TextToSpeech.SUCCESS) {
                if (Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("fr") || Locale.getDefault().getLanguage().equals("it"))
                    textToSpeech.setLanguage(Locale.getDefault());
                else
                    textToSpeech.setLanguage(Locale.ENGLISH);
            }
        });

        // Profile Image support
        imageBorder = findViewById(R.id.activity_profile_black_circle);
        circleImageView = findViewById(R.id.profileCircleImageView);

        // Load the stored profile photo, if any
        oldPhotoPath = sharedPreferences.getString("userPhoto", null);
        // With no stored path no loader is created, and the circle keeps whatever image the layout
        // defines.
        if (!TextUtils.isEmpty(oldPhotoPath)) {
            profileImageLoader = new ProfileImageLoader(this, circleImageView);
            // Posted to the view's queue so loading begins once the view is attached rather than
            // inside onCreate.
            circleImageView.post(() -> profileImageLoader.startLoadingBitmap(oldPhotoPath));
        }

        // The launcher is told to keep the new capture's path under "userPhoto", which
        // onCameraLauncherResult reads back.
        cameraLauncher = new CameraLauncher(this, sharedPreferences, "userPhoto");
        // Tapping the photo starts a capture; the launcher may first ask for permissions, whose
        // answer arrives in onRequestPermissionsResult.
        circleImageView.setOnClickListener(clickedView -> cameraLauncher.safelyLaunchCameraIntent());

        // Hook bottom navigation view
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // Labels stay visible on every item, not only the selected one.
        bottomNavigationView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        // Overwrite interface setting
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_menu);
        // Set up listeners
        bottomNavigationView.setOnItemSelectedListener(item -> {
            // Wallets and gifts depend on how many wallets are stored locally; the other items
            // open their screens directly.
            switch(item.getItemId()) {
                case R.id.bottom_navigation_view_wallets:
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(ProfileActivity.this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent intent = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(intent);
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_notifications:
                    startActivity(new Intent(this, NotificationListActivity.class));
                    break;
            }
            // Returning false keeps the selection set above instead of moving it to the tapped
            // item.
            return false;
        });

    }

    /**
     * Releases the image loader, speech engine and database before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (profileImageLoader != null) {
            profileImageLoader.resetImageLoader();
        }
        textToSpeech.shutdown();
        dbManager.closeDB(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only camera results are handled here; other request codes go no further than the
        // superclass.
        if (requestCode == StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode())
            onCameraLauncherResult(resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "onRequestPermissionsResult: requestCode: " + requestCode + ", permission " + Arrays.toString(permissions) + ", grantResult" + Arrays.toString(grantResults));
        // CameraLauncher asks for camera permissions with this request code; other codes are only
        // logged.
        if (requestCode == PermissionsUtil.CAMERA_LAUNCHER_PERMISSIONS_REQUEST_CODE)
            onCameraLauncherRequestPermissionsResult(permissions, grantResults);
    }

    /**
     * Puts back the path that was current before the capture, so a canceled photo doesn't stay as
     * the user's picture; apply writes the change in the background.
     */
    private void resetPhotoPathStoredOnTheEditor(SharedPreferences.Editor editor) {
        editor.putString("userPhoto", oldPhotoPath);
        editor.apply();
    }

    /**
     * Toggles the password form as a group. The old-password layout's visibility decides the
     * direction, so all six views must stay in step for the toggle to work.
     */
    private void hideOrShowChangePasswordPanel() {
        ConstraintLayout changePasswordContainerLayout = findViewById(R.id.change_password_container);
        TextInputLayout oldPasswordLayout = findViewById(R.id.activity_profile_layout_input_old_password);
        TextInputLayout newPasswordLayout = findViewById(R.id.activity_profile_layout_input_new_password);
        TextInputLayout confirmPasswordLayout = findViewById(R.id.activity_profile_layout_input_confirm_password);
        AppCompatButton saveNewPasswordButton = findViewById(R.id.activity_profile_button_save);
        Space space_3 = findViewById(R.id.activity_profile_space_3);
        // Hide or show
        // All of them have the same visibility
        if (oldPasswordLayout.getVisibility() == View.GONE) {
            changePasswordContainerLayout.setVisibility(View.VISIBLE);
            oldPasswordLayout.setVisibility(View.VISIBLE);
            newPasswordLayout.setVisibility(View.VISIBLE);
            confirmPasswordLayout.setVisibility(View.VISIBLE);
            saveNewPasswordButton.setVisibility(View.VISIBLE);
            space_3.setVisibility(View.VISIBLE);
            // The save listener exists only while the form is shown and is removed when it is
            // hidden.
            saveNewPasswordButton.setOnClickListener(new SaveNewPasswordClickListener());
        } else {
            changePasswordContainerLayout.setVisibility(View.GONE);
            oldPasswordLayout.setVisibility(View.GONE);
            newPasswordLayout.setVisibility(View.GONE);
            confirmPasswordLayout.setVisibility(View.GONE);
            saveNewPasswordButton.setVisibility(View.GONE);
            space_3.setVisibility(View.GONE);
            saveNewPasswordButton.setOnClickListener(null);
        }
    }

    // Callback: result of the task
    @Override
    public void deleteAccountTaskExecuted(DeleteAccountResponseDTO deleteAccountResponseDTO) {
        // For deletion results an "OK" status leads to a forced logout, "KO" shows an error and
        // closes the screen, and any other status only hides the progress dialog.
        hideProgressDialog();
        // Exit on success
        switch (deleteAccountResponseDTO.getStatus()) {
            case "KO":
                // Exit on error too, safely
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case "OK":
                // Pressing OK runs ForceLogoutButtonListener, which removes local data and exits.
                showAlertDialog(getString(R.string.profile_delete_account_success), getString(android.R.string.ok), new ForceLogoutButtonListener());
                break;
        }
    }

    @Override
    public void deleteAccountTaskStatusCode(int statusCode) {
        hideProgressDialog();
        // Status 401 and 400 both go to the shared handler that deletes the token and exits; 500
        // and every other code show an alert that closes this screen.
        switch (statusCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_BAD_REQUEST:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con http status code IMPREVISTO: " + statusCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
        }
    }

    /**
     * Logs the failure and lets Util choose the alert for the exception; dismissing it closes the
     * screen.
     */
    @Override
    public void deleteAccountTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: DeleteAccountTask fallito con eccezione: " + e.getMessage());
        hideProgressDialog();
        Util.asyncTaskExecutedWithException(this, e, (dialog, which) -> finish());
    }

    /**
     * Reads getMessage rather than a status field. "OK" closes the screen after the success alert,
     * and "KO" maps the server's error code to a message.
     */
    @Override
    public void changePasswordTaskExecuted(ChangePasswordResponseDTO changePasswordResponseDTO) {
        hideProgressDialog();
        switch (changePasswordResponseDTO.getMessage()) {
            case "OK":
                showAlertDialog(getString(R.string.profile_password_change_success), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            case "KO":
                // Example: error "101" selects the invalid old password text; a code not listed,
                // such as "103", falls to the generic unexpected error.
                int errorMessage;
                switch (changePasswordResponseDTO.getError()) {
                    case "100":
                        // This case should be not possible by app
                        Log.e(LOG_TAG, "Error - change password: server says the passwords do not match. This case should be avoided on the app's side");
                        errorMessage = R.string.password_confirm_error;
                        break;
                    case "101":
                        errorMessage = R.string.profile_error_invalid_old_password;
                        break;
                    case "102":
                        errorMessage = R.string.profile_error_user_not_found;
                        break;
                    default:
                        errorMessage = R.string.unexpected_error;
                }
                // A null listener just closes the alert, leaving the user on the form to try
                // again.
                showAlertDialog(getString(errorMessage), getString(android.R.string.ok), null);
                break;
        }
    }

    /**
     * Same status handling as deleteAccountTaskStatusCode: 401 or 400 clear the token and exit,
     * anything else shows an alert that finishes.
     */
    @Override
    public void changePasswordTaskStatusCode(int statusCode) {
        hideProgressDialog();
            switch (statusCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                    break;
                default:
                    Log.e(LOG_TAG, "Errore: ChangePasswordTask ritorna http status code IMPREVISTO " + statusCode);
                    showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
            }
    }

    @Override
    public void changePasswordTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: ChangePasswordTask lancia eccezione: " + e.getMessage());
        hideProgressDialog();
        // Unlike the deletion path, no listener is passed, so the activity stays open after the
        // alert.
        Util.asyncTaskExecutedWithException(this, e, null);
    }

    /**
     * Used as the OK action after a successful deletion, clearing local data through Util before
     * exiting.
     */
    private class ForceLogoutButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Util.deleteDataAndExit(ProfileActivity.this, dbManager);
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure, which puts the error on its field
     * and moves focus there; true means the task may start.
     */
    private boolean insertedDataIsValid(String oldPwdStr, String pwdStr, String confirmPwdStr) {

        // Empty fields are checked first, from old to confirm, so the topmost blank field is the
        // one flagged.
        if (TextUtils.isEmpty(oldPwdStr)) {
            oldPasswordEditText.setError(this.getText(R.string.error_mypassword));
            oldPasswordEditText.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(pwdStr)) {
            newPasswordEditText.setError(this.getText(R.string.error_mypassword));
            newPasswordEditText.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(confirmPwdStr)) {
            confirmPasswordEditText.setError(this.getText(R.string.error_mypassword));
            confirmPasswordEditText.requestFocus();
            return false;
        }

        // Length is tested only on the new password; the confirmation is then compared to it, so
        // it passes the length rule whenever it matches.
        if (FormUtil.isPasswordTooShort(pwdStr)) {
            newPasswordEditText.setError(this.getText(R.string.error_short_password));
            newPasswordEditText.requestFocus();
            return false;
        }

        // Example: new "abc12345" and confirm "abc12346" pass every check before this one and fail
        // here, with the error shown on the confirm field.
        if (!pwdStr.equals(confirmPwdStr)) {
            confirmPasswordEditText.setError(this.getText(R.string.password_confirm_error));
            confirmPasswordEditText.requestFocus();
            return false;
        }

        return true;

    }

    /**
     * Active only while the password panel is shown; validates the three fields and then starts
     * ChangePasswordTask.
     */
    private class SaveNewPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Editable oldPwdEd = oldPasswordEditText.getText();
            Editable pwdEd = newPasswordEditText.getText();
            Editable confirmPwdEd = confirmPasswordEditText.getText();
            // Nothing happens when any field returns a null Editable.
            if (oldPwdEd != null && pwdEd != null && confirmPwdEd != null) {
                String oldPwdStr = oldPwdEd.toString(), pwdStr = pwdEd.toString(), confirmPwdStr = confirmPwdEd.toString();
                if (insertedDataIsValid(oldPwdStr, pwdStr, confirmPwdStr)) {
                    showProgressDialog();
                    // The task is posted to the main looper, so it is created and executed after
                    // this click handler returns and the progress dialog is on screen.
                    new Handler(Looper.getMainLooper()).post(() -> new ChangePasswordTask(ProfileActivity.this).execute(new ChangePasswordTaskParameters(accessToken, oldPwdStr, pwdStr, confirmPwdStr, userId)));
                }
            }

        }

    }

    /**
     * Shared by both confirmation paths and by the no-wallet case, so deletion always starts with
     * the progress dialog that the task callbacks later hide.
     */
    private void showProgressDialogAndLaunchDeleteAccountTask() {
        showProgressDialog();
        new Handler(Looper.getMainLooper()).post(() -> new DeleteAccountTask(this).execute(new DeleteAccountTaskParameters(accessToken, userId)));
    }

    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> wallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        String message;

        // With 0 wallets an alert asks for one, with 1 the summary opens directly, with 2 a picker
        // dialog is shown; any larger count matches no case and nothing happens.
        switch (wallets.size()) {
            case 0:
                message = getString(R.string.you_need_a_wallet);
                showAlertDialog(message, getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToSummaryActivity(this, wallets.get(0).getId());
                break;
            case 2:
                // Inflated with no parent because the dialog supplies its own container.
                View walletsDialogRootLayout = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(walletsDialogRootLayout);
                // Shown before the rows are looked up and filled; the views come from the inflated
                // layout, so they can be set after show.
                alertDialog.show();
                ConstraintLayout layoutWallet1 = walletsDialogRootLayout.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialogRootLayout.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchantWallet1 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant),
                    moneyWallet1 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_1_credit),
                    merchantWallet2 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant),
                    moneyWallet2 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);
                // The balance is formatted with decimal places, currency and scale factor, and the
                // currency symbol is then shrunk in the text view.
                Wallet walletItem = wallets.get(0);
                merchantWallet1.setText(walletItem.getName());
                String out = Util.formatToStringAmount(walletItem.getBalance(),
                        walletItem.getDecimalPlaces(),
                        walletItem.getCurrency(), walletItem.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(moneyWallet1, out);
                walletItem = wallets.get(1);
                merchantWallet2.setText(walletItem.getName());
                out = Util.formatToStringAmount(walletItem.getBalance(),
                        walletItem.getDecimalPlaces(),
                        walletItem.getCurrency(), walletItem.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(moneyWallet2, out);
                // Each row gets a listener holding that wallet's id, so tapping a row opens that
                // wallet.
                Wallet firstWallet = wallets.get(0), secondWallet = wallets.get(1);
                layoutWallet1.setOnClickListener(new ChosenWalletListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletListener(secondWallet.getId()));
                break;
        }
    }

    /**
     * Same wallet-count rules and picker as makeActionDependingOnNumberOfActiveWallets, but the
     * target is the gift screen.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> wallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        String message;
        switch (wallets.size()) {
            case 0:
                message = getString(R.string.you_need_a_wallet);
                showAlertDialog(message, getString(android.R.string.ok), null);
                break;
            case 1:
                WalletChoiceUtil.goToGiftActivity(this, wallets.get(0).getId());
                break;
            case 2:
                View walletsDialogRootLayout = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(walletsDialogRootLayout);
                alertDialog.show();
                ConstraintLayout layoutWallet1 = walletsDialogRootLayout.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialogRootLayout.findViewById(R.id.layoutWallet2);
                AppCompatTextView merchantWallet1 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_1_merchant),
                    moneyWallet1 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_1_credit),
                    merchantWallet2 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_2_merchant),
                    moneyWallet2 = walletsDialogRootLayout.findViewById(R.id.activity_wallet_choice_wallet_2_credit);
                Wallet walletItem = wallets.get(0);
                merchantWallet1.setText(walletItem.getName());
                String out = Util.formatToStringAmount(walletItem.getBalance(),
                        walletItem.getDecimalPlaces(),
                        walletItem.getCurrency(), walletItem.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(moneyWallet1, out);
                walletItem = wallets.get(1);
                merchantWallet2.setText(walletItem.getName());
                out = Util.formatToStringAmount(walletItem.getBalance(),
                        walletItem.getDecimalPlaces(),
                        walletItem.getCurrency(), walletItem.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(moneyWallet2, out);
                Wallet firstWallet = wallets.get(0), secondWallet = wallets.get(1);
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(firstWallet.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(secondWallet.getId()));
                break;
        }
    }

    /**
     * Opens the gift screen for the wallet whose row was tapped in the picker.
     */
    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Dropping the listener first means a second quick tap cannot open the gift screen
            // again.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(ProfileActivity.this, walletId);
            // Finishing removes this profile screen from the back stack once the gift screen is
            // launched.
            finish();
        }
    }

    /**
     * Gate before deletion: the local database must hold no transactions, after which a warning
     * with OK and cancel buttons is shown.
     */
    private class DeleteAccountButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Transactions still to be synced block the account deletion
            boolean result;
            // A failed database check is treated like an unexpected error and closes the screen
            // instead of going on.
            try {
                result = dbManager.containsTransactions();
            } catch (Exception e) {
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                return;
            }
            if (result) {
                showAlertDialog(getString(R.string.profile_error_sync_needed), getString(android.R.string.ok), (dialog, which) -> finish());
            } else {
                // Only OK carries a listener; cancel passes null, which just closes the warning.
                showAlertDialog(
                        String.format(getString(R.string.profile_delete_warning), getString(R.string.app_name).toUpperCase()),
                        getString(android.R.string.ok),
                        getString(R.string.profile_delete_cancel_button_text),
                        new FirstConfirmationDeleteAccountButtonListener(),
                        null
                );
                // The warning is also spoken aloud; a speech failure is only logged and the dialog
                // stays usable.
                try {
                    speakDeleteAccount();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
                }
            }

        }

    }

    /**
     * Second step of deletion: the stored wallets decide whether the task starts right away or the
     * user must confirm again after seeing each wallet's id and balance.
     */
    private class FirstConfirmationDeleteAccountButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            List<Wallet> wallets = dbManager.getAllWallets();
            switch(wallets.size()) {
                // With no wallets nothing more is at risk locally, so the deletion task starts
                // without another prompt.
                case 0:
                    showProgressDialogAndLaunchDeleteAccountTask();
                    break;
                case 1:
                    Wallet w = wallets.get(0);
                    // Uses the three-argument formatter, without the scale factor used in the
                    // wallet picker.
                    String id = String.valueOf(w.getId()), balance = Util.formatToStringAmount(w.getBalance(), w.getDecimalPlaces(), w.getCurrency());
                    showAlertDialog(String.format(getString(R.string.profile_delete_single_wallet_warning), id, balance), getString(android.R.string.ok),
                            getString(android.R.string.cancel), new SecondConfirmationDeleteAccountButtonListener(), null);
                    break;
                // Same as the single-wallet case with both wallets listed; more than two wallets
                // match no case, so nothing happens.
                case 2:
                    Wallet w1 = wallets.get(0), w2 = wallets.get(1);
                    String id1 = String.valueOf(w1.getId()), id2 = String.valueOf(w2.getId()),
                            balance1 = Util.formatToStringAmount(w1.getBalance(), w1.getDecimalPlaces(), w1.getCurrency()),
                            balance2 = Util.formatToStringAmount(w2.getBalance(), w2.getDecimalPlaces(), w2.getCurrency());
                    showAlertDialog(String.format(getString(R.string.profile_delete_double_wallet_warning), id1,
                                    balance1, id2, balance2), getString(android.R.string.ok), getString(android.R.string.cancel),
                                    new SecondConfirmationDeleteAccountButtonListener(), null);
                    break;
            }
        }
    }

    /**
     * Final OK of the wallet warning, which starts the deletion task.
     */
    private class SecondConfirmationDeleteAccountButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgressDialogAndLaunchDeleteAccountTask();
        }
    }

    @Override
    public void onCameraLauncherRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // The outcome number selects the action: 1 and 4 relaunch the camera, with 4 also logged
        // as canceled; 2 shows the denied message; 3 shows the strongly denied message, whose OK
        // closes the activity.
        switch(PermissionsUtil.permissionRequestOutcome(this, permissions, grantResults)) {
            case 1:
                cameraLauncher.safelyLaunchCameraIntent();
                break;
            case 2:
                showAlertDialog(PermissionsUtil.createPermissionsDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), null);
                break;
            case 3:
                showAlertDialog(PermissionsUtil.createPermissionsStronglyDeniedMessage(this, permissions, grantResults), getString(android.R.string.ok), new StronglyDeniedPermissionsListener());
                break;
            case 4:
                Log.w(LOG_TAG, "PERMISSIONS_CANCELED");
                cameraLauncher.safelyLaunchCameraIntent();
                break;
        }
    }

    /**
     * Decides whether the capture whose path CameraLauncher stored under "userPhoto" becomes the
     * profile photo.
     */
    @Override
    public void onCameraLauncherResult(int resultCode, Intent intent) {
        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.d(LOG_TAG, "Pic taken");
        String photoPath = sharedPreferences.getString("userPhoto", null);
        // With no stored path there is neither a file to show nor one to delete, so the result is
        // ignored.
        if (TextUtils.isEmpty(photoPath))
            return;
        switch(resultCode) {
            case RESULT_OK:
                ImagesUtil.androidGalleryAddPic(this, photoPath);
                // Accepting updates oldPhotoPath, so a later canceled capture restores this photo
                // rather than the earlier one.
                oldPhotoPath = photoPath;
                // Flags the new photo in preferences; the path itself is already stored under
                // "userPhoto".
                editor.putBoolean("userPhotoUpdated", true);
                editor.apply();
                // Shows the border at once, without waiting for a loader callback.
                onImageLoaded(true);
                ImagesUtil.updateImageView(photoPath, circleImageView);
                break;
            // Example: oldPhotoPath is "A" and the launcher stored "B"; canceling writes "A" back
            // and deletes the file at "B". Result codes other than OK or canceled change nothing.
            case RESULT_CANCELED:
                resetPhotoPathStoredOnTheEditor(editor);
                deleteUnusedFileOnResultCanceled(photoPath);
                break;
        }
    }

    /**
     * Deletion goes through CameraLauncher, which created the file.
     */
    @Override
    public void deleteUnusedFileOnResultCanceled(String photoPath) {
        cameraLauncher.deleteFileOnPath(photoPath);
    }

    /**
     * Only a toast; the activity stays open.
     */
    @Override
    public void noCameraAvailable() {
        ToastManager.showCenteredCustomToast(R.string.no_camera_available, this);
    }

    /**
     * OK action of the strongly denied permissions alert, which closes the dialog and then the
     * activity.
     */
    private class StronglyDeniedPermissionsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            ProfileActivity.this.finish();
        }

    }

    /**
     * Profile button that only toggles the password panel; saving is a separate listener.
     */
    private class ChangePasswordButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideOrShowChangePasswordPanel();
        }

    }

    /**
     * Called by the image loader and after an accepted photo; INVISIBLE keeps the border's layout
     * space, so nothing shifts.
     */
    @Override
    public void onImageLoaded(boolean imageExists) {
        if (imageExists)
            imageBorder.setVisibility(View.VISIBLE);
        else
            imageBorder.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the summary for the wallet whose row was tapped, with the same single-tap and finish
     * behavior as the gift listener.
     */
    private class ChosenWalletListener implements View.OnClickListener {

        private final int walledId;

        ChosenWalletListener(int walledId) {
            this.walledId = walledId;
        }

        @Override
        public void onClick(View v) {
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(ProfileActivity.this, walledId);
            finish();
        }
    }

    /**
     * Reads the deletion warning aloud in the language chosen at engine init.
     */
    private void speakDeleteAccount(){
        String speak = getString(R.string.vocal_message_delete_account);
        // QUEUE_FLUSH drops any speech still queued, so repeated taps restart the message instead
        // of stacking it; no parameters or utterance id are passed.
        textToSpeech.speak(speak, TextToSpeech.QUEUE_FLUSH, null, null);
    }

}
