/*
 * Holds the SQL that drops and creates the pending Satispay table, built from the Entry names so
 * that the schema and the DAO spell the table and its columns alike.
 */
package it.garnotix.self_db.dao.satispay_transaction;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SatispayPendingTransactionSchema {
    private static final String LOG_TAG = "SatispayPendTranSchema";

    /**
     * As INTEGER PRIMARY KEY, primary_key is the rowid, so an insert that leaves it out gets a key
     * automatically; without AUTOINCREMENT, the key of a deleted highest row can be reused.
     */
    private static final String QUERY_TABLE_CREATE =
            "create table " + SatispayPendingTransactionEntry.TABLE_NAME + " ("
                    + SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " INTEGER PRIMARY KEY,"
                    + SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME + " INTEGER,"
                    + SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME + " TEXT,"
                    + SatispayPendingTransactionEntry.AMOUNT_COLUMN_NAME + " INTEGER"
                    + ");";

    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + SatispayPendingTransactionEntry.TABLE_NAME;

    /**
     * Drops any existing table before creating it, so calling this deletes all pending rows.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(QUERY_TABLE_DROP);
        Log.i(LOG_TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
