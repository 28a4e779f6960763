/*
 * Screen where a user replaces a temporary or old password with a new one. onCreate reads the user
 * id, access token and two reset flags from the "myPreferences" shared preferences. When a reset
 * is forced, it also shows a link to request another recovery mail. Pressing send validates the
 * three fields locally, then runs ChangePasswordTask. The result comes back through one of the
 * three ChangePasswordTaskResponder callbacks. On success the two reset flags are cleared in
 * preferences before MainActivity opens, so the forced-reset state does not come back on the next
 * launch.
 */
package it.garnotix.myapplication.forgotten_password;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;
import it.garnotix.myapplication.profile.ChangePasswordTask;
import it.garnotix.myapplication.profile.ChangePasswordTaskParameters;
import it.garnotix.myapplication.profile.ChangePasswordTaskResponder;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

public class ChangePasswordActivity extends ActivityWithDialogs implements ChangePasswordTaskResponder {

    private static final String LOG_TAG = "TempPwdActivity";
    /**
     * Needed only to pass to the 401 handling helper, which deletes the stored token.
     */
    private DBManager dbManager;
    /**
     * Read from the "id" preference; 0 when no id has been stored.
     */
    private Long userId;
    private String accessToken;
    /**
     * Mirrors the FORCE_RESET_PASSWORD preference; when true, the "send password again" link is
     * shown.
     */
    private boolean isForceResetPassword;
    private TextInputEditText temporaryPasswordEditText;
    private TextInputEditText newPasswordEditText;
    private TextInputEditText confirmPasswordEditText;
    /**
     * One editor is kept for the whole activity so goToMain can write the cleared flags later
     * without opening a new one.
     */
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Mirrors PASSWORD_SYSTEM_GENERATED; it is cleared together with the force flag in goToMain.
     */
    private boolean isPswSystemGenerated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPreferences", MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.apply();

        dbManager = DBManager.getInstance(this);

        userId = sharedPreferences.getLong("id", 0);
        accessToken = Util.getStoredAccessToken(sharedPreferences);
        isForceResetPassword = sharedPreferences.getBoolean("FORCE_RESET_PASSWORD", false);
        isPswSystemGenerated = sharedPreferences.getBoolean("PASSWORD_SYSTEM_GENERATED", false);

        // A forced reset offers a way back to the recovery-mail screen; this activity finishes so
        // Back does not return to it.
        if (isForceResetPassword) {
            AppCompatTextView sendPwdAgain = findViewById(R.id.activity_change_password_send_pwd_again);
            sendPwdAgain.setVisibility(View.VISIBLE);
            sendPwdAgain.setOnClickListener(v -> {
                Intent mailForPasswordRecoveryActivityIntent = new Intent(ChangePasswordActivity.this, PasswordRecoveryActivity.class);
                startActivity(mailForPasswordRecoveryActivityIntent);
                finish();
            });
        }

        temporaryPasswordEditText = findViewById(R.id.temporary_password_edit_txt);
        newPasswordEditText = findViewById(R.id.new_password_edit_txt);
        confirmPasswordEditText = findViewById(R.id.repeat_new_password_edit_txt);

        // One alphanumeric filter instance is shared by both new-password fields, so both accept
        // the same character set; the temporary field is left unfiltered.
        FormUtil.AlphanumericInputFilter alphanumericInputFilter = new FormUtil.AlphanumericInputFilter();
        newPasswordEditText.setFilters(new InputFilter[]{alphanumericInputFilter});
        confirmPasswordEditText.setFilters(new InputFilter[]{alphanumericInputFilter});

        AppCompatButton sendButton = findViewById(R.id.activity_change_password_btn_send);

        temporaryPasswordEditText.getText();

        // Masks only the two new-password fields; the temporary field keeps whatever
        // transformation its layout defines.
        newPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        sendButton.setOnClickListener(new CreateNewPasswordClickListener());
    }

    /**
     * Writes both reset flags as false and persists them with apply() before starting
     * MainActivity. The in-memory copies are cleared too, so this instance agrees with the stored
     * values.
     */
    private void goToMain() {
        Intent mainActivityIntent = new Intent(ChangePasswordActivity.this, MainActivity.class);
        isForceResetPassword = false;
        isPswSystemGenerated = false;
        sharedPreferencesEditor.putBoolean("FORCE_RESET_PASSWORD", false);
        sharedPreferencesEditor.putBoolean("PASSWORD_SYSTEM_GENERATED", false);
        sharedPreferencesEditor.apply();
        startActivity(mainActivityIntent);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty temporary, empty new, empty
     * confirmation, new too short, mismatch. Only the first offending field gets an error and
     * focus. For example, "abc" / "" / "x" flags the new-password field as empty and never reaches
     * the length or match checks.
     */
    private boolean insertedDataIsValid(String tempPassword, String newPassword, String confirmNewPassword) {

        if (TextUtils.isEmpty(tempPassword)) {
            temporaryPasswordEditText.setError(getText(R.string.error_mypassword));
            temporaryPasswordEditText.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(newPassword)) {
            newPasswordEditText.setError(getText(R.string.error_mypassword));
            newPasswordEditText.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(confirmNewPassword)) {
            confirmPasswordEditText.setError(getText(R.string.error_mypassword));
            confirmPasswordEditText.requestFocus();
            return false;
        }

        // The length rule lives in FormUtil; only the new password is checked, because the
        // confirmation must equal it anyway.
        if (FormUtil.isPasswordTooShort(newPassword)) {
            newPasswordEditText.setError(getText(R.string.error_short_password));
            newPasswordEditText.requestFocus();
            return false;
        }

        // Exact, case-sensitive comparison: "Abc123" and "abc123" count as different.
        if (!newPassword.equals(confirmNewPassword)) {
            confirmPasswordEditText.setError(getText(R.string.password_confirm_error));
            confirmPasswordEditText.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called when the server returned a response body. The message field decides the outcome. "OK"
     * shows a success dialog whose button runs goToMain. "KO" maps the error code to a localized
     * message. Any other message shows nothing beyond hiding the progress dialog.
     */
    @Override
    public void changePasswordTaskExecuted(ChangePasswordResponseDTO changePasswordResponseDTO) {

        Log.d(LOG_TAG, "ChangePasswordTask executed with success: " + changePasswordResponseDTO);

        hideProgressDialog();

        String message = changePasswordResponseDTO.getMessage();
        switch (message) {
            case "OK":
                String alertMessage = getString(R.string.profile_password_change_success);
                showAlertDialog(alertMessage, getString(android.R.string.ok), (dialog, which) -> goToMain());
                break;
            case "KO":
                String error = changePasswordResponseDTO.getError();
                String errorMessage;

                // Server error codes: 100 means the passwords do not match, 101 means the old
                // password is invalid, 102 means the user was not found. Any other code falls back
                // to the generic unexpected-error text. For the KO case the dialog has no click
                // listener, so the user stays on the form and can retry.
                switch (error) {
                    case "100":
                        errorMessage = getString(R.string.password_confirm_error);
                        Log.e(LOG_TAG, "Error - change password: server says the passwords do not match. This case should be avoided on the app's side");
                        break;

                    case "101":
                        errorMessage = getString(R.string.profile_error_invalid_old_password);
                        break;

                    case "102":
                        errorMessage = getString(R.string.profile_error_user_not_found);
                        break;

                    default:
                        errorMessage = getString(R.string.unexpected_error);
                        break;
                }
                showAlertDialog(errorMessage, getString(android.R.string.ok), null);
                break;
        }
    }

    /**
     * Called when the request ended with a non-success HTTP status instead of a body. 400 and 401
     * both go to the shared helper that shows an alert, deletes the stored token and exits. 500
     * and any other code show a dialog whose button finishes this activity.
     */
    @Override
    public void changePasswordTaskStatusCode(int httpStatusCode) {

        Log.d(LOG_TAG, "ChangePasswordTask failed with httpStatusCode: " + httpStatusCode);
        hideProgressDialog();

        switch (httpStatusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(ChangePasswordActivity.this, dbManager);
                break;

            case 500:
                showAlertDialog(getString(R.string.internalServerError), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
            default:
                Log.e(LOG_TAG, "Errore: ChangePasswordTask ritorna http status code IMPREVISTO " + httpStatusCode);
                showAlertDialog(getString(R.string.unexpected_error), getString(android.R.string.ok), (dialog, which) -> finish());
                break;
        }
    }

    /**
     * Network or parsing failures are handed to the shared Util handler after the progress dialog
     * is hidden.
     */
    @Override
    public void changePasswordTaskException(Exception e) {
        Log.e(LOG_TAG, "Errore: ChangePasswordTask lancia eccezione: " + e.getMessage());
        hideProgressDialog();
        Util.asyncTaskExecutedWithException(this, e, null);
    }

    /**
     * Reads the three fields, checks that each Editable is non-null, validates them, and only then
     * starts the password-change request.
     */
    private class CreateNewPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Editable tempPswText = temporaryPasswordEditText.getText();
            Editable newPswText = newPasswordEditText.getText();
            Editable confirmNewPswText = confirmPasswordEditText.getText();

            // getText() can return null on an EditText; if any field is null the click is ignored
            // silently.
            if (tempPswText != null && newPswText != null && confirmNewPswText != null) {
                String tempPsw = tempPswText.toString();
                String newPsw = newPswText.toString();
                String confirmNewPsw = confirmNewPswText.toString();

                if (insertedDataIsValid(tempPsw, newPsw, confirmNewPsw)) {
                    // The task start is posted to the main looper, so it runs on a later pass of
                    // the UI thread's message loop rather than inside this click callback.
                    Handler timerHandler = new Handler(Looper.getMainLooper());
                    timerHandler.post(() -> new ChangePasswordTask(ChangePasswordActivity.this).execute(new ChangePasswordTaskParameters(accessToken, tempPsw, newPsw, confirmNewPsw, userId)));
                }
            }
        }
    }
}
