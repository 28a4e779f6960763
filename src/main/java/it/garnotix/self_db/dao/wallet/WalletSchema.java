/*
 * Creates the Wallet table and upgrades older copies of it column by column, all through static
 * methods run on a database handle the caller supplies. onCreate drops any existing table and
 * builds the full current layout, whose column order matches the positions in WalletEntry. Each
 * onUpdateToDBVersion method appends the columns of one schema version with ALTER TABLE, and
 * existing rows receive the declared default. Which method runs for which version change is
 * decided by the caller.
 */
package it.garnotix.self_db.dao.wallet;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WalletSchema {
    private static final String TAG = "WalletSchema";

    /**
     * Id is a plain INTEGER with no key constraint; WalletDAO.insert supplies its value. The
     * columns appear here in WalletEntry position order, so the SELECT * reads in WalletDAO line
     * up with createFromCursor.
     */
    private static final String QUERY_TABLE_CREATE = "create table " + WalletEntry.TABLE_NAME + " ("

            + WalletEntry.COLUMN_NAME_WALLET_ID       + " INTEGER,"
            + WalletEntry.COLUMN_NAME_WALLET_NAME + " TEXT,"
            + WalletEntry.COLUMN_NAME_WALLET_BALANCE + " INTEGER, "
            + WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID + " INTEGER, "
            + WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE + " INTEGER, "
            + WalletEntry.COLUMN_NAME_WALLET_TIMESTAMP + " TEXT, "
            + WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES + " TEXT, "
            + WalletEntry.COLUMN_NAME_WALLET_CURRENCY + " TEXT, "
            + WalletEntry.COLUMN_NAME_WALLET_DECIMAL + " INTEGER, "
            + WalletEntry.COLUMN_NAME_WALLET_COUNTRY + " TEXT, "
            + WalletEntry.COLUMN_NAME_WALLET_USER_ID + " INTEGER, "
            + WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET + " TEXT "
            + "," + WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_POINTS + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_THRESHOLD + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_REWARD + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_STATUS + " INTEGER "
            + "," + WalletEntry.COLUMN_NAME_WALLET_MAX_CHARGE + " INTEGER"
            + ");";

    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + WalletEntry.TABLE_NAME;

    public static void onCreate(SQLiteDatabase db) {
        // Dropping first lets onCreate run over an existing table without failing, but it discards
        // every stored wallet.
        db.execSQL(QUERY_TABLE_DROP);
        Log.d(TAG, QUERY_TABLE_CREATE );
        db.execSQL(QUERY_TABLE_CREATE);
    }

    /**
     * Existing rows get ScaleFactor 1. SQLite rejects adding a column that already exists, so each
     * upgrade method must run only on tables created before that column; tables built by onCreate
     * already have all of them.
     */
    public static void onUpdateToDBVersionEight(SQLiteDatabase db) {
        final String SQL_QUERY = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR + " INTEGER DEFAULT 1" ;
        Log.d(TAG, "Executing: " + SQL_QUERY);
        db.execSQL(SQL_QUERY);
    }

    /**
     * Rows that already exist get the fixed text 'Default packet 63 bytes' until an update writes
     * a real packet.
     */
    public static void onUpdateToDBVersionEleven(SQLiteDatabase db) {
        final String SQL_QUERY = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET + " TEXT DEFAULT 'Default packet 63 bytes'" ;
        Log.d(TAG, "Executing: " + SQL_QUERY);
        db.execSQL(SQL_QUERY);
    }

    /**
     * SQLite's ADD adds one column per statement, so the eight columns take eight ALTERs. They are
     * appended in WalletEntry order 13 to 20, so existing tables keep the same column positions as
     * newly created ones.
     */
    public static void onUpdateToDBVersionFourteen(SQLiteDatabase db) {

        String sqlQuery1 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE + " INTEGER DEFAULT 0" ;
        db.execSQL(sqlQuery1);

        String sqlQuery2 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE + " INTEGER DEFAULT 0" ;
        db.execSQL(sqlQuery2);

        String sqlQuery3 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE + " INTEGER DEFAULT 0" ;
        db.execSQL(sqlQuery3);

        String sqlQuery4 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT + " INTEGER DEFAULT 0" ;
        db.execSQL(sqlQuery4);

        String sqlQuery5 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_POINTS + " INTEGER DEFAULT 0" ;
        db.execSQL(sqlQuery5);

        String sqlQuery6 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_THRESHOLD + " INTEGER DEFAULT 0" ;
        db.execSQL(sqlQuery6);

        String sqlQuery7 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_REWARD + " INTEGER DEFAULT 0" ;
        db.execSQL(sqlQuery7);

        // Status defaults to -1 where the other seven columns default to 0.
        String sqlQuery8 = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_STATUS + " INTEGER DEFAULT -1" ;
        db.execSQL(sqlQuery8);
    }

    /**
     * Existing rows get MaxCharge 1. WalletDAO.updateWallet changes this column only when given a
     * nonzero maxCharge.
     */
    public static void onUpdateToDBVersionFifteen(SQLiteDatabase db) {
        final String SQL_QUERY = "ALTER TABLE " + WalletEntry.TABLE_NAME
                + " ADD " + WalletEntry.COLUMN_NAME_WALLET_MAX_CHARGE + " INTEGER DEFAULT 1" ;
        Log.d(TAG, "Executing: " + SQL_QUERY);
        db.execSQL(SQL_QUERY);
    }

}
