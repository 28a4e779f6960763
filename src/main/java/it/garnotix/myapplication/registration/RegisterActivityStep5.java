package it.garnotix.myapplication.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.FormUtil;
import it.garnotix.myapplication.util.ToastManager;

import java.util.Calendar;
import java.util.Date;

public class RegisterActivityStep5 extends ActivityWithDialogs implements DatePickerFragment.DatePickerFragmentObserver {

	private static final String LOG_TAG = "RegisterActivityStep5";

	/* INTERNET CONNECTIVITY */
	private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

	/* BROADCAST RECEIVER */
	private static IntentFilter intentFilter = null;
	private final BroadcastReceiver registerReceiver = new RegisterActivityBroadcastReceiver();

	/* ELEMENTI UI */
	private TextInputEditText dateEditText;
	private AppCompatButton btnNextStepFive;

	/* DATI UTENTE DA REGISTRARE */
	private Date birthDate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step5);

		registerReceiver(registerReceiver, getMyFilter());

		// identificazione elementi della UI
		btnNextStepFive = this.findViewById(R.id.btn_avanti_step5);

		Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
		if (toolbar != null) {
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
		}

		// input filter per le date di nascita
		InputFilter noInputFilter = new FormUtil.NoInputFilter();

		// impostazioni EditText per le date di nascita
		dateEditText = findViewById(R.id.activity_register_txtDate);
		dateEditText.setInputType(InputType.TYPE_NULL);
		dateEditText.setFilters(new InputFilter[]{noInputFilter});
		dateEditText.setOnFocusChangeListener(new OnDateEditTextFocusChangeListener());
		dateEditText.setOnClickListener(new OnDateEditTextClickListener());
		dateEditText.addTextChangedListener(textWatcher);

		// inizializza il click listener
		btnNextStepFive.setOnClickListener(view -> attemptRegistration());

		internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(registerReceiver);
		super.onDestroy();
	}

	private void showDatePickerDialog() {
		DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	// Attempts registration.
	private void attemptRegistration() {
		// Reset error
		dateEditText.setError(null);

		Editable dateEditable = dateEditText.getText();

		if (dateEditable == null)
			return;

		String date = dateEditable.toString();

		// recupera dall'Intent i dati inseriti nei passi precedenti
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		String name = extras.getString("FirstName");
		String lastName = extras.getString("LastName");
		String email = extras.getString("Email");
		String password = extras.getString("Password");
		String repeatPassword = extras.getString("RepeatedPassword");

		// controllo validità inserimento utente
		if (insertedDataIsCorrect()) {

			if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
				ToastManager.showCustomToast(R.string.no_networks_available, this);
				return;
			}

			// invia i dati a RegisterActivityStep6() avviandola
			Intent registerActivityStep6Intent = new Intent(this, RegisterActivityStep6.class);
			registerActivityStep6Intent.putExtra("FirstName", name);
			registerActivityStep6Intent.putExtra("LastName", lastName);
			registerActivityStep6Intent.putExtra("Email", email);
			registerActivityStep6Intent.putExtra("Password", password);
			registerActivityStep6Intent.putExtra("RepeatedPassword", repeatPassword);
			registerActivityStep6Intent.putExtra("BirthDate", date);

			startActivity(registerActivityStep6Intent);
		}
	}


	// validità dati inseriti
	private boolean insertedDataIsCorrect() {
		// birth date
		if (this.birthDate == null) {
			this.dateEditText.setError(getString(R.string.error_date_required));
			this.dateEditText.requestFocus();
			return false;
		}

		if (getResources().getBoolean(R.bool.check_age)) {

			if (FormUtil.isUserTooYoung(birthDate)) {
				dateEditText.setError(getString(R.string.user_too_young));
				dateEditText.requestFocus();
				return false;
			}

		}

		return true;
	}


	// The textWatcher checks if a date has been entered. If so, the button is colored from gray to black
	private final TextWatcher textWatcher = new TextWatcher() {
		// non usato
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String date = dateEditText.getText().toString();

			if (!date.isEmpty()) {
				btnNextStepFive.isEnabled();
				btnNextStepFive.setTextColor(ContextCompat.getColor(RegisterActivityStep5.this, R.color.defaultTextColor));
				btnNextStepFive.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(RegisterActivityStep5.this, R.drawable.ic_arrow_right_enabled), null);
			}

		}

		// non usato
		public void afterTextChanged(Editable s) {
		}
	};


	// listener che resta in ascolto di eventuali click sulla EditText per la data di nascita
	// serve per ricordarsi di far partire il DatePickerDialog.
	private class OnDateEditTextClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showDatePickerDialog();
		}
	}

	// listener che resta in ascolto di eventuali cambiamenti di focus nella EditText per la data di nascita
	// serve per cercare di far partire il DatePickerDialog.
	private class OnDateEditTextFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (!hasFocus)
				return;

			if (dateEditText.getText() == null || TextUtils.isEmpty(dateEditText.getText().toString())) {
				showDatePickerDialog();
				return;
			}

			if (dateEditText.getError() != null) {
				showDatePickerDialog();
			}
		}
	}

	// BroadcastReceiver che riceve la data di nascita selezionata
	private class RegisterActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context contxt, Intent intent) {

			String action = intent.getAction();

			if (action == null)
				return;

			switch (action) {
				// Filter DATE SELECTED
				case "dateSelected":
					Bundle extras = intent.getExtras();

					if (extras == null)
						return;

					int year = extras.getInt("BIRTHDATE_YEAR");
					int month = extras.getInt("BIRTHDATE_MONTH");
					int day = extras.getInt("BIRTHDATE_DAY");

					//imposto l'EditText con la data di nascita selezionata
					dateEditText.setText(String.format("%s/%s/%s", day, month + 1, year));

					Calendar dateCalendar = Calendar.getInstance();
					dateCalendar.set(year, month, day, 0, 0);

					// recupera la data di nascita per permettere o meno la registrazione
					birthDate = dateCalendar.getTime();
					break;
			}
		}

	}

	//    BroadcastReceiver: Notifiche e Intent
	private IntentFilter getMyFilter() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("dateSelected");
		}
		return intentFilter;
	}

	// DatePickerFragmentObserver interface
	@Override
	public void enableDateInput() {
		dateEditText.setFilters(new InputFilter[]{new FormUtil.AllInputFilter()});
	}

	@Override
	public void disableDateInput() {
		dateEditText.setFilters(new InputFilter[]{new FormUtil.NoInputFilter()});
	}

}
