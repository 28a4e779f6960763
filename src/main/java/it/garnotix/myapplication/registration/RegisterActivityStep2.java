/*
 * Collects first name and surname as the second registration step. Both fields share one input
 * filter instance and one TextWatcher, and the watcher enables Next only while both fields have
 * text. A click clears old errors, validates the names, checks connectivity, and then opens
 * RegisterActivityStep3 with the names as extras. Validation runs before the network check, so
 * empty fields produce field errors rather than the offline toast.
 */
package it.garnotix.myapplication.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;

public class RegisterActivityStep2 extends AppCompatActivity
{
    private TextInputEditText firstNameEditText;
    private TextInputEditText surnameEditText;
    private AppCompatButton btnNextStepTwo;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step2);
        btnNextStepTwo = findViewById(R.id.btn_avanti_step2);
        btnNextStepTwo.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shade_background));
        firstNameEditText = findViewById(R.id.firstname);
        surnameEditText = findViewById(R.id.surname);
        // The same filter object is installed on both name fields.
        FormUtil.AlphanumericInputFilterWithSpace filterTest = new FormUtil.AlphanumericInputFilterWithSpace();
        firstNameEditText.setFilters(new InputFilter[]{filterTest});
        surnameEditText.setFilters(new InputFilter[]{filterTest});
        // One watcher on both fields; it reads both fields on every change, so editing either one
        // re-evaluates the button.
        firstNameEditText.addTextChangedListener(textWatcher);
        surnameEditText.addTextChangedListener(textWatcher);
        btnNextStepTwo.setOnClickListener(v->
        {
            attemptRegistration();
        });
        // Created at the end of onCreate; it is used only from the click path, which runs after
        // onCreate returns.
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    private void attemptRegistration()
    {
        // Clears errors from a previous attempt so only failures found now are shown.
        firstNameEditText.setError(null);
        surnameEditText.setError(null);
        Editable firstNameText = firstNameEditText.getText();
        Editable surnameText = surnameEditText.getText();
        // getText may return null; in that case the click does nothing.
        if(firstNameText != null && surnameText != null)
        {
            String firstName = firstNameText.toString();
            String surname = surnameText.toString();
            if (insertedDataIsCorrect(firstName, surname))
            {
                if (!internetConnectivityMonitor.phoneIsConnectedToInternet())
                {
                    ToastManager.showCustomToast(R.string.no_networks_available, this);
                } else
                {
                    {
                        Intent intent = new Intent(this, RegisterActivityStep3.class);
                        // These keys are the ones RegisterActivityStep3 reads from its extras and
                        // forwards to the next step.
                        intent.putExtra("FirstName", firstName);
                        intent.putExtra("LastName", surname);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Checks the first name before the surname; the first empty field gets the error and focus,
     * and false is returned.
     */
    private boolean insertedDataIsCorrect(String firstName, String surname)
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
        return true;
    }

    /**
     * Field initializers run when the activity object is constructed, before onCreate, so the
     * watcher exists when it is added to the fields.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {}


        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count)
        {
            // Both fields are read whatever field changed, and the test is on raw length, so
            // whitespace counts as text. For example, "A" and "" leaves Next disabled; typing "B"
            // in the surname gives lengths 1 and 1 and enables it.
            String firstNameFieldText = firstNameEditText.getText().toString();
            String surnameFieldText = surnameEditText.getText().toString();
            if(firstNameFieldText.length() >= 1 && surnameFieldText.length() >= 1)
            {
                btnNextStepTwo.setEnabled(true);
                btnNextStepTwo.setTextColor(ContextCompat.getColor(RegisterActivityStep2.this, R.color.defaultTextColor));
                btnNextStepTwo.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(RegisterActivityStep2.this, R.drawable.ic_arrow_right_enabled), null);

            }
            else
            {
                // The disabled look uses the disabled text colour and the plain arrow icon,
                // matching step one.
                btnNextStepTwo.setEnabled(false);
                btnNextStepTwo.setTextColor(ContextCompat.getColor(RegisterActivityStep2.this, R.color.textColorDisabledButton));
                btnNextStepTwo.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(RegisterActivityStep2.this, R.drawable.ic_arrow_right), null);
            }

        }
    };
}
