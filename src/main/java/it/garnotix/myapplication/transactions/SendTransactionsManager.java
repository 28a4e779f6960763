/*
 * Builds an ordered queue of network tasks from the stored wallets when it is constructed, then
 * runs the tasks one at a time. The constructor fills a LinkedHashMap from each task to its
 * parameters in a fixed order. First comes at most one backup upload, then per-wallet transaction
 * uploads chosen by the action, then pending and failed Stripe updates, then pending and failed
 * Satispay packet requests, and a logout task last. executeNextTask starts the next entry. Each
 * success callback parses the JSON reply, hands it to the context when it is a
 * SendTransactionsManagerResponder, and posts executeNextTask again; failure callbacks only
 * report.
 */
package it.garnotix.myapplication.transactions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.login.LogoutTask;
import it.garnotix.myapplication.login.LogoutTaskParameters;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketForKoTask;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketForKoTaskResponder;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTask;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskResponder;
import it.garnotix.myapplication.stripe.StripeUpdateWalletStatusKoTask;
import it.garnotix.myapplication.stripe.StripeUpdateWalletStatusKoTaskCallback;
import it.garnotix.myapplication.stripe.StripeUpdateWalletStatusKoTaskParameters;
import it.garnotix.myapplication.stripe.StripeUpdateWalletTask;
import it.garnotix.myapplication.stripe.StripeUpdateWalletTaskCallback;
import it.garnotix.myapplication.stripe.StripeUpdateWalletTaskParameters;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.SatispayPendingTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Every task built here gets this instance as its callback, so each task's outcome returns to one
 * of these methods, and that decides whether the queue moves on.
 */
public class SendTransactionsManager implements SendTransactionsObserver, StripeUpdateWalletTaskCallback, SatispayGetNewPacketTaskResponder, StripeUpdateWalletStatusKoTaskCallback, SatispayGetNewPacketForKoTaskResponder {

    private static final String LOG_TAG = "SendTransactionsManager";
    /**
     * Held weakly so the manager does not keep the context from being collected; when it has been
     * cleared, or is not a SendTransactionsManagerResponder, every notification below is skipped.
     */
    private final WeakReference<Context> contextWeakReference;
    /**
     * Reported back with queue start, queue end and failure notifications so the responder can
     * tell which run they belong to.
     */
    private final SendTransactionsTaskAction action;

    /**
     * Single-pass cursor over the task map; the map itself is not kept, so each entry is executed
     * at most once and a finished queue cannot be restarted on this instance.
     */
    private final Iterator<Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder>> iterator;

    private final Handler uiHandler;
    /**
     * Becomes true on the first executeNextTask that finds a task, so onTaskQueueStarted is sent
     * once; with an empty queue it stays false and only onTaskQueueTerminated is sent.
     */
    private boolean queueStarted;

    public SendTransactionsManager(Context context, DBManager dbManager, SendTransactionsTaskFields fields) {
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.queueStarted = false;
        this.contextWeakReference = new WeakReference<>(context);
        this.action = fields.getAction();

        // Mode 0 is Context.MODE_PRIVATE; these preferences are passed to the tasks and supply the
        // access token and mobile uid read below.
        SharedPreferences prefs = context.getSharedPreferences("myPreferences", 0);
        List<Wallet> allWallets = dbManager.getAllWallets();
        // The sorted order decides the order of tasks within every group below, so wallets with a
        // corrupted transaction are handled after the others.
        LinkedHashSet<Wallet> walletList = sortWallets(allWallets, dbManager);

        // Insertion order is execution order, because executeNextTask walks this map's entry set
        // from the start.
        Map<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> asyncTaskMap = new LinkedHashMap<>();

        if (fields.getAction().equals(SendTransactionsTaskAction.SEND_BACKUP_TRANSACTIONS)) {
            for (Wallet wallet : walletList) {
                CachedTransactionDTO[] cachedTransactionDTOArray = dbManager.getBackupAccessPackets(wallet.getId());
                if (cachedTransactionDTOArray != null && cachedTransactionDTOArray.length > 0) {
                    Log.d(LOG_TAG, "BackupTransaction contains " + cachedTransactionDTOArray.length + " transactions for walletId " + wallet.getId());
                    SendBackupTransactionsTask sendBackupTransactionsTask = new SendBackupTransactionsTask(context, this);
                    asyncTaskMap.put(sendBackupTransactionsTask, new SendBackupTransactionsTaskParameters(
                            cachedTransactionDTOArray, prefs, wallet));
                    // Stops at the first wallet, in sorted order, that has backup packets, so this
                    // manager queues at most one backup upload and ignores backups held for later
                    // wallets.
                    break;
                }
            }
        }

        for (Wallet wallet : walletList) {
            // Transactions are matched to the wallet by location code and merchant id, not by
            // wallet id, and are fetched for every action even when the case below does not use
            // them.
            List<Transazione> transactions = dbManager.getAllTransactionsByLocationCodeAndMerchantId(wallet.getLocationCode(), wallet.getMerchantId());
            switch (fields.getAction()) {
                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
                    // The cast requires the fields object to be a
                    // TappedFreeDrinksNotificationFields whenever the action is this value; any
                    // other subclass throws ClassCastException here.
                    long walletTappedId = ((TappedFreeDrinksNotificationFields) fields).getTappedNotificationWalletId();

                    // Only the tapped wallet and wallets with a corrupted transaction get a task;
                    // the tapped one is sent even with no transactions. Example: tapped id 7,
                    // wallets 5 (clean), 7 (clean) and 9 (corrupted) give tasks for 7 and 9 only.
                    if (walletTappedId == wallet.getId() || walletHasACorruptedTransaction(wallet, dbManager)) {
                        SendTransactionsTask sendTransactionsTask = new SendTransactionsTask(context, fields, this);
                        asyncTaskMap.put(sendTransactionsTask, new SendTransactionsTaskParameters(transactions, prefs, wallet));
                    }
                    break;
                case TAPPED_BONUS_NOTIFICATION:
                    long walletBonusTappedId = ((TappedBonusNotificationFields) fields).getTappedNotificationWalletId();

                    // Same rule as the free-drinks case, but the id comes from
                    // TappedBonusNotificationFields, which the fields object must be for this
                    // action.
                    if (walletBonusTappedId == wallet.getId() || walletHasACorruptedTransaction(wallet, dbManager)) {
                        SendTransactionsTask sendTransactionsTask = new SendTransactionsTask(context, fields, this);
                        asyncTaskMap.put(sendTransactionsTask, new SendTransactionsTaskParameters(transactions, prefs, wallet));
                    }
                    break;
                case SEND_TRANSACTIONS_BEFORE_LOGOUT:
                    // Before logout a wallet is sent when it has stored transactions or its
                    // 63-byte access packet is still the default type, so that wallet is synced
                    // even with nothing to upload.
                    if (transactions.size() > 0 || walletHasDefaultExtendedAccessPacket(wallet)) {
                        SendTransactionsTask sendTransactionsTask = new SendTransactionsTask(context, fields, this);
                        asyncTaskMap.put(sendTransactionsTask, new SendTransactionsTaskParameters(transactions, prefs, wallet));
                    }
                    break;
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                case PERCENT_PROMOTION_DEACTIVATION:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                case SYNC_ON_APP_OPENING:
                case INVALID_PACKET_FOUND:
                    // These actions queue a task for every wallet even when its transaction list
                    // is empty, so each wallet is synced with the server.
                    SendTransactionsTask sendTransactionsTask = new SendTransactionsTask(context, fields, this);
                    asyncTaskMap.put(sendTransactionsTask, new SendTransactionsTaskParameters(transactions, prefs, wallet));
                    break;
                default:
                    // Any other action skips wallets with no stored transactions.
                    if (transactions.size() > 0) {
                        SendTransactionsTask sendTransactionsTask2 = new SendTransactionsTask(context, fields, this);
                        asyncTaskMap.put(sendTransactionsTask2, new SendTransactionsTaskParameters(transactions, prefs, wallet));
                    }
                    break;
            }
        }

        for (Wallet wallet : walletList) {
            List<StripePendingTransaction> pendingTransactionList = dbManager.findAllStripePendingTransactions(wallet.getId());
            // Token and uid are read again for each wallet from the same preferences; every task
            // therefore carries whatever is stored at construction time, not at execution time.
            String accessToken = Util.getStoredAccessToken(prefs);
            String mobileUid = Util.getStoredMobileUid(prefs);

            for (StripePendingTransaction pendingTransaction : pendingTransactionList) {
                StripeUpdateWalletTask stripeUpdateWalletTask = new StripeUpdateWalletTask(context, pendingTransaction, this);
                // The stored payment status is sent as it is for each pending Stripe payment of
                // this wallet.
                StripeUpdateWalletTaskParameters parameters = new StripeUpdateWalletTaskParameters(accessToken, pendingTransaction.getPaymentId(), pendingTransaction.getPaymentStatus(), mobileUid, wallet.getId());
                asyncTaskMap.put(stripeUpdateWalletTask, parameters);
            }
        }

        for (Wallet wallet : walletList) {
            List<StripeKoTransaction> koTransactionList = dbManager.findAllStripeKoTransactions(wallet.getId());
            String accessToken = Util.getStoredAccessToken(prefs);
            String mobileUid = Util.getStoredMobileUid(prefs);

            for (StripeKoTransaction koTransaction : koTransactionList) {
                StripeUpdateWalletStatusKoTask stripeUpdateWalletStatusKoTask = new StripeUpdateWalletStatusKoTask(context, koTransaction, this);
                // Every failed Stripe transaction is reported with the literal status "OK" rather
                // than its own stored status.
                StripeUpdateWalletStatusKoTaskParameters parameters = new StripeUpdateWalletStatusKoTaskParameters(accessToken, koTransaction.getPaymentId(), "OK", mobileUid, wallet.getId());
                asyncTaskMap.put(stripeUpdateWalletStatusKoTask, parameters);
            }
        }

        for (Wallet wallet : walletList) {
            List<SatispayPendingTransaction> pendingTransactionList = dbManager.findAllSatispayPendingTransactions(wallet.getId());

            String accessToken = Util.getStoredAccessToken(prefs);
            String mobileUid = Util.getStoredMobileUid(prefs);

            for (SatispayPendingTransaction pendingTransaction : pendingTransactionList) {
                SatispayGetNewPacketTaskParameters parameters = new SatispayGetNewPacketTaskParameters(accessToken, pendingTransaction.getChargeId(), mobileUid, wallet.getId(), pendingTransaction.getRechargeAmount());
                // The same parameters object goes to the task's constructor and into the map, and
                // executeNextTask later passes the map value to execute.
                SatispayGetNewPacketTask satispayGetNewPacketTask = new SatispayGetNewPacketTask(context, parameters, this, 0);
                asyncTaskMap.put(satispayGetNewPacketTask, parameters);
            }
        }

        for (Wallet wallet : walletList) {
            List<SatispayKoTransaction> koTransactionList = dbManager.findAllSatispayKoTransactions(wallet.getId());

            String accessToken = Util.getStoredAccessToken(prefs);
            String mobileUid = Util.getStoredMobileUid(prefs);

            for (SatispayKoTransaction koTransaction : koTransactionList) {
                // Failed Satispay entries reuse the pending-request parameters type, filled with
                // the payment id and amount where pending entries use the charge id and recharge
                // amount.
                SatispayGetNewPacketTaskParameters parameters = new SatispayGetNewPacketTaskParameters(accessToken, koTransaction.getPaymentId(), mobileUid, wallet.getId(), koTransaction.getAmount());
                SatispayGetNewPacketForKoTask satispayGetNewPacketForKoTask = new SatispayGetNewPacketForKoTask(context, koTransaction, this, 0);
                asyncTaskMap.put(satispayGetNewPacketForKoTask, parameters);
            }
        }

        // Added after every other group so logout runs only once all uploads and payment updates
        // ahead of it have succeeded and advanced the queue.
        if (fields.getAction() == SendTransactionsTaskAction.SEND_TRANSACTIONS_BEFORE_LOGOUT) {
            LogoutTask logoutTask = new LogoutTask(context);
            asyncTaskMap.put(logoutTask, new LogoutTaskParameters(prefs, dbManager));
        }

        // The constructor runs no task; all database reads happen here on the calling thread, and
        // nothing is sent until the owner calls executeNextTask.
        this.iterator = asyncTaskMap.entrySet().iterator();
    }

    /**
     * Puts wallets without a corrupted transaction first and the rest after, each half in the
     * original order; the set also drops repeated wallets. Example: A (corrupted), B, C become B,
     * C, A. Each wallet's transactions are queried twice, once per pass.
     */
    private LinkedHashSet<Wallet> sortWallets(List<Wallet> walletList, DBManager dbManager) {
        LinkedHashSet<Wallet> wallets = new LinkedHashSet<>();
        for (Wallet wallet : walletList) {
            boolean wCT = walletHasACorruptedTransaction(wallet, dbManager);
            if (!wCT)
                wallets.add(wallet);
        }
        for (Wallet wallet : walletList) {
            boolean wCT = walletHasACorruptedTransaction(wallet, dbManager);
            if (wCT)
                wallets.add(wallet);
        }
        return wallets;
    }

    /**
     * Returns true as soon as one transaction's packet parses to a type other than the 40-byte or
     * 63-byte lengths; a wallet with no transactions is never counted as corrupted.
     */
    private boolean walletHasACorruptedTransaction(Wallet wallet, DBManager dbManager) {
        List<Transazione> transactions = dbManager.getAllTransactionsByLocationCodeAndMerchantId(wallet.getLocationCode(), wallet.getMerchantId());
        if (transactions.size() > 0) {
            for (Transazione t : transactions) {
                AccessPacketType type = AccessPacketParserBuilder.getPacketType(t.getPacket());
                switch (type) {
                    case LENGTH_40_BYTES:
                    case LENGTH_63_BYTES:
                        break;
                    default:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * True when the wallet's stored 63-byte access packet parses to the default 63-byte type; used
     * only by the before-logout case.
     */
    private boolean walletHasDefaultExtendedAccessPacket(Wallet wallet) {
        String extAP = wallet.getAccessPacket63bytes();
        AccessPacketType type = AccessPacketParserBuilder.getPacketType(extAP);
        return type.equals(AccessPacketType.DEFAULT_PACKET_63_BYTES);
    }

    /**
     * Synchronized so the check of hasNext and the call to next happen as one step when calls come
     * from different threads. Each call starts exactly one task; after the last task, every
     * further call sends onTaskQueueTerminated again.
     */
    public synchronized void executeNextTask() {
        if (iterator.hasNext()) {
            if (!this.queueStarted) {
                this.queueStarted = true;

                if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
                    ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskQueueStarted(this.action);
            }

            Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry = iterator.next();
            // Execution is asynchronous; the result comes back through one of the callback methods
            // below, and only the success paths call this method again.
            entry.getKey().execute(entry.getValue());
        } else if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskQueueTerminated(this.action);
    }

    @Override
    public void sendBackupTransactionsTaskSuccessful(String responseAsString) {
        Log.d(LOG_TAG, "sendBackupTransactionsTaskSuccessful");
        TransactionsResponseWithRechargeListDTO response;
        try {
            // A reply that Gson cannot map is handled like a failed task: it is reported as an
            // exception and the queue does not move on.
            response = new Gson().fromJson(responseAsString, TransactionsResponseWithRechargeListDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            sendBackupTransactionsTaskFailedWithException(e);
            return;
        }

        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onBackupTransactionsResponseDataAvailable(response);

        // Posting to the main looper lets this callback return before the next task starts, and
        // makes every later executeNextTask run on the main thread.
        this.uiHandler.post(this::executeNextTask);
    }

    @Override
    public void sendBackupTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "sendBackupTransactionsTaskFailedWithHttpStatusCode: " + httpStatusCode);
        // The queue stops here: no later task runs unless the responder calls executeNextTask
        // again.
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, this.action);
    }

    @Override
    public void sendBackupTransactionsTaskFailedWithException(Exception exception) {
        Log.d(LOG_TAG, "sendBackupTransactionsTaskFailedWithException: " + exception.getMessage());
        // The flag is true for the backup task and also for the Stripe and Satispay failures
        // below; only the transactions-upload failure passes false.
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(exception, true, this.action);
    }

    @Override
    public void sendTransactionsTaskSuccessful(String responseAsString, SendTransactionsTaskFields fields) {
        Log.d(LOG_TAG, "sendTransactionsTaskSuccessful()");
        TransactionsResponseWithRechargeListDTO response;
        try {
            response = new Gson().fromJson(responseAsString, TransactionsResponseWithRechargeListDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping");
            // Reuses the exception path so a mapping failure and a network failure look the same
            // to the responder.
            sendTransactionsTaskFailedWithException(e);
            return;
        }

        // The fields object is passed on as well, so the responder can read the action-specific
        // data such as the tapped wallet id.
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTransactionsResponseDataAvailable(response, fields);

        this.uiHandler.post(this::executeNextTask);
    }

    @Override
    public void sendTransactionsTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "sendTransactionsTaskFailedWithHttpStatusCode" + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, this.action);
    }

    @Override
    public void sendTransactionsTaskFailedWithException(Exception exception) {
        Log.e(LOG_TAG, "sendTransactionsTaskFailedWithException: " + exception.getMessage());
        // Passes false, which lets the responder tell this upload failure apart from every other
        // failing task.
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(exception, false, this.action);
    }

    @Override
    public void stripeUpdateWalletExecutedSuccessfully(String responseAsString, StripePendingTransaction pendingTransaction) {
        Log.d(LOG_TAG, "stripeUpdateWalletExecutedSuccessfully");
        StripeUpdateWalletResponseDTO response;
        try {
            // Stripe pending and failed updates both map to StripeUpdateWalletResponseDTO.
            response = new Gson().fromJson(responseAsString, StripeUpdateWalletResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            stripeUpdateWalletFailedWithException(e);
            return;
        }

        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onStripePendingTransactionsResponseAvailable(response, pendingTransaction);

        this.uiHandler.post(this::executeNextTask);
    }

    @Override
    public void stripeUpdateWalletFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "stripeUpdateWalletFailedWithHttpStatusCode: " + httpStatusCode);
        // Like every failure callback, this stops the queue and reports the manager's action, not
        // the Stripe payment involved.
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, this.action);
    }

    @Override
    public void stripeUpdateWalletFailedWithException(Exception exception) {
        Log.d(LOG_TAG, "stripeUpdateWalletFailedWithException: " + exception.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(exception, true, this.action);
    }

    @Override
    public void satispayGetNewPacketStarted() {

    }

    @Override
    public void satispayGetNewPacketStatusCode(int statusCode) {

    }

    @Override
    public void stripeUpdateWalletStatusKoExecutedSuccessfully(String responseAsString, StripeKoTransaction koTransaction) {
        Log.d(LOG_TAG, "stripeUpdateWalletStatusKoExecutedSuccessfully");
        StripeUpdateWalletResponseDTO response;
        try {
            response = new Gson().fromJson(responseAsString, StripeUpdateWalletResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            // A reply that cannot be mapped is reported as an exception and does not advance the
            // queue.
            stripeUpdateWalletStatusKoFailedWithException(e);
            return;
        }

        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onStripeStatusKoTransactionsResponseAvailable(response, koTransaction);

        this.uiHandler.post(this::executeNextTask);
    }

    @Override
    public void stripeUpdateWalletStatusKoFailedWithHttpStatusCode(int httpStatusCode) {
        Log.d(LOG_TAG, "stripeUpdateWalletStatusKoFailedWithHttpStatusCode: " + httpStatusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(httpStatusCode, this.action);
    }

    @Override
    public void stripeUpdateWalletStatusKoFailedWithException(Exception exception) {
        Log.d(LOG_TAG, "stripeUpdateWalletStatusKoFailedWithException: " + exception.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(exception, true, this.action);
    }

    @Override
    public void satispayGetNewPacketException(Exception exception) {

    }

    @Override
    public void satispayGetNewPacketForKoException(Exception exception) {
        // Shared by both Satispay paths: mapping failures of pending and of failed-transaction
        // replies come here, are logged under this name and are reported with the flag set to
        // true.
        Log.d(LOG_TAG, "satispayGetNewPacketException: " + exception.getMessage());
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithException(exception, true, this.action);
    }

    @Override
    public void satispayGetNewPacketExecuted(String responseAsString, SatispayGetNewPacketTaskParameters parameters, int statusCode) {
        Log.d(LOG_TAG, "satispayGetNewPacketExecuted");
        // The reply is parsed only when a responder exists; otherwise the queue still moves on
        // without parsing it.
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            SatispayGetNewPacketResponseDTO response;
            try {
                Type responseType = new TypeToken<SatispayGetNewPacketResponseDTO>() {
                }.getType();
                response = new Gson().fromJson(responseAsString, responseType);
            } catch (Exception e) {
                // A mapping failure goes through the failed-transaction exception handler and
                // returns before the next task is posted, so the queue stops.
                satispayGetNewPacketForKoException(e);
                return;
            }

            ((SendTransactionsManagerResponder) contextWeakReference.get()).onSatispayGetNewPacketResponseAvailable(response, parameters);
        }
        // Reached both after the responder has been told and when there is no responder, so this
        // Satispay task never blocks the queue once its reply arrives.
        this.uiHandler.post(this::executeNextTask);
    }

    @Override
    public void satispayGetNewPacketForKoStatusCode(int statusCode) {
        // Reported to the responder as an HTTP status failure, which stops the queue.
        Log.d(LOG_TAG, "satispayGetNewPacketStatusCode: " + statusCode);
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder)
            ((SendTransactionsManagerResponder) contextWeakReference.get()).onTaskFailedWithHttpStatusCode(statusCode, this.action);
    }

    @Override
    public void satispayGetNewPacketForKoExecuted(String responseAsString, SatispayKoTransaction koTransaction, int statusCode) {
        Log.d(LOG_TAG, "satispayGetNewPacketForKoExecuted");
        if (contextWeakReference.get() instanceof SendTransactionsManagerResponder) {
            SatispayGetNewPacketResponseDTO response;
            try {
                Type responseType = new TypeToken<SatispayGetNewPacketResponseDTO>() {
                }.getType();
                response = new Gson().fromJson(responseAsString, responseType);
            } catch (Exception e) {
                // As for pending requests, a reply that cannot be mapped stops the queue.
                satispayGetNewPacketForKoException(e);
                return;
            }

            ((SendTransactionsManagerResponder) contextWeakReference.get()).onSatispayGetKoTransactionResponseAvailable(response, koTransaction);
        }
        this.uiHandler.post(this::executeNextTask);
    }
}
