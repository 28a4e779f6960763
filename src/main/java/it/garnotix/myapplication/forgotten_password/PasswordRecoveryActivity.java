/*
 * Screen that asks for the user's email and requests a password-recovery link. Pressing the button
 * shows progress and runs PasswordRecoveryTask with a URL built from the typed text. The task
 * reports back through the PasswordRecoveryTaskResponder callbacks. On success, a spoken message
 * plays through a TextToSpeech engine created in onCreate, and a dialog then leads back to
 * EnterActivity. The engine is shut down in onDestroy.
 */
package it.garnotix.myapplication.forgotten_password;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.login.EnterActivity;
import it.garnotix.myapplication.util.ToastManager;

import java.util.Locale;

public class PasswordRecoveryActivity extends ActivityWithDialogs implements PasswordRecoveryTaskResponder {

    private static final String LOG_TAG = "ForgottenPassActivity";
    /**
     * Created in onCreate; its language is set asynchronously once initialization reports SUCCESS.
     */
    private TextToSpeech textToSpeech;
    /**
     * The last email typed, kept as the user name sent in the recovery URL.
     */
    private String userName;

    public PasswordRecoveryActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_for_password_recovery);

        AppCompatButton sendRecoveryLinkButton = findViewById(R.id.activity_password_recovery_btn_access);
        TextInputEditText emailEditText = findViewById(R.id.activity_password_recovery_email_edit_txt);

        // Initialization is asynchronous: if speak runs before this listener fires, the language
        // may not be set yet. Languages other than en, fr and it fall back to English; for
        // example, a de device speaks English.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                String locale = Locale.getDefault().getLanguage();

                if (!locale.equals("en") && !locale.equals("fr") && !locale.equals("it")) {
                    textToSpeech.setLanguage(Locale.ENGLISH);
                } else {
                    textToSpeech.setLanguage(Locale.getDefault());
                }
            }
        });

        // Shows progress first, then reads the field; a null Editable returns before any task
        // starts.
        sendRecoveryLinkButton.setOnClickListener(v -> {
            showProgressDialog();
            Editable emailText = emailEditText.getText();

            if (emailText == null) {
                return;
            }
            userName = emailText.toString();

            new PasswordRecoveryTask(PasswordRecoveryActivity.this).execute(new PasswordRecoveryTaskParameters(PasswordRecoveryActivity.this, userName));
        });
    }

    /**
     * Hides progress, tries to speak the confirmation, then shows the "link sent" dialog. A speech
     * failure is caught and only logged, so the dialog still appears.
     */
    @Override
    public void passwordRecoveryTaskSucceeded(String s) {
        Log.d(LOG_TAG, "forgottenPasswordTaskSucceeded: " + s);
        hideProgressDialog();

        try {
            speakRecoveryPassword();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore nella riproduzione del messaggio vocale " + e.getMessage());
        }

        String linkSentSuccessfulPasswordRecoveryEmailMessage = getString(R.string.link_forgotten_psw);
        showAlertDialog(linkSentSuccessfulPasswordRecoveryEmailMessage, getString(android.R.string.ok), new ReturnToLoginListener());
    }

    /**
     * Status 500 is shown to the user as an invalid email, in a dialog; every other status gets a
     * generic toast.
     */
    @Override
    public void passwordRecoveryTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "forgottenPasswordTaskFailedWithHttpStatusCode: " + httpStatusCode);
        hideProgressDialog();

        if (httpStatusCode == 500) {
            String emailNotValidErrorMessage = getString(R.string.email_not_valid);
            showAlertDialog(emailNotValidErrorMessage, getString(android.R.string.ok), null);
        } else {
            String unexpectedErrorString = getString(R.string.unexpected_error);
            ToastManager.showCustomToast(unexpectedErrorString, PasswordRecoveryActivity.this);
        }
    }

    /**
     * Any exception shows the generic unexpected-exception toast; the log only gets the exception
     * text.
     */
    @Override
    public void passwordRecoveryTaskFailedWithException(Exception e) {
        Log.d(LOG_TAG, "forgottenPasswordTaskFailedWithException: " + e);
        hideProgressDialog();

        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, PasswordRecoveryActivity.this);
    }

    /**
     * Releases the TTS engine before the activity is torn down; the null check covers a destroy
     * that happens before onCreate created it.
     */
    @Override
    protected void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    /**
     * QUEUE_FLUSH drops any utterance still queued, so only this message plays.
     */
    private void speakRecoveryPassword() {
        String recoveryPasswordMessage = getString(R.string.vocal_message_reset_password);

        textToSpeech.speak(recoveryPasswordMessage, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Dismisses the dialog, opens EnterActivity and finishes this screen, so Back does not return
     * to the recovery form.
     */
    private class ReturnToLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent enterActivityIntent = new Intent(getApplicationContext(), EnterActivity.class);
            startActivity(enterActivityIntent);
            finish();
        }
    }
}
