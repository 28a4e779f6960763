/*
 * Column names and the few indices the temp DAO reads, shared with the temp schema.
 */
package it.garnotix.self_db.dao.transazionetemp;

/**
 * The temporary table keeps the same columns as Transazione, for the transaction list; each
 * *_COLUMN_INDEX must match the create statement and the DAO's column list.
 */
public class TransazioneTempEntry {

    /**
     * TABLE_NAME and ID_COLUMN_NAME are public because P2PBonusComplementaryRecordSchema, in
     * another package, uses them for its foreign key.
     */
    public static final String TABLE_NAME = "TransazioneTemp";

    public static final String ID_COLUMN_NAME = "Id";
    /**
     * Id is created first, so its index is 0.
     */
    static final int ID_COLUMN_INDEX = 0;
    static final String ACCOUNT_ID_COLUMN_NAME = "Account_Id";
    static final String TRANSACTION_TYPE_COLUMN_NAME = "Transaction_Type";
    /**
     * Transaction_Type follows Account_Id (index 1), so it is 2; Timestamp comes after
     * Transaction_id (3), so it is 4.
     */
    static final int TRANSACTION_TYPE_COLUMN_INDEX = 2;
    static final String TRANSACTION_ID_COLUMN_NAME = "Transaction_id";
    static final String TIMESTAMP_COLUMN_NAME = "Timestamp";
    static final int TIMESTAMP_COLUMN_INDEX = 4;
    static final String MERCHANT_ID_COLUMN_NAME = "Merchant_id";
    static final String ITEM_CODE_COLUMN_NAME = "Item_Code";
    static final String ITEM_PRICE_COLUMN_NAME = "Item_price";
    /**
     * Item_price is 7, after Merchant_id (5) and Item_Code (6).
     */
    static final int ITEM_PRICE_COLUMN_INDEX = 7;
    static final String MACHINE_CODE_COLUMN_NAME = "Machine_code";
    static final String GEO_CODE_COLUMN_NAME = "Geo_Code";
    static final String DISCOUNT_COLUMN_NAME = "Discount";
    static final String BALANCE_COLUMN_NAME = "Balance";
    static final String CRYPTED_HASH_CODE_COLUMN_NAME = "Crypted_Hash_code";
    static final String PACKET_COLUMN_NAME = "Packet";
    static final String POLICY_COLUMN_NAME = "Policy";
}
