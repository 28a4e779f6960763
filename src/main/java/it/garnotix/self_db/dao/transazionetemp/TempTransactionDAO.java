/*
 * Keeps a temporary copy of transactions on the connection it is given. insert writes every column
 * of a Transazione, retainLastTwenty trims the table, findAllByLocationCodeAndMerchantId lists the
 * rows for one location and merchant, and deleteAll empties the table. Reads go through
 * createFromCursor, which builds a TransazioneTemp from only the Id, type, timestamp and price,
 * picked by fixed index from full-row queries.
 */
package it.garnotix.self_db.dao.transazionetemp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the temporary transactions shown in the transaction list; it works on the connection
 * passed to the constructor and never opens or closes it.
 */
public class TempTransactionDAO implements DAO<TransazioneTemp> {

    private final SQLiteDatabase db;

    public TempTransactionDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * @return the Id of the new row, or -1 if the insert failed
     */
    public long insert(Transazione transazione) {
        // Id is not among the values, so AUTOINCREMENT assigns it and never reuses one, even after
        // deletes.
        ContentValues values = createContentValues(transazione);
        return db.insert(TransazioneTempEntry.TABLE_NAME, null, values);
    }

    /**
     * Keeps the twenty rows with the newest Timestamp (the higher Id first among equal ones) and
     * deletes the others, with their P2P records.
     */
    public void retainLastTwenty() {
        // With 25 rows, the subquery picks the 20 Ids with the highest Timestamp, ties going to
        // the higher Id, and the other 5 rows are deleted; with 20 rows or fewer, nothing is
        // deleted.
        db.delete(TransazioneTempEntry.TABLE_NAME,
                TransazioneTempEntry.ID_COLUMN_NAME + " NOT IN (SELECT " + TransazioneTempEntry.ID_COLUMN_NAME
                        + " FROM " + TransazioneTempEntry.TABLE_NAME
                        + " ORDER BY " + TransazioneTempEntry.TIMESTAMP_COLUMN_NAME + " DESC, "
                        + TransazioneTempEntry.ID_COLUMN_NAME + " DESC LIMIT 20)",
                null);
    }

    @Override
    public void deleteAll() {
        // Ids keep counting up afterwards, since this does not reset SQLITE_SEQUENCE.
        db.delete(TransazioneTempEntry.TABLE_NAME, null, null);
    }

    /**
     * Newest Timestamp first; all columns in table order, as createFromCursor reads them.
     */
    public List<TransazioneTemp> findAllByLocationCodeAndMerchantId(long locationCode, long merchantId) {
        // Geo_Code holds the location code, because createContentValues stores getLocationCode
        // there; both long filters are bound as strings.
        Cursor cursor = db.query(TransazioneTempEntry.TABLE_NAME,
                null,
                TransazioneTempEntry.GEO_CODE_COLUMN_NAME + " = ? AND " + TransazioneTempEntry.MERCHANT_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(locationCode), String.valueOf(merchantId)}, null, null,
                TransazioneTempEntry.TIMESTAMP_COLUMN_NAME + " DESC, " + TransazioneTempEntry.ID_COLUMN_NAME + " DESC");

        // With no matching rows, the result is an empty list, not null.
        ArrayList<TransazioneTemp> transactions = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            transactions.add(createFromCursor(cursor));
        }
        cursor.close();
        return transactions;
    }

    /**
     * Some getters map to differently named columns: getMachineId to Machine_code, getLocationCode
     * to Geo_Code and getEncryptedHashCode to Crypted_Hash_code.
     */
    private ContentValues createContentValues(Transazione transazione) {
        ContentValues values = new ContentValues();
        values.put(TransazioneTempEntry.ACCOUNT_ID_COLUMN_NAME, transazione.getAccountId());
        values.put(TransazioneTempEntry.TRANSACTION_TYPE_COLUMN_NAME, transazione.getTransactionType());
        values.put(TransazioneTempEntry.TRANSACTION_ID_COLUMN_NAME, transazione.getTransactionId());
        values.put(TransazioneTempEntry.TIMESTAMP_COLUMN_NAME, transazione.getTimestamp());
        values.put(TransazioneTempEntry.MERCHANT_ID_COLUMN_NAME, transazione.getMerchantId());
        values.put(TransazioneTempEntry.ITEM_CODE_COLUMN_NAME, transazione.getItemCode());
        values.put(TransazioneTempEntry.ITEM_PRICE_COLUMN_NAME, transazione.getItemPrice());
        values.put(TransazioneTempEntry.MACHINE_CODE_COLUMN_NAME, transazione.getMachineId());
        values.put(TransazioneTempEntry.GEO_CODE_COLUMN_NAME, transazione.getLocationCode());
        values.put(TransazioneTempEntry.DISCOUNT_COLUMN_NAME, transazione.getDiscount());
        values.put(TransazioneTempEntry.BALANCE_COLUMN_NAME, transazione.getBalance());
        values.put(TransazioneTempEntry.CRYPTED_HASH_CODE_COLUMN_NAME, transazione.getEncryptedHashCode());
        values.put(TransazioneTempEntry.PACKET_COLUMN_NAME, transazione.getPacket());
        values.put(TransazioneTempEntry.POLICY_COLUMN_NAME, transazione.getPolicy());
        return values;
    }

    @Override
    public TransazioneTemp createFromCursor(Cursor cursor) {
        // Indices 0, 2, 4 and 7 are Id, Transaction_Type, Timestamp and Item_price in the create
        // statement's order; the other eleven columns are not read.
        return new TransazioneTemp(
                cursor.getLong(TransazioneTempEntry.ID_COLUMN_INDEX),
                cursor.getInt(TransazioneTempEntry.TRANSACTION_TYPE_COLUMN_INDEX),
                cursor.getLong(TransazioneTempEntry.TIMESTAMP_COLUMN_INDEX),
                cursor.getLong(TransazioneTempEntry.ITEM_PRICE_COLUMN_INDEX));
    }
}
