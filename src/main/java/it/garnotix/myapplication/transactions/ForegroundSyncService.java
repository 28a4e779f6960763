/*
 * Runs as a foreground service that keeps a notification up and triggers uploads of locally stored
 * transactions. A periodic runnable posted right away and then every 15 minutes, and a one-time
 * runnable posted whenever the network becomes available, each create a SendTransactionsManager.
 * The manager then calls back here with server responses, which refresh the wallet, record
 * recharges as temporary transactions and delete the pending or KO records they settle. The
 * handler and sendTransactionsManager fields are the shared state that gates all this: handler
 * marks scheduling as active, and a non-null manager marks a send in progress. When the manager
 * reports its queue terminated, the service cancels scheduling, removes its notification channel
 * and stops itself.
 */
package it.garnotix.myapplication.transactions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.SelfBlueForegroundService;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;

import java.util.Date;
import java.util.List;

/**
 * Implements the manager's responder callbacks, so each send run reports its results and failures
 * back to this service.
 */
public class ForegroundSyncService extends Service implements SendTransactionsManagerResponder, SelfBlueForegroundService {
    private final static String LOG_TAG = "ForegroundSyncService";
    private final static long FIRST_TASK_DELAY = 0 * 60 * 1000; // Ritarda per 0 minuti
    /**
     * 15 × 60 × 1000 = 900,000 ms, counted from when the previous periodic runnable ran.
     */
    private final static long INTERVAL_BETWEEN_TASKS = 15 * 60 * 1000;   // Poi esegue ogni 15 minuti

    private DBManager dbManager;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Null means no scheduling is active. It is created lazily by sendTransactions and set back to
     * null only when the task queue terminates, which ends the periodic chain.
     */
    private Handler handler = null;
    /**
     * Non-null for exactly one send run. Both failure callbacks and the termination callback reset
     * it, so the next trigger can start a new run.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    /**
     * Holds the per-wallet promotion expiry written after a transactions response.
     */
    private SharedPreferences preferences;

    public ForegroundSyncService() {
        Log.i(LOG_TAG, "Service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
        // The DB and its backup manager are set up before any callback can reach them.
        dbManager = DBManager.getInstance(this);
        dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(this), Util.getBackupFileName(this));

        Intent notificationIntent = new Intent(this, LoginActivity.class);
        int pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;

        // The immutable PendingIntent opens LoginActivity when the notification is tapped; recent
        // Android versions require the mutability flag to be set explicitly.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlag);


        // The channel must exist before the notification is built. Below Android O the channel id
        // passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O
            CharSequence name = getString(R.string.app_name);    // This name is displayed to the user
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(TransactionsUtil.getNotificationChannelId(this), name, importance);
            channel.setDescription(TransactionsUtil.getNotificationReadableDescription(this));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TransactionsUtil.getNotificationChannelId(this));
        Notification notification = builder
                .setSmallIcon(R.drawable.icon_notification_bar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(TransactionsUtil.getNotificationReadableDescription(this))
                .setContentIntent(pendingIntent)
                .setChannelId(TransactionsUtil.getNotificationChannelId(this))
                .build();

        final int NOTIFICATION_ID = 1;
        // startForeground needs a non-zero id and must be called soon after the service is started
        // in the foreground; this also shows the notification.
        startForeground(NOTIFICATION_ID, notification);

        // The monitor is only created here; it starts reporting once onStartCommand enables its
        // callback.
        internetConnectivityMonitor = new ForegroundServiceInternetConnectivityMonitor(this);

        preferences = this.getSharedPreferences("myPreferences", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService() or if the Android system restarts this service.
        // In this service intent is not used
        super.onStartCommand(intent, flags, startId);
        Log.i(LOG_TAG, "onStartCommand()");

        // Every start command enables the callback again. sendTransactions(true) schedules
        // periodic sends only when no handler exists yet, so repeated starts do not stack
        // schedules.
        internetConnectivityMonitor.enableCallback();
        sendTransactions(true);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this service does not read.
        return START_STICKY;
    }

    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction taskAction) {
        // do nothing
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(LOG_TAG, "onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        Log.i(LOG_TAG, "onDestroy()");
        // A failure while disabling the callback is only logged, so the DB is still closed and
        // super.onDestroy still runs.
        try {
            internetConnectivityMonitor.disableCallback();
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Errore in internetConnectivityMonitor.disableCallback() " + e.getMessage());
        }
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * Called only from onTaskQueueTerminated. stopForeground(true) removes the notification, the
     * channel is deleted, and stopSelf then leads to onDestroy.
     */
    private void terminateService() {
        stopForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Remove the notification channel when the service stops running
            final NotificationManager notificationManager;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                String id = TransactionsUtil.getNotificationChannelId(this);
                notificationManager.deleteNotificationChannel(id);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Stop the foreground service
        stopSelf();
    }

    /**
     * Example: a periodic call while a handler exists returns at once. A network call with a
     * handler present and no send running posts a one-time runnable with zero delay. Either kind
     * of call creates the handler if it is missing.
     */
    private void sendTransactions(boolean periodicTasks) {
        if ((handler != null) && (periodicTasks)) {   // Se gli invii periodici sono già attivi non occorre ricrearli
            return;
        }
        if (handler == null) {
            Log.i(LOG_TAG, "Creazione nuovo handler");
            handler = new Handler(Looper.getMainLooper());
        }

        // The runnable checks this again, because a send can start between posting and running.
        if (sendTransactionsManager != null) {
            Log.i(LOG_TAG, "Invio transazioni già in corso");
            return;
        }

        Log.i(LOG_TAG, "Nuovo invio transazioni");

        if (periodicTasks) {
            handler.postDelayed(new PeriodicSendTransactionsRunnable(), FIRST_TASK_DELAY);
        }
        else {
            handler.postDelayed(new OneTimeSendTransactionsRunnable(), 0);
        }
    }



    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO responseDto, SatispayGetNewPacketTaskParameters params) {
        // Any status other than "OK" is treated as an error and routed to the error-code handling.
        if (responseDto.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(responseDto.getDevicePacketV1(), responseDto.getDevicePacketV2(), responseDto.getWalletInfo(), params);
        }
        else {
            Integer errorCode = responseDto.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, params);
        }
    }

    /**
     * Credits a confirmed Satispay recharge locally and drops the pending record so it is not sent
     * again.
     */
    private void satispayGetNewPacketTaskSuccessful(String devicePacketV1, String devicePacketV2, WalletInfo walletInfo, SatispayGetNewPacketTaskParameters params) {
        int walletId = walletInfo.getAccountNumber();   // in this app account number = wallet id
        int walletBalance = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long locationCode = walletInfo.getLocationCode();

        // The fifth argument, which the transactions response fills with the maximum charge, is 0
        // here.
        dbManager.refreshWallet(walletId, devicePacketV1, devicePacketV2, walletBalance, 0);

        Date transactionDate = new Date();
        // The amount from params is used as given, without the ×100 scaling that the KO and Stripe
        // handlers apply.
        Transazione transaction = new Transazione(
              -1,
                walletId,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                transactionDate.getTime(),
                merchantId,
                0,
                params.getAmount(),
                0L,
                locationCode,
                0,
                walletBalance,
                "",
                devicePacketV2,
                0L
        );
        // The recharge is stored as a temporary transaction together with the device packet V2
        // returned by the server.
        dbManager.insertTempTransaction(transaction);

        dbManager.deleteSatispayPendingTransactionByPaymentId(params.getAnnotatedChargeId(), walletInfo.getAccountNumber());
    }

    /**
     * Codes 112, 113, 116, 117 and any unlisted code delete the pending record. Codes 115, 108 and
     * 103 leave it in place, so it is tried again on a later run.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters params) {
        switch(errorCode) {
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(params.getAnnotatedChargeId(), params.getWalletId());
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(params.getAnnotatedChargeId(), params.getWalletId());
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                // In quanto transazione pendente, semplicemente significa che occorre riprovare
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(params.getAnnotatedChargeId(), params.getWalletId());
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");
                dbManager.deleteSatispayPendingTransactionByPaymentId(params.getAnnotatedChargeId(), params.getWalletId());
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                // In quanto transazione pendente, semplicemente significa che occorre riprovare
                break;
            case 103:
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);
                dbManager.deleteSatispayPendingTransactionByPaymentId(params.getAnnotatedChargeId(), params.getWalletId());
                break;
        }
    }


    /**
     * The record is deleted on success and on every error except 103 and 108. Only a successful
     * response goes on to credit the wallet.
     */
    @Override
    public void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO responseDto, SatispayKoTransaction transaction) {
        // The transaction is kept only for error codes 103 and 108, otherwise it is deleted
        if (responseDto.getStatus().equals("OK")) {
            dbManager.deleteSatispayKoTransactionByPaymentId(transaction.getPaymentId(), transaction.getAccountId());
        }
        else if ((responseDto.getError() != 103) && (responseDto.getError() != 108)) {
            dbManager.deleteSatispayKoTransactionByPaymentId(transaction.getPaymentId(), transaction.getAccountId());
        }

        if (!responseDto.getStatus().equals("OK")) {
            return;
        }

        dbManager.refreshWallet(responseDto.getWalletInfo().getAccountNumber(), responseDto.getDevicePacketV1(), responseDto.getDevicePacketV2(), responseDto.getWalletInfo().getBalance(), 0);

        Date rechargeDate = new Date();
        // The stored amount is scaled by 100 and truncated toward zero, e.g. 2.5 → 250.
        long rechargeAmount = (long) (transaction.getAmount() * Math.pow(10, 2));
        Transazione transaction2 = new Transazione(
                -1,
                responseDto.getWalletInfo().getAccountNumber(),
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                rechargeDate.getTime(),
                responseDto.getWalletInfo().getMerchantId(),
                0,
                rechargeAmount,
                0L,
                responseDto.getWalletInfo().getLocationCode(),
                0,
                responseDto.getWalletInfo().getBalance(),
                "",
                responseDto.getDevicePacketV2(),
                0L
        );
        dbManager.insertTempTransaction(transaction2);
    }

    /**
     * Follows the same delete-then-credit rule as the Satispay KO handler, but records the
     * recharge with the RICARICA_BRAINTREE type.
     */
    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO responseDto, StripePendingTransaction transaction) {
        // The transaction is kept only for error codes 103 and 108, otherwise it is deleted
        if (responseDto.getStatus().equals("OK")) {
            dbManager.deleteStripePendingTransactionByPaymentId(transaction.getPaymentId(), transaction.getWalletId());
        }
        else if ((responseDto.getError() != 103) && (responseDto.getError() != 108)) {
            dbManager.deleteStripePendingTransactionByPaymentId(transaction.getPaymentId(), transaction.getWalletId());
        }

        if (!responseDto.getStatus().equals("OK")) {
            return;
        }

        dbManager.refreshWallet(responseDto.getWalletInfo().getAccountNumber(), responseDto.getDevicePacketV1(), responseDto.getDevicePacketV2(), responseDto.getWalletInfo().getBalance(), 0);

        Date rechargeDate = new Date();
        // Scaled as in the KO handler, e.g. 10.0 → 1000.
        long rechargeAmount = (long) (transaction.getRechargeAmount() * Math.pow(10, 2));
        Transazione transaction2 = new Transazione(-1, responseDto.getWalletInfo().getAccountNumber(), SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(), 0, rechargeDate.getTime(),
                responseDto.getWalletInfo().getMerchantId(), 0, rechargeAmount, 0L, responseDto.getWalletInfo().getLocationCode(),
                0, responseDto.getWalletInfo().getBalance(), "", responseDto.getDevicePacketV2(), 0L);
        dbManager.insertTempTransaction(transaction2);
    }

    /**
     * Unlike the other handlers, this one deletes nothing.
     */
    @Override
    public void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO responseDto, StripeKoTransaction transaction) {
        // On a non-OK response the KO record is left untouched, so it is simply retried on a later
        // run.
        if (!responseDto.getStatus().equals("OK")) {
            return;
        }

        dbManager.refreshWallet(responseDto.getWalletInfo().getAccountNumber(), responseDto.getDevicePacketV1(), responseDto.getDevicePacketV2(), responseDto.getWalletInfo().getBalance(), 0);

        Date rechargeDate = new Date();
        long rechargeAmount = (long) (transaction.getAmount() * Math.pow(10, 2));
        Transazione transaction2 = new Transazione(-1, responseDto.getWalletInfo().getAccountNumber(), SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(), 0,
                rechargeDate.getTime(), responseDto.getWalletInfo().getMerchantId(), 0, rechargeAmount, 0L,
                responseDto.getWalletInfo().getLocationCode(), 0, responseDto.getWalletInfo().getBalance(), "",
                responseDto.getDevicePacketV2(), 0L);
        dbManager.insertTempTransaction(transaction2);
    }




    /**
     * Deletes the transactions just sent and refreshes the wallet, including its maximum charge.
     * It then processes any recharges in the response and finally either resets all app data or
     * stores the promotion end time.
     */
    @Override
    public void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseDTO, SendTransactionsTaskFields sendTransactionTaskFields) {
        Log.d(LOG_TAG, "onTransactionsResponseDataAvailable");
        int walletId = transactionsResponseDTO.getWalletInfo().getAccountNumber();
        int locationCode = transactionsResponseDTO.getWalletInfo().getLocationCode();
        int merchantId = transactionsResponseDTO.getWalletInfo().getMerchantId();
        // Sent transactions are deleted, but only those with the same locationCode and merchantId
        Log.d(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + locationCode + "->" + merchantId);
        // Only rows matching this wallet, location code and merchant id are removed; rows for
        // other locations or merchants stay queued.
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(walletId, locationCode, merchantId);

        String responseDevicePacketV1 = transactionsResponseDTO.getDevicePacketV1();
        String responseDevicePacketV2 = transactionsResponseDTO.getDevicePacketV2();
        int responseWalletId = walletId;
        int responseWalletBalance = transactionsResponseDTO.getWalletInfo().getBalance();
        int responseMaxCharge = transactionsResponseDTO.getMaxCharge();
        dbManager.refreshWallet(responseWalletId, responseDevicePacketV1, responseDevicePacketV2, responseWalletBalance, responseMaxCharge);

        List<RechargeResponse> responseRechargeList = transactionsResponseDTO.getRechargeResponseList();
        if ((responseRechargeList != null) && (!responseRechargeList.isEmpty())) {
            // Recharges are handled only when the list is non-null and non-empty.
            TransactionsUtil.manageRechargeResponseList(this, dbManager, transactionsResponseDTO, 0, false);
        }

        // A V1 packet that begins with twenty 'F' characters wipes the application data. The
        // return then skips the promotion update.
        if (responseDevicePacketV1.startsWith("FFFFFFFFFFFFFFFFFFFF")) {
            Util.resetApplicationData(this, dbManager);
            return;
        }

        Long responseSpendAvailableSocialDrinks = transactionsResponseDTO.getEndPromotion();
        SharedPreferences.Editor editor = preferences.edit();
        if (responseSpendAvailableSocialDrinks == null) {
            Util.storeSocialDrinksExpirationTime(editor, walletId, null);
        } else {
            // The server value is multiplied by 1000, e.g. 60 → 60,000, and stored for this
            // wallet; a null value is stored as null.
            Util.storeSocialDrinksExpirationTime(editor, walletId, responseSpendAvailableSocialDrinks * 1000);
        }
    }

    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponseDTO) {
        // This service never requests backup sends, so this callback only logs an error.
        Log.e(LOG_TAG, "Errore: ForegroundSyncService invia transazioni di backup!");
    }

    @Override
    public void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction taskAction) {
        Log.e(LOG_TAG, "onTaskFailedWithHttpStatusCode: " + httpStatusCode);
        // Only the run is cleared. The handler stays, so periodic and network triggers keep
        // starting new runs.
        sendTransactionsManager = null;
    }

    @Override
    public void onTaskFailedWithException(Exception e, boolean fromThreadStart, SendTransactionsTaskAction taskAction) {
        Log.e(LOG_TAG, "onTaskFailedWithException: " + e.getMessage());
        sendTransactionsManager = null;
    }

    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction taskAction) {
        Log.d(LOG_TAG, "onTaskQueueTerminated");
        // Unlike the failure callbacks, reaching the end of the queue stops the whole service.
        sendTransactionsManager = null;
        // Queued runnables are removed, and nulling the handler stops a periodic runnable that is
        // running now from re-posting itself.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        terminateService();
    }



    /**
     * Network availability triggers a one-time send, which is skipped if a run is already in
     * progress.
     */
    private class ForegroundServiceInternetConnectivityMonitor extends NetworkUtils.InternetConnectivityMonitor {
        private ForegroundServiceInternetConnectivityMonitor(Context context) {
            super(context);
        }

        @Override
        public void onAvailable(Network network) {
            sendTransactions(false);
        }
    }


    /**
     * Starts a send unless one is already in progress. The manager is assigned before
     * executeNextTask, so that reentrant sendTransactions calls see a send in progress.
     */
    private void sendTransactionsUnlessInProgress() {
        if (sendTransactionsManager != null) {
            Log.i(LOG_TAG, "Invio transazioni già in corso");
            return;
        }
        // Fresh task fields are built for every run.
        SendTransactionsFromForegroundTaskFields sendTransactionsTaskFields = new SendTransactionsFromForegroundTaskFields();
        sendTransactionsManager = new SendTransactionsManager(
                ForegroundSyncService.this,
                dbManager,
                sendTransactionsTaskFields
        );
        sendTransactionsManager.executeNextTask();
    }

    /**
     * Each run starts a send and then posts a new instance. The chain stops once
     * onTaskQueueTerminated has set the handler to null.
     */
    private class PeriodicSendTransactionsRunnable implements Runnable {
        @Override
        public void run() {
            sendTransactionsUnlessInProgress();
            if (handler != null) {
                handler.postDelayed(new PeriodicSendTransactionsRunnable(), INTERVAL_BETWEEN_TASKS);    // Esegue ancora dopo INTERVAL_BETWEEN_TASKS ms
            }
        }
    }

    /**
     * Runs once and never reschedules.
     */
    private class OneTimeSendTransactionsRunnable implements Runnable {
        @Override
        public void run() {
            sendTransactionsUnlessInProgress();
        }
    }
}
