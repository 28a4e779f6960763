package it.garnotix.myapplication.qrcode;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.JsonSyntaxException;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.ActivatePolicyMaskDTO;
import it.garnotix.myapplication.dto.ActivatePolicyMaskResponseDTO;
import it.garnotix.myapplication.dto.RechargeQrCodeDTO;
import it.garnotix.myapplication.dto.ValidQrCodeDTO;
import it.garnotix.myapplication.notifications.NotificationListActivity;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class QrCodeActivity extends ActivityWithDialogs {

	/**
	 * Identificativo della activity per i messaggi di log
	 */
	private final static String LOG_TAG = "QrCodeActivity";

	/**
	 * Shared preferences contenenti i dati generali dell'applicazione
	 */
	private SharedPreferences preferences;

	/**
	 * AccessToken dell'utente
	 */
	private String accessToken;

	/**
	 * Parte dell'interfaccia grafica che compare quando la activity è avviata
	 */
	private SurfaceView cameraView;

	/**
	 * Oggetto per leggere il barcode
	 */
	private BarcodeDetector barcodeDetector;

	/**
	 * Oggetto per accendere e spegnere la camera del dispositivo
	 */
	private CameraSource cameraSource;

	/**
	 * Flag per sapere se il receiver della attività è stato registrato
	 */
	private boolean isSetReceiver;

	/**
	 * Wallet selezionato prima di accedere al QrCode
	 */
	private Wallet currentWallet;

	/**
	 * Database
	 */
	private DBManager dbManager;

	/**
	 * Istanza di un {@link BroadcastReceiver} per ricevere l'esito del task di ricarica
	 */
	private final BroadcastReceiver mReceiver = new QrCodeActivityBrReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_qr_code);

		// OTTENIAMO IL WALLET
		dbManager = DBManager.getInstance(this);
		// A missing extra gives id 0, which is then looked up like any other id; the null check
		// below is what stops the activity when no wallet matches.
		int selectedWalletId = getIntent().getIntExtra("accountId", 0);
		currentWallet = dbManager.findWalletById(selectedWalletId);
		if (currentWallet == null) {
			// Il wallet non si trova nel database
			Log.e(LOG_TAG, String.format("Error: wallet with id %d is null" , selectedWalletId));
			// Mostriamo un messaggio e chiudiamo l'activity
			ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
			// Returning after finish() matters: the rest of onCreate dereferences currentWallet
			// and would throw on null.
			finish();
			return;
		}

		// OTTENIAMO IL TOKEN DI ACCESSO
		preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
		accessToken = Util.getStoredAccessToken(preferences);

		((AppCompatTextView) findViewById(R.id.activity_qr_code_merchant)).setText(currentWallet.getName());

		// OTTENIAMO LA DIMENSIONE DELLO SCREEN
		cameraView = findViewById(R.id.activity_qr_code_camera_view);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;

		// VERIFICHIAMO LA PRESENZA DEL FLASH DELLA CAMERA
		getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		// IMPOSTIAMO IL DETECTOR
		barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX).build();

		// CREIAMO IL CAMERA SOURCE - camera posteriore con autofocus
		cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
				.setFacing(0).setAutoFocusEnabled(true)
				.setRequestedFps(35.0f)
				.build();

		// SETTIAMO L'ALTEZZA E LARGHEZZA DELLA FINESTRA DI BARCODE
		cameraView.getLayoutParams().width = width * 2 / 3;
		// The preview gets two thirds of the full screen in each direction, e.g. 1080x1920 pixels
		// gives 720x1280.
		cameraView.getLayoutParams().height = height * 2 / 3;

		// The dialog only closes the activity when the user taps OK; until then the rest of
		// onCreate still runs and the scanner can still start in onStart.
		if (dbManager.containsTransactions()) {
			showAlertDialog(
					getString(R.string.pending_transactions_message),
					getString(android.R.string.ok),
					(dialogInterface, i) -> finish());
		}

		BottomNavigationView bottomNavView = findViewById(R.id.bottom_navigation_view);
		bottomNavView.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
		bottomNavView.setSelectedItemId(R.id.bottom_navigation_view_wallets);
		// Returning false leaves the wallets item selected whatever is tapped, because this screen
		// never moves to another tab itself.
		bottomNavView.setOnItemSelectedListener(item -> {
			switch (item.getItemId()) {
				case R.id.bottom_navigation_view_home:
					startActivity(new Intent(this, MainActivity.class));
					break;
				case R.id.bottom_navigation_view_menu:
					Intent intent = new Intent(this, SidebarActivity.class);
					overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
					startActivity(intent);
					break;
				case R.id.bottom_navigation_view_notifications:
					intent = new Intent(this, NotificationListActivity.class);
					startActivity(intent);
					break;
				case R.id.bottom_navigation_view_gifts:
					makeActionDependingOnNumberOfActiveWalletsForGifts();
					break;
				case R.id.bottom_navigation_view_wallets:
					finish();
					break;
			}
			return false;
		});
	}

	@Override
	protected void onStart() {
		// LA REGISTRAZIONE AL RECEIVER
		super.onStart();
		// The receiver is registered in onStart and removed in onStop so that task results are
		// only handled while the activity is visible.
		safelyRegisterBroadcastReceiver();

		// CONTROLLIAMO I PERMESSI E FACCIAMO PARTIRE LE OPERAZIONI
		if (PermissionsUtil.hasPermissions(this, PermissionsUtil.QR_CODE_ACTIVITY_PERMISSIONS)) {

			// ASCOLTIAMO QUANDO SI APRE LA CAMERA
			cameraView.getHolder().addCallback(new StartCameraOnSurfaceCreatedCallback());

			// ASCOLTIAMO QUANDO LEGGIAMO UN CODICE A BARRE (o QR)
			barcodeDetector.setProcessor(new MyBarcodeProcessor());

		} else {

			// CHIUDIAMO L'ACTIVITY
			finish();

		}
	}

	@Override
	protected void onStop() {
		// FERMIAMO IL RILEVATORE DI CODICI A BARRE E DELLA CAMERA
		cameraSource.stop();

		// ANNULLIAMO LA REGISTRAZIONE DEL RECEIVER
		safelyUnregisterBroadcastReceiver();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		dbManager.closeDB(this);
		super.onDestroy();
	}

	/**
	 * Filtro con le azioni inviate dal task di ricarica
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("qrCodeOk");
		intentFilter.addAction("QR_CODE_TASK_STATUS_400_401");
		intentFilter.addAction("QR_CODE_TASK_STATUS_409");
		intentFilter.addAction("QR_CODE_TASK_STATUS_500");
		intentFilter.addAction("QR_CODE_TASK_STATUS_UNEXPECTED");
		return intentFilter;
	}

	/**
	 * Metodo richiamato quando viene letto un codice QR: ne decodifica il contenuto e avvia l'operazione corrispondente
	 */
	private void stopQrCodeDetectionAndExecuteOperation(SparseArray<Barcode> qrCodes) {

		// The detector calls this off the main thread, so UI work and stopping the camera are
		// posted to the main looper; the detector can deliver more frames before that post runs.
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		mainThreadHandler.post(() -> {
			showProgressDialog();
			cameraSource.stop();
		});

		// CREO IL DTO CHE CONTIENE TUTTI I DATI CONTENUTI NEL QR CODE
		ValidQrCodeDTO qrCodeDTO;
		try {
			// Only the first detected code is used, even when several are in view.
			qrCodeDTO = QRCodeUtil.decodeScanRecord(qrCodes.valueAt(0).displayValue);
		} catch (JsonSyntaxException | QRCodeUtil.InvalidQrCodeException e) {
			// Se abbiamo letto un JSON invalido
			mainThreadHandler.post(this::hideProgressDialog);
			// This dialog is shown from the detector thread rather than posted like the progress
			// dialog just above it.
			showAlertDialog(
					String.format(getString(R.string.qrCodeUnknown), getString(R.string.app_name).toUpperCase()),
					getString(android.R.string.ok),
					(dialogInterface, i) -> finish());
			return;
		}

		// A decoded type that is neither recharge nor policy mask does nothing: the progress
		// dialog stays up and the camera stays stopped.
		if (qrCodeDTO instanceof RechargeQrCodeDTO) {

			// FACCIAMO PARTIRE LA RICARICA QR CODE
			rechargeQrCode((RechargeQrCodeDTO) qrCodeDTO);

		} else if (qrCodeDTO instanceof ActivatePolicyMaskDTO) {

			// ATTIVIAMO LA MASCHERA POLICY
			activatePolicyMask((ActivatePolicyMaskDTO) qrCodeDTO);

		}
	}

	private void activatePolicyMask(ActivatePolicyMaskDTO qrCodeDTO) {
		// CHIEDIAMO CONFERMA
		showAlertDialog(
				getString(R.string.qr_code_policy_mask_confirmation, qrCodeDTO.getFriendlyName()),
				getString(android.R.string.ok),
				getString(android.R.string.cancel),
				new ActivatePolicyMaskListener(qrCodeDTO),
				(dialogInterface, i) -> finish());
	}

	/**
	 * Fa partire la ricarica tramite qr code
	 */
	private void rechargeQrCode(RechargeQrCodeDTO qrCodeDTO) {
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());

		// AVENDO LETTO IL QR CODE ABBIAMO I VARI DATI UTILI
		String uuid = qrCodeDTO.getUuid();
		String mobileUid = Util.getStoredMobileUid(preferences);
		int amount = qrCodeDTO.getAmount();
		// This call has no scale factor argument, unlike the wallet credit lines further down.
		String formattedAmount = Util.formatToStringAmount(amount, currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
		showAlertDialog(
				String.format(getString(R.string.qrCodeConfirm), formattedAmount, currentWallet.getId()),
				getString(android.R.string.ok),
				getString(android.R.string.cancel),
				(dialogInterface, i) -> {
					dialogInterface.dismiss();
					showProgressDialog(getString(R.string.qrCodeRecharge));
					// The amount is stored in the task so that the success broadcast can carry it.
					mainThreadHandler.post(() -> new QrCodeRechargeTask(this, amount).execute(new QrCodeRechargeTaskParameters(accessToken, uuid, mobileUid, currentWallet.getId())));
				},
				(dialogInterface, i) -> finish());
	}

	/**
	 * Fa partire la pre-visualizzazione della camera
	 */
	private void safelyStartCameraSource() {
		try {
			// Any failure, including a missing camera permission or a busy camera, ends with an
			// error dialog that closes the activity.
			cameraSource.start(cameraView.getHolder());
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Errore: eccezione in cameraSource.start(): " + ex.getMessage());
			showAlertDialog(
					getString(R.string.unexpected_error),
					getString(android.R.string.ok),
					(dialogInterface, i) -> finish());
		}
	}

	/**
	 * La registrazione al receiver avviene se la attività non era già stata registrata
	 */
	private void safelyRegisterBroadcastReceiver() {
		// The flag keeps register and unregister in pairs; unregisterReceiver throws for a
		// receiver that is not registered.
		if (!isSetReceiver) {
			// SETTIAMO IL RECEIVER
			registerReceiver(this.mReceiver, getIntentFilter());
			this.isSetReceiver = true;
		}
	}

	/**
	 * L'annullamento della registrazione avviene solo se il receiver era stato registrato
	 */
	private void safelyUnregisterBroadcastReceiver() {
		if (isSetReceiver) {
			// RIMUOVIAMO IL RECEIVER
			unregisterReceiver(this.mReceiver);
			this.isSetReceiver = false;
		}
	}

	/**
	 * Metodo chiamato quando il task di attivazione della maschera policy termina con successo <br/>
	 * In base allo status ricevuto aggiorna il wallet oppure mostra un messaggio di errore
	 */
	public void activatePolicyMaskTaskSucceeded(ActivatePolicyMaskResponseDTO responseDto) {
		// The progress dialog is hidden on every outcome before the status is checked.
		hideProgressDialog();

		if (responseDto.getStatus() == null) {
			// Non dovrebbe accadere mai ma e' un controllo doveroso
			Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = null");
			showAlertDialog(
					getString(R.string.qr_code_policy_mask_failed),
					getString(android.R.string.ok),
					(dialogInterface, i) -> finish());
			return;
		}

		int status;
		// Server statuses are mapped to numbers; only OK, INVALID_MERCHANT and EXPIRED_CODE get
		// their own message, and every other value, including unknown ones, falls to the generic
		// failure.
		switch (responseDto.getStatus()) {
			case "OK":
				status = 0;
				break;
			case "INVALID_MERCHANT":
				status = 1;
				break;
			case "EXPIRED_CODE":
				status = 2;
				break;
			case "INVALID_GROUP":
				status = 3;
				break;
			case "INVALID_CODE":
				status = 4;
				break;
			case "INVALID_MACHINE":
				status = 5;
				break;
			case "INVALID_LOCATION_CODE":
				status = 6;
				break;
			default:
				status = -1;
		}

		switch (status) {
			case 0:
				// Both device packets are required, since the wallet record is rewritten with the
				// pair.
				if (responseDto.getDevicePacketV1() == null || responseDto.getDevicePacketV2() == null) {
					// Non dovrebbe accadere mai ma e' un controllo doveroso
					Log.e(LOG_TAG, "Errore: ActivatePolicyMaskTask ritorna status = OK ma devicePacket = null");
					showAlertDialog(
							getString(R.string.qr_code_policy_mask_failed),
							getString(android.R.string.ok),
							(dialogInterface, i) -> finish());
					return;
				}

				// AGGIORNIAMO IL WALLET NEL DATABASE
				dbManager.refreshWallet(currentWallet.getId(), responseDto.getDevicePacketV1(), responseDto.getDevicePacketV2(), currentWallet.getBalance(), 0);

				// MOSTRIAMO UN MESSAGGIO DI CONGRATULAZIONI
				showAlertDialog(
						getString(R.string.qr_code_policy_mask_success),
						getString(android.R.string.ok),
						(dialogInterface, i) -> finish());
				break;
			case 1:
				Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d",
						responseDto.getStatus(),
						currentWallet.getId()));
				showAlertDialog(
						getString(R.string.wrong_merchant),
						getString(android.R.string.ok),
						(dialogInterface, i) -> finish());
				break;
			case 2:
				Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d",
						responseDto.getStatus(),
						currentWallet.getId()));
				showAlertDialog(
						getString(R.string.qr_code_policy_mask_expired),
						getString(android.R.string.ok),
						(dialogInterface, i) -> finish());
				break;
			default: // - 1 or > 2
				Log.e(LOG_TAG, String.format("Errore: ActivatePolicyMaskTask fallisce con status = %s su currentWallet %d",
						responseDto.getStatus(),
						currentWallet.getId()));
				showAlertDialog(
						getString(R.string.qr_code_policy_mask_failed),
						getString(android.R.string.ok),
						(dialogInterface, i) -> finish());
		}

	}

	/**
	 * Se il numero di conti è zero compare un avviso, se c'è un solo conto si passa alla GiftActivity, se sono due si fa scegliere all'utente
	 */
	private void makeActionDependingOnNumberOfActiveWalletsForGifts() {

		List<Wallet> allWallets = dbManager.getAllWallets();
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		// Only 0, 1 or 2 wallets are handled; with three or more nothing happens.
		switch (allWallets.size()) {
			case 0:
				showAlertDialog(getString(R.string.you_need_a_wallet), getString(android.R.string.ok), null);
				break;
			case 1:
				WalletChoiceUtil.goToGiftActivity(this, allWallets.get(0).getId());
				break;
			case 2:
				View walletDialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
				alertDialog.setView(walletDialogView);
				alertDialog.show();

				ConstraintLayout layoutWallet1 = walletDialogView.findViewById(R.id.layoutWallet1);
				ConstraintLayout layoutWallet2 = walletDialogView.findViewById(R.id.layoutWallet2);

				AppCompatTextView merchantWallet1TextView = walletDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
				AppCompatTextView creditWallet1TextView = walletDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
				AppCompatTextView merchantWallet2TextView = walletDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
				AppCompatTextView creditWallet2TextView = walletDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

				Wallet wallet1 = allWallets.get(0);
				merchantWallet1TextView.setText(wallet1.getName());
				String formattedCredit1 = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces(), wallet1.getCurrency(), wallet1.getScaleFactor());
				Util.shrinkCurrencySymbolAndSetInTextView(creditWallet1TextView, formattedCredit1);

				Wallet wallet2 = allWallets.get(1);
				merchantWallet2TextView.setText(wallet2.getName());
				String formattedCredit2 = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces(), wallet2.getCurrency(), wallet2.getScaleFactor());
				Util.shrinkCurrencySymbolAndSetInTextView(creditWallet2TextView, formattedCredit2);

				layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
				layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));

				break;
		}
	}

	/**
	 * Interfaccia di ascolto utilizzata quando vengono scelti i wallets per i regali
	 */
	private class ChosenWalletForGiftsListener implements View.OnClickListener {

		private final int walletId;

		ChosenWalletForGiftsListener(int walletId) {
			this.walletId = walletId;
		}

		@Override
		public void onClick(View clickedView) {

			// METTIAMO IL LISTENER A NULL PER EVITARE DI CLICCARE CON IL DITO L'ICONA PIU' VOLTE
			clickedView.setOnClickListener(null);

			// APRIAMO L'ACTIVITY DEI REGALI
			WalletChoiceUtil.goToGiftActivity(QrCodeActivity.this, walletId);
			finish();
		}
	}

	/**
	 * Processore che riceve i codici rilevati dal detector
	 */
	private class MyBarcodeProcessor implements Detector.Processor<Barcode> {

		private boolean codeHandled;

		@Override
		public void release() { }

		@Override
		public void receiveDetections(Detector.Detections<Barcode> detections) {
			final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
			// Every frame reaches this processor; an empty frame is ignored, and the first
			// non-empty one starts the operation.
			if (qrCodes.size() != 0 && !codeHandled) {
				codeHandled = true;
				stopQrCodeDetectionAndExecuteOperation(qrCodes);
			}
		}
	}

	/**
	 * Callback che avvia la camera quando la superficie viene creata <br/>
	 * e la ferma quando viene distrutta
	 */
	private class StartCameraOnSurfaceCreatedCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			cameraSource.stop();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			safelyStartCameraSource();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	}

	/**
	 * Listener che, alla conferma dell'utente, avvia il task di attivazione della maschera policy
	 */
	private class ActivatePolicyMaskListener implements DialogInterface.OnClickListener {

		private final ActivatePolicyMaskDTO activatePolicyMaskDTO;

		ActivatePolicyMaskListener(ActivatePolicyMaskDTO activatePolicyMaskDTO) {
			this.activatePolicyMaskDTO = activatePolicyMaskDTO;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			SharedPreferences preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
			// A fresh preferences instance is fetched; it points to the same "myPreferences" file
			// as the activity's field.
			runOnUiThread(() -> new ActivatePolicyMaskTask(QrCodeActivity.this)
					.execute(new ActivatePolicyMaskTaskParameters(preferences, activatePolicyMaskDTO.getPolicyMask(), currentWallet.getId())));
		}
	}

	/**
	 * Oggetto che riceve i risultati del task di ricarica
	 */
	private class QrCodeActivityBrReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// SI NASCONDE IL DIALOG E SI TERMINA L'ATTIVITA'
			hideProgressDialog();
			// Every action in the filter, success or error, gets the same handling: hide the
			// progress dialog and close the screen; the extras are not read.
			finish();

		}
	}
}
