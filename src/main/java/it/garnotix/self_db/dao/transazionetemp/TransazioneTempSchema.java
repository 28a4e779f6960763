package it.garnotix.self_db.dao.transazionetemp;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Because of AUTOINCREMENT, Ids freed by retainLastTwenty or deleteAll are never handed out again.
 */
public class TransazioneTempSchema {
    private static final String TAG = "TransazioneTempSchema";

    /**
     * Same columns and order as Transazione; the Id is what P2PBonusComplementaryRecord rows point
     * to.
     */
    private static final String QUERY_TABLE_CREATE = "create table " + TransazioneTempEntry.TABLE_NAME + " ("
            + TransazioneTempEntry.ID_COLUMN_NAME + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TransazioneTempEntry.ACCOUNT_ID_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.TRANSACTION_TYPE_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.TRANSACTION_ID_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.TIMESTAMP_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.MERCHANT_ID_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.ITEM_CODE_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.ITEM_PRICE_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.MACHINE_CODE_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.GEO_CODE_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.DISCOUNT_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.BALANCE_COLUMN_NAME + " INTEGER, "
            + TransazioneTempEntry.CRYPTED_HASH_CODE_COLUMN_NAME + " TEXT, "
            + TransazioneTempEntry.PACKET_COLUMN_NAME + " TEXT, "
            + TransazioneTempEntry.POLICY_COLUMN_NAME + " INTEGER"
            + ");";

    /**
     * IF EXISTS lets the drop run on a fresh database as well.
     */
    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + TransazioneTempEntry.TABLE_NAME;

    /**
     * The table is dropped first, so calling this wipes the stored list (and, through the foreign
     * key, the P2P records of its rows).
     */
    public static void onCreate(SQLiteDatabase db) {
        // Create has no IF NOT EXISTS, so without this drop it would fail on an existing table.
        db.execSQL(QUERY_TABLE_DROP);
        Log.d(TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
