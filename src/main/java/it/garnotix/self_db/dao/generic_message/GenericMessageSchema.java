package it.garnotix.self_db.dao.generic_message;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GenericMessageSchema {
    private static final String LOG_TAG = "GenericMessageSchema";

    /**
     * One row per generic message id already shown to the user.
     */
    private static final String QUERY_TABLE_CREATE = "create table " + GenericMessageEntry.TABLE_NAME + " ("
            + GenericMessageEntry.PRIMARY_KEY_COLUMN_NAME + " INTEGER PRIMARY KEY,"
            + GenericMessageEntry.MESSAGE_ID_COLUMN_NAME + " INTEGER"
            + ");";

    /**
     * IF EXISTS lets the drop run on a fresh database as well.
     */
    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + GenericMessageEntry.TABLE_NAME;

    /**
     * Drops any existing table before creating it, so calling this forgets every message id.
     */
    public static void onCreate(SQLiteDatabase db) {
        // Create has no IF NOT EXISTS, so without this drop it would fail on an existing table.
        db.execSQL(QUERY_TABLE_DROP);
        Log.i(LOG_TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
