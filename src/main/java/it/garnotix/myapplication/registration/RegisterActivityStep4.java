/*
 * Collects the account password for the fourth registration screen and then forwards it, with the
 * first name, last name and email received from the previous step, to step 5 as Intent extras.
 * Both fields share one input filter, masked display and one TextWatcher that restyles the next
 * button once each holds at least 5 characters. A click on that button runs attemptRegistration.
 * It clears old errors, validates through insertedDataIsCorrect, checks connectivity and only then
 * starts RegisterActivityStep5.
 */
package it.garnotix.myapplication.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;

public class RegisterActivityStep4 extends AppCompatActivity {

    private static final String LOG_TAG = "RegisterActivityStep4";

    /* INTERNET CONNECTIVITY */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    /* ELEMENTI UI */
    private TextInputEditText passwordEditText;
    private TextInputEditText repeatPasswordEditText;
    /**
     * Restyled by textWatcher; its click listener is the only entry to attemptRegistration.
     */
    private AppCompatButton btnNextStepFour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step4);

        // identificazione elementi della UI
        btnNextStepFour = findViewById(R.id.btn_avanti_step4);
        passwordEditText = findViewById(R.id.password);
        repeatPasswordEditText = findViewById(R.id.repeatPassword);

        Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        // One filter instance serves both fields; setFilters replaces the whole filter array, so
        // any filters declared for these views in the layout no longer apply.
        InputFilter AlphanumericFilter = new FormUtil.AlphanumericInputFilter();
        passwordEditText.setFilters(new InputFilter[]{AlphanumericFilter});
        repeatPasswordEditText.setFilters(new InputFilter[]{AlphanumericFilter});

        // The same watcher is attached to both fields, so typing in either one re-checks the
        // lengths of both.
        passwordEditText.addTextChangedListener(this.textWatcher);
        repeatPasswordEditText.addTextChangedListener(this.textWatcher);

        // Masking only changes how the text is drawn; getText still returns the plain characters
        // used for validation and forwarding.
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        repeatPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // inizializza il click listener
        btnNextStepFour.setOnClickListener(view -> attemptRegistration());

        // Created last because it is only needed when the button is clicked.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    // Attempts registration.
    private void attemptRegistration() {
        // Reset error
        passwordEditText.setError(null);
        // Errors from a previous attempt are cleared first, so a now-valid field does not keep a
        // stale message.
        repeatPasswordEditText.setError(null);

        Editable passwordEditable = passwordEditText.getText();
        Editable repeatPasswordEditable = repeatPasswordEditText.getText();

        // getText may report null; in that case the click does nothing and shows no error.
        if (passwordEditable == null || repeatPasswordEditable == null)
            return;

        String password = passwordEditable.toString();
        String repeatedPassword = repeatPasswordEditable.toString();

        // recupera dall'Intent i dati inseriti nei passi precedenti
        Intent intent = getIntent();
        // The keys read below match those this method forwards to step 5; a missing key yields
        // null, which is passed on unchanged.
        Bundle extras = intent.getExtras();

        String name = extras.getString("FirstName");
        String lastName = extras.getString("LastName");
        String email = extras.getString("Email");

        // controllo validità inserimento utente
        if (insertedDataIsCorrect(password, repeatedPassword)) {

            // Connectivity is checked only after validation passes, so field errors still appear
            // offline; when offline a toast is shown and the screen stays open.
            if (!this.internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                ToastManager.showCustomToast(R.string.no_networks_available, this);
                return;
            }

            // invia i dati a RegisterActivityStep5() avviandola
            Intent registerActivityStep5Intent = new Intent(this, RegisterActivityStep5.class);
            registerActivityStep5Intent.putExtra("FirstName", name);
            registerActivityStep5Intent.putExtra("LastName", lastName);
            registerActivityStep5Intent.putExtra("Email", email);
            registerActivityStep5Intent.putExtra("Password", password);
            registerActivityStep5Intent.putExtra("RepeatedPassword", repeatedPassword);

            // The activity is not finished, so pressing back from step 5 returns here with the
            // fields still filled.
            startActivity(registerActivityStep5Intent);
        }
    }

    // The textWatcher checks if both input lengths are at least 5. If so, the button is colored from gray to black
    // This TextWatcher is attached to 2 TextInputEditText:("password" and "repeatPassword")
    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Reads both fields rather than s, so the result does not depend on which field fired.
        // Example: password "abcde" (5) with repeat "abc" (3) changes nothing; typing two more
        // repeat characters restyles the button.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String password = passwordEditText.getText().toString();
            String repeatPassword = repeatPasswordEditText.getText().toString();
            // This threshold of 5 is separate from the length rule in FormUtil.isPasswordTooShort
            // used on click.
            if (password.length() >= 5 && repeatPassword.length() >= 5) {
                btnNextStepFour.isEnabled();
                btnNextStepFour.setTextColor(ContextCompat.getColor(RegisterActivityStep4.this, R.color.defaultTextColor));
                btnNextStepFour.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(RegisterActivityStep4.this, R.drawable.ic_arrow_right_enabled), null);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Runs checks in a fixed order; the first failure sets an error on its field, moves focus
     * there and returns false, so only one error shows at a time. Example: an empty password
     * reports error_mypassword and the repeat field is not checked.
     */
    private boolean insertedDataIsCorrect(String password, String repeatedPassword) {
        // password
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.error_mypassword));
            passwordEditText.requestFocus();
            return false;
        }

        if (FormUtil.isPasswordTooShort(password)) {
            passwordEditText.setError(getString(R.string.error_short_password));
            passwordEditText.requestFocus();
            return false;
        }

        // repeated password
        if (TextUtils.isEmpty(repeatedPassword)) {
            repeatPasswordEditText.setError(getString(R.string.error_mypassword));
            repeatPasswordEditText.requestFocus();
            return false;
        }

        // String.equals is case-sensitive: "Abcde" against "abcde" fails with
        // password_confirm_error.
        if (!(repeatedPassword.equals(password))) {
            repeatPasswordEditText.setError(getString(R.string.password_confirm_error));
            repeatPasswordEditText.requestFocus();
            return false;
        }

        return true;
    }
}
