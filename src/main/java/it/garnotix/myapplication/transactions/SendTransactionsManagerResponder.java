/*
 * Receives everything a SendTransactionsManager reports: queue start and end, parsed replies for
 * each task kind paired with the item they belong to, and failures. The manager calls these
 * methods on its context only when that context implements this interface, and a failure means the
 * queue has stopped.
 */
package it.garnotix.myapplication.transactions;

import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;

public interface SendTransactionsManagerResponder {

    void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO response);

    void onTaskFailedWithHttpStatusCode(int httpStatusCode, SendTransactionsTaskAction action);

    /**
     * The flag is false only for the per-wallet transactions upload; backup, Stripe and Satispay
     * failures all pass true.
     */
    void onTaskFailedWithException(Exception exception, boolean isBackupTransactionsTask, SendTransactionsTaskAction action);

    /**
     * Despite its name, the second argument is the full fields object of the run, not just its
     * action.
     */
    void onTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO response, SendTransactionsTaskFields action);

    /**
     * Sent once, before the first task runs; an empty queue sends only onTaskQueueTerminated.
     */
    void onTaskQueueStarted(SendTransactionsTaskAction action);

    void onTaskQueueTerminated(SendTransactionsTaskAction action);

    void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO response, StripePendingTransaction pendingTransaction);

    void onStripeStatusKoTransactionsResponseAvailable(StripeUpdateWalletResponseDTO response, StripeKoTransaction koTransaction);

    void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO response, SatispayGetNewPacketTaskParameters parameters);

    void onSatispayGetKoTransactionResponseAvailable(SatispayGetNewPacketResponseDTO response, SatispayKoTransaction koTransaction);
}
