/*
 * Reads and writes rows of the satispay_ko_recharge table through a SQLiteDatabase passed in by
 * the caller, who keeps the job of opening and closing it. Objects become rows through
 * createContentValues on insert and come back through createFromCursor, which reads by the fixed
 * positions in SatispayKoTransactionEntry. Every query therefore has to return the columns in the
 * table's declared order.
 */
package it.garnotix.self_db.dao.ko_satispay_transaction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.SatispayKoTransaction;

import java.util.ArrayList;
import java.util.List;

public class SatispayKoTransactionDAO implements DAO<SatispayKoTransaction> {
    private static final String LOG_TAG = "SatispayKoTransactionDAO";

    private final SQLiteDatabase db;

    public SatispayKoTransactionDAO(SQLiteDatabase database) {
        this.db = database;
    }

    public void insert(SatispayKoTransaction satispayKoTransaction) {
        ContentValues contentValues = createContentValues(satispayKoTransaction);
        // primary_key is not in the values, so SQLite fills it as the rowid alias.
        db.insert(SatispayKoTransactionEntry.TABLE_NAME, null, contentValues);
    }

    public List<SatispayKoTransaction> findAll(int accountId) {
        String selection = SatispayKoTransactionEntry.WALLET_ID_COLUMN_NAME + " = " + accountId;
        // The order here matches index constants 0 to 4, which createFromCursor depends on.
        String[] columns = { SatispayKoTransactionEntry.PRIMARY_KEY_COLUMN_NAME,
                SatispayKoTransactionEntry.WALLET_ID_COLUMN_NAME,
                SatispayKoTransactionEntry.PAYMENT_ID_COLUMN_NAME,
                SatispayKoTransactionEntry.AMOUNT_COLUMN_NAME,
                SatispayKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME};

        // Rows come back with the lowest primary key first.
        Cursor cursor = db.query(
                SatispayKoTransactionEntry.TABLE_NAME,         //String table,
                columns,              //String[] columns,
                selection,            //String selection,
                null,           //String[] selectionArgs,
                null,          //String groupBy,
                null,           //String having,
                SatispayKoTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " ASC"   //String orderBy)
        );
        // The cursor is closed inside cursorToList.
        return cursorToList(cursor);
    }

    public SatispayKoTransaction findLastSatispayKoTransaction(int accountId) {
        SatispayKoTransaction satispayKoTransaction = null;
        String orderBy = SatispayKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME + " DESC";
        // ORDER BY and LIMIT are appended after the WHERE condition, so the query returns at most
        // one row for the wallet, the one with the greatest last_modified.
        String selection = SatispayKoTransactionEntry.WALLET_ID_COLUMN_NAME + " == " + accountId + " ORDER BY " + orderBy + " LIMIT 1";

        // SELECT * only works with the positional reads because the schema declares the columns in
        // the same order as the index constants.
        String query = "SELECT * FROM " + SatispayKoTransactionEntry.TABLE_NAME + " WHERE " + selection;

        // try-with-resources closes the cursor, and any exception is logged and swallowed, so a
        // null result means either no row or a failure.
        try (Cursor c = db.rawQuery(query, null)) {
            // Se esiste un risultato, estrai i dati dal cursore
            if (c.moveToNext()) {
                satispayKoTransaction = createFromCursor(c);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findLastSatispayKoTransaction: " + e.getMessage());
        }

        return satispayKoTransaction;

    }

    @Override
    public void deleteAll() {
        // Has no selection, so it clears the rows of every wallet.
        db.delete(SatispayKoTransactionEntry.TABLE_NAME, null, null);
    }

    public void deleteByPaymentId(String paymentId, int walletId){
         // paymentId is bound as a parameter while the int walletId is concatenated. Every row
         // matching both is removed, including duplicates.
         String query = "DELETE FROM " + SatispayKoTransactionEntry.TABLE_NAME +
                 " WHERE " + SatispayKoTransactionEntry.PAYMENT_ID_COLUMN_NAME + " == ?" +
                 " AND " + SatispayKoTransactionEntry.WALLET_ID_COLUMN_NAME + " == " + walletId;
        db.execSQL(query, new Object[]{paymentId});
    }

    private ContentValues createContentValues(SatispayKoTransaction satispayKoTransaction) {
        ContentValues values = new ContentValues();
        values.put(SatispayKoTransactionEntry.WALLET_ID_COLUMN_NAME, satispayKoTransaction.getAccountId());
        values.put(SatispayKoTransactionEntry.PAYMENT_ID_COLUMN_NAME, satispayKoTransaction.getPaymentId());
        values.put(SatispayKoTransactionEntry.AMOUNT_COLUMN_NAME, satispayKoTransaction.getAmount());
        values.put(SatispayKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME, satispayKoTransaction.getLastModified());

        return values;
    }

    private ArrayList<SatispayKoTransaction> cursorToList(Cursor c) {
        // An empty result gives a new empty list, never null, and the cursor is still closed.
        if(c.getCount() == 0) {
            c.close();
            return new ArrayList<>();
        }
        ArrayList<SatispayKoTransaction> satispayKoTransactions = new ArrayList<>(c.getCount());
        // Positions on the first row before the do-while, because that row is read before
        // moveToNext is first called.
        c.moveToFirst();
        SatispayKoTransaction satispayKoTransaction;
        do{
            satispayKoTransaction = createFromCursor(c);
            satispayKoTransactions.add(satispayKoTransaction);
        }while(c.moveToNext());
        c.close();
        return satispayKoTransactions;
    }

    @Override
    public SatispayKoTransaction createFromCursor(Cursor c) {
        int primaryKey = c.getInt(SatispayKoTransactionEntry.PRIMARY_KEY_COLUMN_INDEX);
        int walletId = c.getInt(SatispayKoTransactionEntry.WALLET_ID_COLUMN_INDEX);
        String paymentId = c.getString(SatispayKoTransactionEntry.PAYMENT_ID_COLUMN_INDEX);
        int amount = c.getInt(SatispayKoTransactionEntry.AMOUNT_COLUMN_INDEX);
        String lastModified = c.getString(SatispayKoTransactionEntry.LAST_MODIFIED_COLUMN_INDEX);


        return new SatispayKoTransaction(primaryKey, walletId, paymentId, amount, lastModified);

    }


}
