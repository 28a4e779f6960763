package it.garnotix.self_db.dao.transazione;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Because of AUTOINCREMENT, an Id is never handed out again after its row is deleted, until the
 * sequence is reset.
 */
public class TransazioneSchema {
    private static final String TAG = "TransazioneSchema";

    /**
     * The column order here is the one TransazioneDAO.createFromCursor reads by index. Id is
     * AUTOINCREMENT, so its sequence lives in SQLITE_SEQUENCE, which TransazioneDAO.deleteAll resets.
     */
    private static final String QUERY_TABLE_CREATE = "create table Transazione ("
            + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Account_Id INTEGER, "
            + "Transaction_Type INTEGER, "
            + "Transaction_id INTEGER, "
            + "Timestamp INTEGER, "
            + "Merchant_id INTEGER, "
            + "Item_Code INTEGER, "
            + "Item_price INTEGER, "
            + "Machine_code INTEGER, "
            + "Geo_Code INTEGER, "
            + "Discount INTEGER, "
            + "Balance INTEGER, "
            + "Crypted_Hash_code TEXT, "
            + "Packet TEXT, "
            + "Policy INTEGER"
            + ");";

    /**
     * IF EXISTS lets the drop run on a fresh database as well.
     */
    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS Transazione";

    /**
     * The table is dropped first, so calling this wipes any stored transactions.
     */
    public static void onCreate(SQLiteDatabase db) {
        // Create has no IF NOT EXISTS, so without this drop it would fail on an existing table.
        db.execSQL(QUERY_TABLE_DROP);
        Log.d(TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
