package it.garnotix.self_db.model;

/**
 * Links a P2P credit (its recharge id) to the TransazioneTemp row that shows it and to the other
 * user's mail.
 */
public class P2PBonusComplementaryRecord {
    /**
     * Boxed, so it may be null, while the linked row id is always a primitive.
     */
    private final Long rechargeId;
    /**
     * Holds the same value as TransazioneTemp.getId() for the row that shows this credit.
     */
    private final long transactionRecordId;
    private final String pairedMail;

    public P2PBonusComplementaryRecord(Long rechargeId, long transactionRecordId, String pairedMail) {
        this.rechargeId = rechargeId;
        this.transactionRecordId = transactionRecordId;
        this.pairedMail = pairedMail;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public long getTransactionRecordId() {
        return transactionRecordId;
    }

    public String getPairedMail() {
        return pairedMail;
    }
}
