/*
 * Final registration screen that collects a gender choice and sends all data gathered in earlier
 * steps to the server through UserRegisterTask. The reply is handled when a broadcast with action
 * "registration" reaches the receiver registered in onCreate and unregistered in onDestroy. The
 * receiver closes the progress dialog opened by attemptRegistration and parses the body into
 * RegisterResponseDTO. On status 200 with message "success" it shows a fullscreen confirmation
 * dialog and speaks a confirmation through the TextToSpeech engine created in onCreate and shut
 * down in onDestroy. Known error codes open alert dialogs, and other failures show a toast.
 */
package it.garnotix.myapplication.registration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RegisterResponseDTO;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.ToastManager;

import java.util.Locale;

public class RegisterActivityStep6 extends ActivityWithDialogs {

	private static final String LOG_TAG = "RegisterActivityStep6";

	/* BROADCAST RECEIVER */
	private static IntentFilter intentFilter = null;
	/**
	 * The same instance must be passed to both registerReceiver and unregisterReceiver, hence a
	 * final field.
	 */
	private final BroadcastReceiver registerReceiver = new RegisterActivityBroadcastReceiver();

	/* INTERNET CONNECTIVITY */
	private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

	/* ELEMENTI UI */
	private AppCompatRadioButton male;
	private AppCompatRadioButton female;
	private AppCompatRadioButton notDeclared;
	private AppCompatButton btnCreateProfile;
	/**
	 * 0 male, 1 female, 2 not declared; holds 0 until onRadioButtonClicked sets it.
	 */
	private int gender;
	
	/*DICHIARAZIONE VARIABILE TEXT TO SPEECH*/
	private TextToSpeech textToSpeech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step6);

		// registrazione del BroadcastReceiver
		registerReceiver(registerReceiver, getMyFilter());
		
		// inizializzazione Text To Speech
		textToSpeech=new TextToSpeech(this, i ->{
			
			//se da esito alla verifica:
			if(i==TextToSpeech.SUCCESS){
				// imposta i diversi linguaggi vocali di Android---- Cambia a seconda della lingua
				boolean checkDefLanguage=Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("fr") ||  Locale.getDefault().getLanguage().equals("it");
								
				// Runs in the asynchronous init callback and only after SUCCESS. English, French
				// and Italian devices keep their own locale, and every other language falls back
				// to English; a German device (language "de") therefore speaks English.
				if(checkDefLanguage){
					textToSpeech.setLanguage(Locale.getDefault());
				} else {
					textToSpeech.setLanguage(Locale.ENGLISH);
				}

							
			}
			
		});

		Toolbar toolbar = findViewById(R.id.activity_register_tool_bar);
		if(toolbar != null){
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
		}

		male = findViewById(R.id.male_choice);
		female = findViewById(R.id.female_choice);
		notDeclared = findViewById(R.id.not_declared_choice);
		btnCreateProfile = this.findViewById(R.id.btn_create_profile);

		// inizializza il click listener
		btnCreateProfile.setOnClickListener(view -> attemptRegistration());

		internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);
	}

	@Override
	protected void onDestroy() {
		// The receiver is removed before super.onDestroy so it no longer runs callbacks on a
		// destroyed activity.
		unregisterRegisterActivityBrReceiver();
		// Releases the speech engine; speak must not be called after this.
		textToSpeech.shutdown();
		super.onDestroy();
	}


	/**
	 * Ignores the clicked view and reads the checked state of the three buttons in order male,
	 * female, not declared. When none is checked, neither the button nor gender changes.
	 */
	public void onRadioButtonClicked(View view){
		if(male.isChecked()) {
			btnCreateProfile.setEnabled(true);
			btnCreateProfile.setTextColor(ContextCompat.getColor(RegisterActivityStep6.this, R.color.defaultTextColor));
			gender = 0;
		} else if (female.isChecked()){
			btnCreateProfile.setEnabled(true);
			btnCreateProfile.setTextColor(ContextCompat.getColor(RegisterActivityStep6.this, R.color.defaultTextColor));
			gender = 1;
		} else if(notDeclared.isChecked()) {
			btnCreateProfile.setEnabled(true);
			btnCreateProfile.setTextColor(ContextCompat.getColor(RegisterActivityStep6.this, R.color.defaultTextColor));
			gender = 2;
		}
	}


	// Attempts registration.
	// non è necessario fare altri controlli di validità dati
	private void attemptRegistration() {

		// recupera dall'Intent i dati inseriti nei passi precedenti
		Intent intent = getIntent();
		// These keys are the ones RegisterActivityStep5 writes into the Intent that starts this
		// screen.
		Bundle extras = intent.getExtras();

		String name = extras.getString("FirstName");
		String lastName = extras.getString("LastName");
		String email = extras.getString("Email");
		String password = extras.getString("Password");
		String repeatPassword = extras.getString("RepeatedPassword");
		String birthDate = extras.getString("BirthDate");

		// Checked before the progress dialog is shown, so going offline never leaves a dialog
		// open.
		if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
			ToastManager.showCustomToast(R.string.no_networks_available, this);
			return;
		}

		// Stays visible until the receiver calls hideProgressDialog for the "registration"
		// broadcast.
		showProgressDialog(getString(R.string.user_register));

		// chiama la classe asincrona per spedire i dati di registrazione al server
		UserRegisterTaskParameters params = new UserRegisterTaskParameters(this, name, lastName, email, password, repeatPassword, birthDate, gender);

		new UserRegisterTask(this).execute(params);
	}

	// BroadcastReceiver che riceve l'esito della registrazione
	private class RegisterActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action == null)
				return;

			switch (action) {
				// Filter REGISTRATION
				case "registration":
					Log.d(LOG_TAG, "Filter REGISTRATION");

					// Hidden before any check on the extras, so the dialog closes even when the
					// broadcast carries no data or the body fails to parse.
					hideProgressDialog();

					Bundle extras = intent.getExtras();
					if (extras == null) {
						Log.e(LOG_TAG, "Errore: extras = null");
						return;
					}

					String responseBody = extras.getString("response_body");
					Log.d(LOG_TAG, "Response in RegisterActivity: " + responseBody);

					// getInt returns 0 when the key is absent, which falls into the non-200
					// branch.
					int statusCode = extras.getInt("status_code");

					Gson gson = new Gson();

					try {
						// Parsing happens before the status check, so a malformed body ends in the
						// JsonSyntaxException handler even for a non-200 status.
						RegisterResponseDTO responseDTO = gson.fromJson(responseBody, RegisterResponseDTO.class);

						if (statusCode == 200) {
							Log.d(LOG_TAG, "UserRegisterTask completato con successo");

							if (responseDTO.getMessage().equals("success")) {

								//uscita sonora che conferma la registrazione
								//messaggio di successo in overlay
								LayoutInflater dialogInflater=getLayoutInflater();
								View SignInDialogView = dialogInflater.inflate(R.layout.sign_in_confirmed_dialog, null);
								
								AlertDialog.Builder AlertBuilder= new AlertDialog.Builder(RegisterActivityStep6.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
								
								AlertDialog SignedInDialog = AlertBuilder.create();
								
								SignedInDialog.setView(SignInDialogView);
								
								// With cancel and outside-touch dismissal off, the close button is
								// the only way out of the dialog.
								SignedInDialog.setCancelable(false);
								
								SignedInDialog.setCanceledOnTouchOutside(false);
								
								SignedInDialog.show();
								
								speak();
								
								// Looked up only after show(), because the dialog installs its
								// content view while it is being shown.
								AppCompatButton btn_close_dialog = SignedInDialog.findViewById(R.id.btn_close_dialog);
								btn_close_dialog.setOnClickListener(v -> {
									SignedInDialog.dismiss();
									
									// This activity is not finished, so it stays on the back stack
									// under LoginActivity.
									Intent intentLogin = new Intent(RegisterActivityStep6.this, LoginActivity.class);
									startActivity(intentLogin);
								});
							} else {

								Log.d(LOG_TAG, "UserRegisterTask completato con http status code 200 ma error code " + responseDTO.getError());

								// "100" shows userAlreadyExists and opens the login screen on OK;
								// "101" shows emailDomainNotValid and only dismisses; any other
								// code is only logged.
								if (responseDTO.getError().equals("100")) {
									showAlertDialog(getString(R.string.userAlreadyExists), getString(android.R.string.ok), new BackLoginListener());
								} else if (responseDTO.getError().equals("101")) {
									showAlertDialog(getString(R.string.emailDomainNotValid), getString(android.R.string.ok),
											(dialog, which) -> dialog.dismiss());
								}

							}

						} else {
							Log.d(LOG_TAG, "UserRegisterTask fallito");
							ToastManager.showCustomToast(R.string.error_during_registration, RegisterActivityStep6.this);
						}

					} catch (JsonSyntaxException e) {
						Log.d(LOG_TAG, "UserRegisterTask fallito");
						e.printStackTrace();
						ToastManager.showCustomToastForUnexpectedException(LOG_TAG, RegisterActivityStep6.this);
					}

					break;
			}
		}
	}


	/**
	 * OK handler for the user-already-exists alert; it opens LoginActivity.
	 */
	private class BackLoginListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(RegisterActivityStep6.this, LoginActivity.class);
			startActivity(intent);
		}

	}


	//    BroadcastReceiver: Notifiche e Intent
	private IntentFilter getMyFilter() {
		// Built once and cached in a static field, so every instance of this activity registers
		// with the same filter object.
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("registration");
			intentFilter.addAction("dateSelected");
		}
		return intentFilter;
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered; that exception is logged and
	 * ignored so onDestroy can finish.
	 */
	private void unregisterRegisterActivityBrReceiver() {
		Log.d(LOG_TAG, "unregisterRegisterActivityBRReceiver");

		try {
			this.unregisterReceiver(registerReceiver);

		} catch (Exception e) {
			Log.d(LOG_TAG, "unregisterRegisterActivityBRReceiver():\n" + e.getMessage());
		}
	}
	
	private void speak(){
		String toSpeak=getString(R.string.vocal_message_registration);
		// QUEUE_FLUSH drops any utterance still queued, so only the confirmation message is
		// spoken.
		textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
	}

}
