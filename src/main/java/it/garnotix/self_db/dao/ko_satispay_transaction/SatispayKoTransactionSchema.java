/*
 * Creates the satispay_ko_recharge table, which Database builds on a fresh install and when
 * upgrading from version 16.
 */
package it.garnotix.self_db.dao.ko_satispay_transaction;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SatispayKoTransactionSchema {
    private static final String LOG_TAG = "SatispayKoTranSchema";

    /**
     * The columns are declared in the same order as the *_COLUMN_INDEX constants, because reads
     * rely on SELECT * and positional indexes. INTEGER PRIMARY KEY makes primary_key the rowid
     * alias, filled in automatically on insert.
     */
    private static final String QUERY_TABLE_CREATE =
            "create table " + SatispayKoTransactionEntry.TABLE_NAME + " ("
                    +SatispayKoTransactionEntry.PRIMARY_KEY_COLUMN_NAME +" INTEGER PRIMARY KEY,"
                    +SatispayKoTransactionEntry.WALLET_ID_COLUMN_NAME +" INTEGER,"
                    +SatispayKoTransactionEntry.PAYMENT_ID_COLUMN_NAME +" TEXT,"
                    +SatispayKoTransactionEntry.AMOUNT_COLUMN_NAME +" INTEGER, "
                    +SatispayKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME +" INTEGER "
                    +");";

    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + SatispayKoTransactionEntry.TABLE_NAME;

    public static void onCreate(SQLiteDatabase db) {
        // Dropping first lets onCreate run even when the table already exists, but it deletes any
        // rows the table held.
        db.execSQL(QUERY_TABLE_DROP);
        Log.i(LOG_TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }

}
