package it.garnotix.self_db.dao.transazionetemp.p2p;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.transazionetemp.TransazioneTempEntry;

public class P2PBonusComplementaryRecordSchema {
    private static final String TAG = "P2PBonusCompRecSchema";

    /**
     * transactionRecordId is the Id of the TransazioneTemp row the record completes; ON DELETE
     * CASCADE (foreign keys are enabled in Database.onConfigure) removes the record with its row.
     */
    private static final String QUERY_TABLE_CREATE = "create table P2PBonusComplementaryRecord ("
            + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "rechargeId INTEGER, "
            + "transactionRecordId INTEGER REFERENCES " + TransazioneTempEntry.TABLE_NAME
            + "(" + TransazioneTempEntry.ID_COLUMN_NAME + ") ON DELETE CASCADE, "
            + "pairedMail TEXT"
            + ");";

    /**
     * IF EXISTS lets the drop run on a fresh database as well.
     */
    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS P2PBonusComplementaryRecord";

    /**
     * The table is dropped first, so calling this wipes any stored records.
     */
    public static void onCreate(SQLiteDatabase db) {
        // Dropping this table leaves TransazioneTemp untouched, because the cascade runs only from
        // parent to record.
        db.execSQL(QUERY_TABLE_DROP);
        Log.d(TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
