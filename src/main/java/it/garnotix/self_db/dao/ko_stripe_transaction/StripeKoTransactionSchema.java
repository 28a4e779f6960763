/*
 * Builds the stripe_ko_recharge table with its columns in the same order as the positions in
 * StripeKoTransactionEntry, which the DAO's SELECT * reads depend on.
 */
package it.garnotix.self_db.dao.ko_stripe_transaction;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StripeKoTransactionSchema {

    private static final String LOG_TAG = "StripeKoTranSchema";

    private static final String QUERY_TABLE_CREATE = "create table "+
             StripeKoTransactionEntry.TABLE_NAME + " ("+
             StripeKoTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " INTEGER PRIMARY KEY,"+
             StripeKoTransactionEntry.WALLET_ID_COLUMN_NAME + " INTEGER,"+
             StripeKoTransactionEntry.PAYMENT_ID_COLUMN_NAME + " TEXT"+"," +
             StripeKoTransactionEntry.AMOUNT_COLUMN_NAME + " INTEGER"+", " +
             StripeKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME + " INTEGER" +
             " );";

    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + StripeKoTransactionEntry.TABLE_NAME;

    public static void onCreate(SQLiteDatabase db) {
        // Dropping first makes onCreate a reset: any existing rows are lost, and a second call
        // leaves one empty table instead of failing on a duplicate create.
        db.execSQL(QUERY_TABLE_DROP);
        Log.i(LOG_TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }

}
