/*
 * Collects the email address as the third registration step and forwards it, with the names
 * received from step two, to RegisterActivityStep4. A TextWatcher reruns the full email validation
 * on every change to decide whether Next is enabled. On a click, the email is validated first,
 * then connectivity is checked, and only then is the next activity started with the three extras.
 * The name extras arrive under "FirstName" and "LastName" and are passed on unchanged.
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;

public class RegisterActivityStep3 extends AppCompatActivity
{
    private static final String LOG_TAG = "RegisterActivityStep3";
    private AppCompatButton btnNextStepThree;
    private TextInputEditText emailEditText;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step3);
        btnNextStepThree = findViewById(R.id.btn_avanti_step3);
        emailEditText = findViewById(R.id.email);
        // The toolbar is optional in the layout; when present, its title is blanked and it becomes
        // the action bar.
        Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
        if(toolbar != null)
        {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        FormUtil.EmailInputFilter emailFilter = new FormUtil.EmailInputFilter();
        emailEditText.setFilters(new InputFilter[]{emailFilter});
        // Every edit runs the watcher, which validates the address and sets the button state.
        emailEditText.addTextChangedListener(textWatcher);
        btnNextStepThree.setOnClickListener(v ->
        {
            attemptRegistration();
        });
        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
    }

    private void attemptRegistration()
    {
        // Clears any previous error so the result of this attempt alone is shown.
        emailEditText.setError(null);
        Editable emailText = emailEditText.getText();
        // If getText returns null, the attempt stops before the extras are read.
        if (emailText == null)
        {
            return;
        }
        String email = emailText.toString();
        // The names come from the intent started by step two, under the keys it used.
        Bundle extras = getIntent().getExtras();
        String firstName = extras.getString("FirstName");
        String lastName = extras.getString("LastName");
        // Validation happens before the network check, so a bad address shows a field error even
        // when the device is offline.
        if(insertedDataIsCorrect(email))
        {
            if (!internetConnectivityMonitor.phoneIsConnectedToInternet())
            {
                ToastManager.showCustomToast(R.string.no_networks_available, this);
            } else
            {
                btnNextStepThree.isEnabled();
                btnNextStepThree.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
                Intent intent = new Intent(this, RegisterActivityStep4.class);
                // The email is added next to the forwarded names; step four receives all three.
                intent.putExtra("Email", email);
                intent.putExtra("FirstName", firstName);
                intent.putExtra("LastName", lastName);
                startActivity(intent);
            }
        }
    }


    /**
     * An empty address and a malformed one get different error messages; either sets focus on the
     * field and returns false.
     */
    private boolean insertedDataIsCorrect(String email)
    {
        // Check for a valid email address.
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
        return true;
    }

    private final TextWatcher textWatcher = new TextWatcher()
    {

        public void afterTextChanged(Editable s)
        {

        }

        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after)
        {

        }

        // Full validation runs on every change, so the button follows the address's validity, and
        // an invalid address also gets its error and focus as a side effect. For example, clearing
        // the field gives "", which fails the empty check, disables Next and shows the
        // email-required error. The enabled-look colour and icon are applied after every change,
        // whatever the result.
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count)
        {
            String emailString = emailEditText.getText().toString();
            btnNextStepThree.setEnabled(insertedDataIsCorrect(emailString));
            btnNextStepThree.setTextColor(ContextCompat.getColor(RegisterActivityStep3.this, R.color.defaultTextColor));
            btnNextStepThree.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(RegisterActivityStep3.this, R.drawable.ic_arrow_right_enabled), null);
        }
    };
}
