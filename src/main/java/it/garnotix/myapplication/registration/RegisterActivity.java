/*
 * Runs a registration form screen on the step-one layout. It hides the toolbar title, builds a
 * consent label with clickable terms and privacy links, and wires two consent checkboxes to a
 * register button. A click reaches attemptRegistration only when both boxes are checked, and that
 * method shows a toast when the device is offline. insertedDataIsCorrect checks the form fields in
 * a fixed order and marks only the first failing field. As a DatePickerFragmentObserver, the
 * activity swaps the input filters on the date field so typing there can be allowed or blocked.
 */
package it.garnotix.myapplication.registration;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;

import java.util.Date;

public class RegisterActivity extends ActivityWithDialogs implements DatePickerFragment.DatePickerFragmentObserver
{
    private final static String LOG_TAG = "RegisterActivity";
    /**
     * Static, so every instance of this activity shares one filter; getMyFilter builds it lazily
     * with two action strings.
     */
    private static IntentFilter intentFilter;
    private AppCompatEditText dateEditText;
    private AppCompatEditText firstNameEditText;
    private AppCompatEditText surnameEditText;
    private AppCompatEditText emailEditText;
    private AppCompatEditText passwordEditText;
    private AppCompatEditText repeatPasswordEditText;
    private AppCompatSpinner spinnerGender;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    private AppCompatCheckBox dataTreatmentCheckBox;
    private AppCompatCheckBox privacyPolicyCheckbox;
    private AppCompatButton btnRegister;

    /**
     * Birth date checked by insertedDataIsCorrect; null means no date has been chosen, which fails
     * validation with a date-required error.
     */
    private Date birthDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step1);

        Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
        // The layout may lack the toolbar, so it is set up only when found; the empty title keeps
        // the action bar from showing the app name.
        if (toolbar != null)
        {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        AppCompatTextView registerActivityCheckBoxText = findViewById(R.id.registration_data_treatment_checkbox_text);
        String termsAndConditionsText = Util.createUserAgreementClickableText(this);
        String privacyPolicyText = Util.createPrivacyPolicyClickableText(this);
        // The format string takes the terms link as its first argument and the privacy link as its
        // second; LinkMovementMethod lets the links in the rendered text respond to taps.
        String checkboxTextView = String.format(getString(R.string.register_activity_checkbox_text), termsAndConditionsText, privacyPolicyText);
        registerActivityCheckBoxText.setMovementMethod(LinkMovementMethod.getInstance());
        registerActivityCheckBoxText.setText(Util.fromHtml(checkboxTextView));
        AppCompatTextView registerActivityDataTreatmentCheckboxText = findViewById(R.id.registration_privacy_policy_checkbox_text);
        registerActivityDataTreatmentCheckboxText.setText(getString(R.string.register_activity_data_treatment_text));
        privacyPolicyCheckbox = findViewById(R.id.registration_privacy_policy_checkbox);
        dataTreatmentCheckBox = findViewById(R.id.registration_data_treatment_checkbox);
        btnRegister = findViewById(R.id.btn_avanti_step1);
        // Checking or unchecking either box sets the same shaded background and does not change
        // whether the button is enabled, so consent is enforced in the click handler below.
        privacyPolicyCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
           btnRegister.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shade_background));
        });
        dataTreatmentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            btnRegister.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shade_background));
        });
        btnRegister.setOnClickListener(v ->
        {
            // Both consents are required; a click with either box unchecked does nothing and shows
            // no message.
            if(privacyPolicyCheckbox.isChecked() && dataTreatmentCheckBox.isChecked())
            {
                attemptRegistration();
            }
        });
        // Built last in onCreate; attemptRegistration relies on it, and button clicks can only
        // arrive after onCreate has returned.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }
    /**
     * Acts only when the date field gains focus and already holds text; losing focus returns at
     * once.
     */
    private class OnDateEditTextFocusChangeListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if(!hasFocus)
                return;

            if (dateEditText.getText() != null && !TextUtils.isEmpty(dateEditText.getText().toString()))
            {
                dateEditText.getError();
            }
        }

    }



    private class OnDateEditTextClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {

        }
    }

    /**
     * When the connectivity monitor reports no internet, a toast with the no-network message is
     * shown.
     */
    private void attemptRegistration()
    {

        if(!internetConnectivityMonitor.phoneIsConnectedToInternet())
        {
            ToastManager.showCustomToast(R.string.no_networks_available, this);
        }
    }

    /**
     * Checks fields in this order: first name, surname, email present, email format, password
     * present, password length, repeat present, passwords match, birth date, then the optional age
     * rule. The first failure sets an error on its field, focuses it and returns false, so only
     * one error shows at a time. For example, with an empty surname and a malformed email, only
     * the surname is flagged.
     */
    private boolean insertedDataIsCorrect(String firstName, String surname, String email, String password, String repeatedPassword)
    {
        if (TextUtils.isEmpty(firstName))
        {
            firstNameEditText.setError(getString(R.string.error_myinvalid_firstname));
            firstNameEditText.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(surname))
        {
            surnameEditText.setError(getString(R.string.error_myinvalid_surname));
            surnameEditText.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(email))
        {
            emailEditText.setError(getString(R.string.error_email_required));
            emailEditText.requestFocus();
            return false;
        }

        if (FormUtil.isEmailInvalid(email))
        {
            emailEditText.setError(getString(R.string.error_invalid_email));
            emailEditText.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(password))
        {
            passwordEditText.setError(getString(R.string.error_mypassword));
            passwordEditText.requestFocus();
            return false;
        }

        if (FormUtil.isPasswordTooShort(password))
        {
            passwordEditText.setError(getString(R.string.error_short_password));
            passwordEditText.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(repeatedPassword))
        {
            repeatPasswordEditText.setError(getString(R.string.error_mypassword));
            repeatPasswordEditText.requestFocus();
            return false;
        }
        // repeatedPassword cannot be null here, because TextUtils.isEmpty returns true for null
        // and the check above would already have returned.
        if(!repeatedPassword.equals(password))
        {
            repeatPasswordEditText.setError(getString(R.string.password_confirm_error));
            repeatPasswordEditText.requestFocus();
            return false;
        }
        if(birthDate == null)
        {
            dateEditText.setError(getString(R.string.error_date_required));
            dateEditText.requestFocus();
            return false;
        }
        else
        {
            // The minimum-age rule applies only when the check_age boolean resource is true, so it
            // can be switched per resource configuration.
            if(getResources().getBoolean(R.bool.check_age))
            {
                if(FormUtil.isUserTooYoung(birthDate))
                {
                    dateEditText.setError(getString(R.string.user_too_young));
                    dateEditText.requestFocus();
                    return false;
                }
            }
        }


        return true;
    }


    /**
     * Creates the shared filter on the first call only; later calls, even from another instance,
     * return the same object because the field is static.
     */
    private IntentFilter getMyFilter()
    {
        if (intentFilter == null)
        {
            intentFilter = new IntentFilter();
            intentFilter.addAction("registration");
            intentFilter.addAction("dateSelected");
        }
        return intentFilter;
    }



    /**
     * setFilters replaces the whole filter array, so any filter installed earlier, such as the one
     * from disableDateInput, stops applying.
     */
    @Override
    public void enableDateInput()
    {
        dateEditText.setFilters(new InputFilter[]{new FormUtil.AllInputFilter()});
    }

    @Override
    public void disableDateInput()
    {
        dateEditText.setFilters(new InputFilter[]{new FormUtil.NoInputFilter()});
    }
}
