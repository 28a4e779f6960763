/*
 * Stores and reads Stripe recharges kept for later payment in the stripe_ko_recharge table, using
 * a SQLiteDatabase handed in by the caller. Writes go through createContentValues, which leaves
 * primary_key out so SQLite assigns it. Reads build objects with createFromCursor, which picks
 * columns by the fixed positions in StripeKoTransactionEntry. Every query except deleteAll is
 * limited to one wallet_id, and the table must already exist as built by
 * StripeKoTransactionSchema.onCreate.
 */
package it.garnotix.self_db.dao.ko_stripe_transaction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.StripeKoTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StripeKoTransactionDAO implements DAO<StripeKoTransaction> {

    private final static String LOG_TAG = "StripeKoTransactionDAO";

    /**
     * Every method shares this handle; the DAO never opens or closes it, so its lifetime belongs
     * to the caller.
     */
    private final SQLiteDatabase db;

    public StripeKoTransactionDAO(SQLiteDatabase db) {
        this.db = db;
    }


    /**
     * Inserisce la ricarica da pagare successivamente
     * @param stripeKoTransaction la ricarica da eseguire
     */
    public void insert(StripeKoTransaction stripeKoTransaction)
    {
        ContentValues values = createContentValues(stripeKoTransaction);
        // The row id returned by insert is not used, and this method reports nothing back to the
        // caller.
        db.insert(StripeKoTransactionEntry.TABLE_NAME, null, values);
    }

    /**
     * Preleva tutte le ricariche presenti
     * @param walletId il wallet di riferimento
     * @return la lista raccolta
     */
    public List<StripeKoTransaction> findAll(int walletId)
    {
        final String where = StripeKoTransactionEntry.WALLET_ID_COLUMN_NAME + " = " + walletId;
        // The projection lists columns in the order createFromCursor reads them. Rows come back by
        // ascending primary key, and a wallet with no rows gives an empty list, not null.
        Cursor c = db.query(StripeKoTransactionEntry.TABLE_NAME, new String[] {
                        StripeKoTransactionEntry.PRIMARY_KEY_COLUMN_NAME,
                        StripeKoTransactionEntry.WALLET_ID_COLUMN_NAME,
                        StripeKoTransactionEntry.PAYMENT_ID_COLUMN_NAME,
                        StripeKoTransactionEntry.AMOUNT_COLUMN_NAME,
                        StripeKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME
                },
                where, null, null, null,
                StripeKoTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " ASC" );

        return cursorToList(c);
    }

    /**
     * Preleva l'ultima ricarica effettuata
     * @param walletId il wallet di riferimento
     * @return la ricarica
     */
    public StripeKoTransaction findLastStripeKoTransaction(int walletId)
    {
        // The newest row is the one with the highest last_modified: rows with last_modified 100
        // and 250 yield the 250 one. SELECT * relies on the table's columns being in the order the
        // schema creates them.
        final String query = String.format(
                "SELECT * FROM %s WHERE %s == " + walletId + " ORDER BY %s DESC LIMIT 1",
                StripeKoTransactionEntry.TABLE_NAME,
                StripeKoTransactionEntry.WALLET_ID_COLUMN_NAME,
                StripeKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME );

        StripeKoTransaction rechargeToReturn = null;
        try ( Cursor cursor = this.db.rawQuery( query, null ) ) {
            // LIMIT 1 means this loop runs at most once; with no matching row the result stays
            // null.
            while (cursor.moveToNext()) {
                rechargeToReturn = createFromCursor( cursor );
            }
        } catch (Exception e) {
            // Any query or read error is logged and swallowed, so callers get null just as they
            // would for an empty wallet.
            Log.e( LOG_TAG, "Errore in findLastStripeKoTransaction: " + e.getMessage() );
        }

        return rechargeToReturn;
    }


    @Override
    public void deleteAll() {
        // Removes rows for every wallet, not only one.
        db.delete(StripeKoTransactionEntry.TABLE_NAME, null, null);
    }


    /**
     * Cancella una ricarica dal suo paymentID
     * @param paymentId Id della ricarica da cancellare
     * @param walletId il wallet di riferimento
     */
    public void deleteByPaymentId( final String paymentId, final int walletId )
    {
        final String where = String.format(
                Locale.ITALIAN,
                "DELETE FROM %s WHERE %s == ? AND %s == " + walletId,
                StripeKoTransactionEntry.TABLE_NAME,
                StripeKoTransactionEntry.PAYMENT_ID_COLUMN_NAME,
                StripeKoTransactionEntry.WALLET_ID_COLUMN_NAME );

        // paymentId is bound as a parameter while walletId is formatted into the statement text. A
        // null paymentId becomes the text "null" through String.valueOf.
        db.execSQL(where, new Object[] { String.valueOf(paymentId) });
    }

    private ContentValues createContentValues(StripeKoTransaction stripeKoTransaction) {
        final ContentValues values = new ContentValues();
        // The wallet_id column is filled from the model's account id.
        values.put( StripeKoTransactionEntry.WALLET_ID_COLUMN_NAME, stripeKoTransaction.getAccountId() );
        values.put( StripeKoTransactionEntry.PAYMENT_ID_COLUMN_NAME, stripeKoTransaction.getPaymentId() );
        values.put( StripeKoTransactionEntry.AMOUNT_COLUMN_NAME, stripeKoTransaction.getAmount() );
        values.put( StripeKoTransactionEntry.LAST_MODIFIED_COLUMN_NAME, stripeKoTransaction.getLastModified() );

        return values;
    }

    @Override
    public StripeKoTransaction createFromCursor(Cursor c) {
        // Positions 0 to 4 follow StripeKoTransactionEntry, and the cursor must already be on a
        // row.
        int primaryKey = c.getInt(StripeKoTransactionEntry.PRIMARY_KEY_COLUMN_INDEX);
        int walletId = c.getInt(StripeKoTransactionEntry.WALLET_ID_COLUMN_INDEX);
        String paymentId = c.getString(StripeKoTransactionEntry.PAYMENT_ID_COLUMN_INDEX);
        int amount = c.getInt(StripeKoTransactionEntry.AMOUNT_COLUMN_INDEX);
        String lastModified = c.getString(StripeKoTransactionEntry.LAST_MODIFIED_COLUMN_INDEX);

        return new StripeKoTransaction(primaryKey, walletId, paymentId, amount, lastModified);
    }

    /**
     * Takes ownership of the cursor and closes it on both paths, so the caller must not use it
     * afterwards.
     */
    private ArrayList<StripeKoTransaction> cursorToList(Cursor c) {
        // An empty cursor is closed and returned early.
        if (c.getCount() == 0) { c.close(); return new ArrayList<>(); }

        ArrayList<StripeKoTransaction> rows = new ArrayList<>(c.getCount());
        // getCount presizes the list. moveToFirst is needed before the do-while because a new
        // query cursor sits before the first row.
        c.moveToFirst();
        do {
            StripeKoTransaction row = createFromCursor(c);
            rows.add(row);
        } while (c.moveToNext());
        c.close();

        return rows;
    }
}
