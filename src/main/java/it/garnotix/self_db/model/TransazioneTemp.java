package it.garnotix.self_db.model;

/**
 * A row of the temporary transaction list, with the fields the list shows.
 */
public class TransazioneTemp {
    private final long id;
    private final int transaction_type;
    private final long timestamp;
    private final long itemPrice;

    /**
     * The id is a long, unlike Transazione's int id, so ids from the two classes are not
     * interchangeable without a cast.
     */
    public TransazioneTemp(long id, int transaction_type, long timestamp, long itemPrice) {
        this.id = id;
        this.transaction_type = transaction_type;
        this.timestamp = timestamp;
        this.itemPrice = itemPrice;
    }

    /**
     * The row Id, which P2PBonusComplementaryRecord rows refer to.
     */
    public long getId() {
        return id;
    }

    public int getTransaction_type() {
        // The underscore name is kept as it stands; callers use this exact getter.
        return transaction_type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getItemPrice() {
        return itemPrice;
    }
}
