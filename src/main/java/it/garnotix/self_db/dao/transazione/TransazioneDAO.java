/*
 * Stores and reads Transazione rows in the SQLite table "Transazione", using the database handle
 * passed to the constructor, which every method shares. Writes map a Transazione to ContentValues
 * column by column. Reads turn each cursor row into a Transazione by fixed column position in
 * createFromCursor, which serves single-row lookups and, through cursorToList, list queries.
 * Lookups and deletes key on the pair of location code (Geo_Code) and merchant id, and two count
 * helpers tell whether any row, or a row with a given packet, exists. Some deletes and lookups log
 * or print exceptions instead of throwing them.
 */
package it.garnotix.self_db.dao.transazione;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.Transazione;

import java.util.ArrayList;
import java.util.List;

public class TransazioneDAO  implements DAO<Transazione> {
    private static final String LOG_TAG = "TransazioneDAO";
    /**
     * Supplied by the caller and never opened or closed in this class, so its lifetime stays with
     * the caller.
     */
    private final SQLiteDatabase db;


    public TransazioneDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The where clause "1" is true for every row, so the whole table is emptied before the
     * sequence reset below.
     */
    @Override
    public void deleteAll() {
        // Delete all rows.
        //This method will delete all the rows in your table and will return the
        //number of rows that it deleted. If you supply null to the method it will
        //delete all the rows. The other variation is first use the whereClause
        //which states WHERE clause on which rows should be deleted on. supply the
        //parameter with a key/value pair. For example the whereClause looks like
        //whereClause "_id" = ? and whereArgs look like whereArgs String[]{RowID}.


        db.delete("Transazione", "1",null);
        // reset autoincrement
         try {
             // Removing this table's entry from SQLITE_SEQUENCE restarts AUTOINCREMENT numbering
             // for it. SQLite creates SQLITE_SEQUENCE only when some table uses AUTOINCREMENT, so
             // this statement can fail, and any exception is only logged.
             db.execSQL(
                     "DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'Transazione'" );
         }catch (Exception e){
             Log.i(LOG_TAG, "Errore in deleteAll: " + e.getMessage());
         }
    }

    public void insert(Transazione transazione) {

        // Id is not among the values, so the database assigns it on insert.
        ContentValues transazioneValues = createContentValues(transazione);
        db.insert("Transazione", null, transazioneValues);
    }


    /**
     * Fourteen columns are written, and some getter names differ from their columns: getMachineId
     * goes to Machine_code, getLocationCode to Geo_Code, and getEncryptedHashCode to
     * Crypted_Hash_code.
     */
    private  ContentValues createContentValues(Transazione transazione  ) {
        ContentValues values = new ContentValues();
        values.put("Account_Id", transazione.getAccountId());
        values.put("Transaction_Type", transazione.getTransactionType());
        values.put("Transaction_id", transazione.getTransactionId());
        values.put("Timestamp", transazione.getTimestamp());
        values.put("Merchant_id", transazione.getMerchantId());
        values.put("Item_Code", transazione.getItemCode());
        values.put("Item_price", transazione.getItemPrice());
        values.put("Machine_code", transazione.getMachineId());
        values.put("Geo_Code", transazione.getLocationCode());
        values.put("Discount",
                transazione.getDiscount());
        values.put("Balance",
                transazione.getBalance());
        values.put("Crypted_Hash_code",
                transazione.getEncryptedHashCode());
        values.put("Packet",
                transazione.getPacket());
        values.put("Policy",
                transazione.getPolicy());

        return values;
    }

    /**
     * Returns an empty list when there are no rows; the cursor is closed after reading.
     */
    private ArrayList<Transazione> cursorToList(Cursor cursor) {

        ArrayList<Transazione> rows;

        if (cursor.getCount() == 0) {
            rows = new ArrayList<>();
        } else {
            // Sized to the row count up front, so the list does not grow while rows are added.
            rows = new ArrayList<>(cursor.getCount());

            // Moving to the first row before the do-while lets the loop read that row first; the
            // loop ends when moveToNext returns false after the last row.
            cursor.moveToFirst();

            do {
                rows.add(createFromCursor(cursor));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return rows;
    }



    /**
     * Reads by position 0 to 14, so the cursor's columns must come in the order Id, Account_Id,
     * Transaction_Type, Transaction_id, Timestamp, Merchant_id, Item_Code, Item_price,
     * Machine_code, Geo_Code, Discount, Balance, Crypted_Hash_code, Packet, Policy. That is the
     * projection used by findAllByLocationCodeAndMerchantId; SELECT * callers rely on the table
     * having the same column order.
     */
    @Override
    public Transazione createFromCursor(Cursor cursor) {
        Transazione transazione = new Transazione(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getInt(2),
                cursor.getInt(3),
                cursor.getLong(4),
                cursor.getLong(5),
                cursor.getInt(6),
                cursor.getLong(7),
                cursor.getLong(8),
                cursor.getLong(9),
                cursor.getInt(10),
                cursor.getInt(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getLong(14)
        );
        return transazione;
    }

    public Transazione getLastTransactionByLocationCodeAndMerchantId(Long locationCode, Long merchantId) {
        // Values are written into the SQL as quoted literals. For example, locationCode 12 and
        // merchantId 7 give WHERE Geo_Code='12' AND Merchant_id='7' ORDER BY Id DESC.
        String query = "SELECT * FROM Transazione"
                + " WHERE Geo_Code='"+ locationCode + "'"
                + " AND Merchant_id='"+ merchantId + "'"
                + " ORDER BY Id DESC"
                ;

        Transazione transazione = null;
        try (Cursor cursor = db.rawQuery(query, null)) {

            // Only the first row is read, and with Id DESC that is the highest Id. The method
            // returns null when no row matches or the query throws.
            if (cursor.moveToNext()) {
                transazione = createFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transazione;
    }

    public List<Transazione> findAllByLocationCodeAndMerchantId(Long locationCode, Long merchantId) {
        // The projection lists columns in exactly the order createFromCursor reads them. Rows come
        // back by ascending Id, and cursorToList returns an empty list when nothing matches.
        Cursor cursor = db.query("Transazione",
                new String[]{"Id", "Account_Id", "Transaction_Type", "Transaction_id", "Timestamp", "Merchant_id",
                        "Item_Code", "Item_price", "Machine_code", "Geo_Code", "Discount", "Balance",
                        "Crypted_Hash_code", "Packet", "Policy"},
                "Geo_Code = ? AND Merchant_id = ?",
                new String[]{String.valueOf(locationCode), String.valueOf(merchantId)}, null, null,
                "Id ASC");
        return cursorToList(cursor);
    }

    public void deleteAllByLocationCodeAndMerchantId(int locationCode, int merchantId) {
        try {
            // The two codes are bound as strings to the placeholders. Failures are logged and
            // printed but not rethrown, so the caller cannot tell whether rows were removed.
            db.delete("Transazione",
                    "Geo_Code = ?" + " AND "
                            + "Merchant_id = ?",
                    new String[]{String.valueOf(locationCode), String.valueOf(merchantId)});
        } catch (Exception e){
            Log.d(LOG_TAG, "e.getMessage()" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Controlla se esistono transazioni nella tabella
     * @return true se esistono transazioni, false altrimenti
     */
    public boolean containsTransactions() {
        // queryNumEntries runs a COUNT over the whole table, so no rows are loaded.
        long numRows = DatabaseUtils.queryNumEntries(db, "Transazione", null);
        return numRows > 0;
    }
    public boolean containsTransactionWithPacket(String packet) {
        // Counts only rows whose Packet equals the argument exactly.
        long numRows = DatabaseUtils.queryNumEntries(db, "Transazione", "Packet = ?",
                new String[]{String.valueOf(packet)});
        return numRows > 0;
    }
}
