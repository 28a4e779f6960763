package it.garnotix.self_db.dao.notification;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NotificationSchema {
    private static final String TAG = "NotificationSchema";

    /**
     * The column order here is the one NotificationDAO.createFromCursor reads by index, also for
     * its SELECT * queries.
     */
    private static final String QUERY_TABLE_CREATE = "create table Notification ("
            + "NotificationPrimaryKey INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "Title TEXT, "
            + "MerchantMessage TEXT, "
            + "DatedMessage TEXT, "
            + "Type INTEGER, "
            + "Amount INTEGER, "
            + "Read INTEGER, "
            + "Used INTEGER, "
            + "merchantName TEXT, "
            + "WalletId INTEGER, "
            + "Timestamp TEXT, "
            + "rechargeId INTEGER, "
            + "merchantId INTEGER"
            + ");";

    /**
     * IF EXISTS lets the drop run on a fresh database as well.
     */
    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS Notification";

    /**
     * The table is dropped first, so calling this wipes any stored notifications.
     */
    public static void onCreate(SQLiteDatabase db) {
        // Create has no IF NOT EXISTS, so without this drop it would fail on an existing table.
        db.execSQL(QUERY_TABLE_DROP);
        Log.d(TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }

    /**
     * Version 10 adds the merchant id, which P2P notifications use to pick the wallet; ADD appends
     * it as the last column, where createFromCursor reads it. Older rows get NULL, read back as 0.
     */
    public static void onUpdateFromNineToTen(SQLiteDatabase db) {
        // ADD fails if the column already exists. A table made by onCreate already has merchantId,
        // so this must run only on a version-9 table.
        final String SQL_QUERY = "ALTER TABLE Notification ADD merchantId INTEGER";
        Log.d(TAG, "Executing: " + SQL_QUERY);
        db.execSQL(SQL_QUERY);
    }
}
