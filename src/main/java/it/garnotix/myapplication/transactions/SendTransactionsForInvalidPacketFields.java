package it.garnotix.myapplication.transactions;

/**
 * Sync started because a wallet holds an invalid access packet.
 */
public class SendTransactionsForInvalidPacketFields extends SendTransactionsTaskFields {

    /**
     * This send carries only its action and no extra data.
     */
    public SendTransactionsForInvalidPacketFields() {
        super(SendTransactionsTaskAction.INVALID_PACKET_FOUND);
    }
}
