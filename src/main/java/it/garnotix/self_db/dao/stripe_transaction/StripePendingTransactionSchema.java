package it.garnotix.self_db.dao.stripe_transaction;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StripePendingTransactionSchema {
    private static final String LOG_TAG = "StripePendTranSchema";

    /**
     * The column order here is the one StripePendingTransactionDAO.createFromCursor reads by index,
     * also for its SELECT * queries. creation_date holds epoch milliseconds.
     */
    private static final String QUERY_TABLE_CREATE = "create table stripe_pending_recharge ("
            + "primary_key INTEGER PRIMARY KEY,"
            + "user_id INTEGER,"
            + "wallet_id INTEGER,"
            + "payment_id TEXT,"
            + "payment_status TEXT,"
            + "amount INTEGER,"
            + "creation_date INTEGER"
            + ");";

    /**
     * IF EXISTS lets the drop run on a fresh database as well.
     */
    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS stripe_pending_recharge";

    /**
     * Drops any existing table before creating it, so calling this deletes all pending rows.
     */
    public static void onCreate(SQLiteDatabase db) {
        // Create has no IF NOT EXISTS, so without this drop it would fail on an existing table.
        db.execSQL(QUERY_TABLE_DROP);
        Log.i(LOG_TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
