/*
 * Names the satispay_ko_recharge table and its columns, pairing each column name with the cursor
 * position that DAO code reads it from. Those positions follow the order in which the schema
 * declares the columns.
 */
package it.garnotix.self_db.dao.ko_satispay_transaction;

public class SatispayKoTransactionEntry{

    static final String TABLE_NAME = "satispay_ko_recharge";

    static final String PRIMARY_KEY_COLUMN_NAME = "primary_key";
    static final int PRIMARY_KEY_COLUMN_INDEX = 0;

    static final String WALLET_ID_COLUMN_NAME = "wallet_id";
    static final int WALLET_ID_COLUMN_INDEX = 1;

    static final String PAYMENT_ID_COLUMN_NAME = "payment_id";
    static final int PAYMENT_ID_COLUMN_INDEX = 2;

    static final String AMOUNT_COLUMN_NAME = "amount";
    static final int AMOUNT_COLUMN_INDEX = 3;

    static final String LAST_MODIFIED_COLUMN_NAME = "last_modified";
    static final int LAST_MODIFIED_COLUMN_INDEX = 4;

}
