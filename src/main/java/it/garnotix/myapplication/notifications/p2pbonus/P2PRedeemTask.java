/*
 * Runs after a network call for a received peer-to-peer credit and, when the server reports
 * success, writes the outcome to the local database: it refreshes the wallet, adds a temporary
 * transaction linked to the recharge and sender, and records a notification. onPostExecute picks a
 * path from the live context: a P2PBonusRedeemer gets a callback for each outcome, otherwise
 * outcomes are only logged. Both paths share saveResults and the DBManager fetched in the
 * constructor, which is closed after processing.
 */
package it.garnotix.myapplication.notifications.p2pbonus;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.myapplication.p2p_send.P2PErrorType;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

public class P2PRedeemTask extends BaseHttpAsyncTask<P2PDTO> {

    private static final String LOG_TAG = "P2PRedeemTask";

    /**
     * Identifier of the recharge being redeemed; on a server error it is parsed with Long.valueOf
     * into the returned DTO, so it must hold a numeric string or a NumberFormatException is
     * thrown.
     */
    private final String rechargeId;
    /**
     * Template resolved once from the activity's resources; saveResults fills it with the
     * formatted amount as its only argument.
     */
    private final String localizedMessage;
    private final DBManager dbManager;

    public P2PRedeemTask(AppCompatActivity activity, String rechargeId) {
        super(activity);
        this.rechargeId = rechargeId;
        this.localizedMessage = activity.getString(R.string.recharge_received);
        this.dbManager = DBManager.getInstance(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<P2PDTO> result) {
        // The context is held weakly and may be gone; a null fails the instanceof test and falls
        // through to the logging path.
        AppCompatActivity activity = (AppCompatActivity) getContextWeakReference().get();
        if (activity instanceof P2PBonusRedeemer) {
            P2PBonusRedeemer p2PBonusRedeemer = (P2PBonusRedeemer)activity;
            processResultsForActivity(result, p2PBonusRedeemer);
        }
        else {
            processResults(result);
        }

        if (this.dbManager != null) {
            dbManager.closeDB(activity);
        }
        super.onPostExecute(result);
    }

    private void processResults(NetworkTaskResult<P2PDTO> result) {
        if(result.getException() != null) {
            Log.e(LOG_TAG, "Errore: P2PRedeemTask fallito con eccezione: " + result.getException().getMessage());
            return;
        }

        // Any non-null status code ends processing here, whatever its value.
        if(result.getHttpStatusCode() != null) {
            Log.i(LOG_TAG, "P2PRedeemTask failed with http statusCode: " + result.getHttpStatusCode());
            return;
        }

        if(result.getResults() != null) {
            String errorCode = result.getResults().getStatus();
            // A missing status is treated like the OK code; a null result body saves nothing and
            // logs nothing.
            if(errorCode == null || errorCode.equals(P2PErrorType.OK.getCode())) {
                saveResults(result.getResults());
                return;
            }

            Log.i(LOG_TAG, "P2PRedeemTask failed with errorCode: " + errorCode);
        }
    }

    private void processResultsForActivity(NetworkTaskResult<P2PDTO> result, P2PBonusRedeemer p2PBonusRedeemer) {
        if(result.getException() != null) {
            p2PBonusRedeemer.P2PRedeemTaskFailedWithException(result.getException());
            return;
        }

        if(result.getHttpStatusCode() != null) {
            p2PBonusRedeemer.P2PRedeemTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
            return;
        }

        P2PDTO results = result.getResults();
        if (results != null) {
            String errorCode = results.getStatus();
            if (errorCode == null || errorCode.equals(P2PErrorType.OK.getCode())) {
                // The callback receives the notification text, or null when there is no DBManager
                // or the wallet is not found after saving.
                p2PBonusRedeemer.P2PRedeemTaskCompletedWithResult(saveResults(results));
                return;
            }

            // The error DTO carries this recharge's id when it is handed to the redeemer.
            results.setId(Long.valueOf(rechargeId));
            p2PBonusRedeemer.P2PRedeemTaskFailedWithError(results);
        }
    }

    private String saveResults(P2PDTO result) {
        if (this.dbManager == null)
            return null;

        String allegedTransactionPacket = result.getDevicePacketV1();
        String reportPacket = result.getDevicePacketV2();
        WalletInfo walletInfo = result.getWalletInfo();
        int accountNumber = walletInfo.getAccountNumber();
        int balance = walletInfo.getBalance();
        // The wallet is refreshed first, so it stays updated even if the later lookup fails and
        // null is returned.
        dbManager.refreshWallet(accountNumber, allegedTransactionPacket, reportPacket, balance, 0);
        Long creationDate = result.getCreationDate();
        // Falls back to the current time when the server sends no creation date; the same value
        // dates both the transaction and the notification.
        long creationDateInMilliseconds = creationDate != null ? creationDate : System.currentTimeMillis();


        Transazione transazione = new Transazione(-1, accountNumber, SelfBlueTransactionType.RICEZIONE_CREDITO_P2P.getValue(), 0,
                creationDateInMilliseconds, walletInfo.getMerchantId(), 0, result.getAmount(),0, walletInfo.getLocationCode(), 0,
                balance, "", reportPacket, 0L);

        long idInsertTempTransaction = dbManager.insertTempTransaction(transazione);

        // An id of -1 means no temporary transaction row was stored, so no complementary record
        // linking the server id and sender email is written.
        if (idInsertTempTransaction != -1) {
            P2PBonusComplementaryRecord p2PBonusComplementaryRecord = new P2PBonusComplementaryRecord(result.getId(), idInsertTempTransaction, result.getSenderEmail());
            dbManager.insertP2PBonusComplementaryRecord(p2PBonusComplementaryRecord);
        }

        Wallet wallet = dbManager.findWalletById(accountNumber);
        if (wallet == null)
            return null;
        Long firebaseId = result.getId();
        long amount = result.getAmount();
        // The long amount is narrowed to int for formatting, with decimal places and currency
        // taken from the stored wallet.
        String stringAmount = Util.formatToStringAmount((int)amount, wallet.getDecimalPlaces(), wallet.getCurrency());
        String message = String.format(localizedMessage, stringAmount);
        FirebaseNotification firebaseNotification = new FirebaseNotification("", message, 3, amount, 0, 1, wallet.getName(), Long.valueOf(accountNumber), String.valueOf(creationDateInMilliseconds), firebaseId, wallet.getMerchantId());
        // Stored with the server id, account number and the wallet's merchant id before the
        // message is returned.
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);

        return message;
    }
}
