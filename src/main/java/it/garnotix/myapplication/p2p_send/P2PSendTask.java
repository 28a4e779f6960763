/*
 * Handles the reply to a peer-to-peer credit send: when the server reports success it refreshes
 * the sending wallet and stores a temporary outgoing transaction linked to the server id and the
 * sender's email. onPostExecute routes results to a P2PSender activity through its callbacks, or
 * only logs them when the live context is not one. Both paths check the exception, then the HTTP
 * status, then the DTO status, in that order, and share saveResults and the DBManager obtained in
 * the constructor.
 */
package it.garnotix.myapplication.p2p_send;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import javax.net.ssl.HttpsURLConnection;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.Transazione;

public class P2PSendTask extends BaseHttpAsyncTask<P2PDTO> {

    private static final String LOG_TAG = "P2PSendTask";

    private DBManager dbManager;
    /**
     * Email written into the complementary record for each successfully saved send.
     */
    private String senderMail;

    P2PSendTask(AppCompatActivity activity, String senderMail) {
        super(activity);
        this.senderMail = senderMail;
        this.dbManager = DBManager.getInstance(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<P2PDTO> result) {
        // A collected or non-P2PSender context leads to the logging path, which still saves a
        // successful result.
        AppCompatActivity activity = (AppCompatActivity) getContextWeakReference().get();
        if (activity instanceof P2PSender) {
            P2PSender p2PSender = (P2PSender)activity;
            processResultsForActivity(result, p2PSender);
        }
        else {
            Log.w(LOG_TAG, "Warning: l'activity non è instance di P2PSender");
            processResults(result);
        }

        super.onPostExecute(result);
    }

    private void processResults(NetworkTaskResult<P2PDTO> result) {
        if(result.getException() != null) {
            Log.e(LOG_TAG, "Errore: Task fallito per un'eccezione: " + result.getException().getMessage());
            return;
        }

        Integer httpStatusCode = result.getHttpStatusCode();
        // A null code or 200 lets processing continue; any other code, such as 404, stops here.
        if(httpStatusCode != null && httpStatusCode != HttpsURLConnection.HTTP_OK) {
            Log.i(LOG_TAG, "Task fallito con http status code: " + httpStatusCode);
            return;
        }

        P2PDTO results = result.getResults();
        if (results != null) {
            String errorCode = results.getStatus();
            // A missing status counts as OK; a null result body ends silently.
            if (errorCode == null || errorCode.equals(P2PErrorType.OK.getCode())) {
                saveResults(results);
                return;
            }

            Log.i(LOG_TAG, "Task fallito con errorCode: " + errorCode);
        }
    }

    private void processResultsForActivity(NetworkTaskResult<P2PDTO> result, P2PSender p2PSender) {
        if(result.getException() != null) {
            p2PSender.taskFailedWithException(result.getException());
            return;
        }

        Integer httpStatusCode = result.getHttpStatusCode();
        if(httpStatusCode != null && httpStatusCode != HttpsURLConnection.HTTP_OK) {
            p2PSender.connectionFailedWithHttpStatusCode(httpStatusCode);
            return;
        }

        P2PDTO results = result.getResults();
        if (results != null) {
            String errorCode = results.getStatus();
            if (errorCode == null || errorCode.equals(P2PErrorType.OK.getCode())) {
                // Saving happens before the callback, so the local database already holds the send
                // when the activity is notified.
                saveResults(results);
                p2PSender.P2PSendTaskCompletedWithResult(results);
                return;
            }

            // The error DTO goes to the activity unchanged, with whatever status the server set.
            p2PSender.taskFailedWithError(results);
        }
    }

    private void saveResults(P2PDTO result) {
        if (this.dbManager == null)
            return;

        String allegedTransactionPacket = result.getDevicePacketV1();
        String reportPacket = result.getDevicePacketV2();
        WalletInfo walletInfo = result.getWalletInfo();
        int accountNumber = walletInfo.getAccountNumber();
        int balance = walletInfo.getBalance();
        // The wallet is refreshed from the server's packets and balance before the transaction is
        // built for the same account number.
        dbManager.refreshWallet(accountNumber, allegedTransactionPacket, reportPacket, balance, 0);
        Long creationDate = result.getCreationDate();
        long creationDateInMilliseconds = creationDate != null ? creationDate : System.currentTimeMillis();

        // Recorded as an outgoing P2P credit, dated by the server's creation time or the current
        // time if none was sent.
        Transazione transazione = new Transazione(-1, accountNumber, SelfBlueTransactionType.INVIO_CREDITO_P2P.getValue(), 0,
                creationDateInMilliseconds, walletInfo.getMerchantId(), 0, result.getAmount(),0, walletInfo.getLocationCode(), 0,
                balance, "", reportPacket, 0L);

        long idInsertTempTransaction = dbManager.insertTempTransaction(transazione);

        // An id of -1 means the temporary transaction was not stored, so no complementary record
        // is written.
        if (idInsertTempTransaction != -1) {
            P2PBonusComplementaryRecord p2PBonusComplementaryRecord = new P2PBonusComplementaryRecord(result.getId(), idInsertTempTransaction, senderMail);
            dbManager.insertP2PBonusComplementaryRecord(p2PBonusComplementaryRecord);
        }

    }
}
