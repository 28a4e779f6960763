/*
 * Writes and reads rows of the P2PBonusComplementaryRecord table, which link a recharge id and a
 * transaction record id to a paired mail address. insert stores all three fields.
 * findPairedMailByTransactionRecordId returns the pairedMail of the first row with the given
 * transaction record id, or null when no row matches or the query throws.
 */
package it.garnotix.self_db.dao.transazionetemp.p2p;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.model.P2PBonusComplementaryRecord;

public class P2PBonusComplementaryRecordDAO {

    private final SQLiteDatabase db;

    public P2PBonusComplementaryRecordDAO(SQLiteDatabase db){
        this.db = db;
    }
    public void insert(P2PBonusComplementaryRecord record) {
        ContentValues transZero_Bonus = createContentValues(record);
        db.insert("P2PBonusComplementaryRecord", null, transZero_Bonus);
    }

    public String findPairedMailByTransactionRecordId(long transactionRecordId) {
        final String SELECT_LAST_ROW_QUERY = "SELECT * FROM " + "P2PBonusComplementaryRecord"
                + " WHERE transactionRecordId='" + transactionRecordId + "'";

        String email = null;

        try (Cursor rws = db.rawQuery(SELECT_LAST_ROW_QUERY, null)) {
            if (rws.moveToFirst()) {
                // The column is looked up by name, so this read does not depend on the table's
                // column order.
                int columnIndex = rws.getColumnIndex("pairedMail");
                email = rws.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Only these three columns are set; any other columns the table has receive their defaults.
     */
    private ContentValues createContentValues(P2PBonusComplementaryRecord p2PBonusComplementaryRecord) {
        ContentValues values = new ContentValues();
        values.put("rechargeId", p2PBonusComplementaryRecord.getRechargeId());
        values.put("transactionRecordId", p2PBonusComplementaryRecord.getTransactionRecordId());
        values.put("pairedMail", p2PBonusComplementaryRecord.getPairedMail());
        return values;
    }
}
