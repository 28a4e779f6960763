/*
 * Shows the first registration screen: consent text with clickable terms and privacy links, two
 * consent checkboxes, and a Next button that opens RegisterActivityStep2. Both checkbox listeners
 * recompute the button's enabled state, text colour and arrow icon from the two boxes together.
 * After any change, the button is enabled only when both boxes are checked. The click starts the
 * next step with no extras.
 */
package it.garnotix.myapplication.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;

public class RegisterActivityStep1 extends AppCompatActivity
{
    private AppCompatButton btnAvanti;
    private AppCompatCheckBox dataTreatmentCheckBox;
    private AppCompatCheckBox privacyPolicyCheckbox;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_step1);
        AppCompatTextView registerActivityCheckBoxText = findViewById(R.id.registration_data_treatment_checkbox_text);
        String termsAndConditionsText = Util.createUserAgreementClickableText(this);
        String privacyPolicyText = Util.createPrivacyPolicyClickableText(this);
        String checkboxTextView = String.format(getString(R.string.register_activity_checkbox_text),
                termsAndConditionsText, privacyPolicyText);
        // LinkMovementMethod is needed for taps on the links in the label to be handled rather
        // than ignored.
        registerActivityCheckBoxText.setMovementMethod(LinkMovementMethod.getInstance());
        registerActivityCheckBoxText.setText(Util.fromHtml(checkboxTextView));
        AppCompatTextView registerActivityDataTreatmentCheckboxText = findViewById(R.id.registration_privacy_policy_checkbox_text);
        registerActivityDataTreatmentCheckboxText.setText(getString(R.string.register_activity_data_treatment_text));
        privacyPolicyCheckbox = findViewById(R.id.registration_privacy_policy_checkbox);
        dataTreatmentCheckBox = findViewById(R.id.registration_data_treatment_checkbox);
        btnAvanti = findViewById(R.id.btn_avanti_step1);
        // The background is set once; the enabled and disabled looks come only from the text
        // colour and arrow icon set in the listeners.
        btnAvanti.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shade_background));
        // Each listener combines its own new state with the other box's current state. For
        // example, checking privacy while data treatment is unchecked disables the button; then
        // checking data treatment sees both checked and enables it.
        privacyPolicyCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked && dataTreatmentCheckBox.isChecked())
            {
                btnAvanti.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
                btnAvanti.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(this, R.drawable.ic_arrow_right_enabled), null);
                btnAvanti.setEnabled(true);
            }
            else
            {
                btnAvanti.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
                btnAvanti.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(this, R.drawable.ic_arrow_right), null);
                btnAvanti.setEnabled(false);
            }
        });
        // Mirrors the privacy listener so the result is the same whichever box changes last.
        dataTreatmentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked && privacyPolicyCheckbox.isChecked())
            {
                btnAvanti.setTextColor(ContextCompat.getColor(this, R.color.defaultTextColor));
                btnAvanti.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(this, R.drawable.ic_arrow_right_enabled), null);
                btnAvanti.setEnabled(true);
            }
            else
            {
                btnAvanti.setTextColor(ContextCompat.getColor(this, R.color.textColorDisabledButton));
                btnAvanti.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        ContextCompat.getDrawable(this, R.drawable.ic_arrow_right), null);
                btnAvanti.setEnabled(false);
            }
        });
        // No consent check here, because a disabled view does not deliver clicks; the next step
        // receives no extras.
        btnAvanti.setOnClickListener(v ->
        {
                Intent intent = new Intent(this, RegisterActivityStep2.class);
                startActivity(intent);
        });
    }

}
