/*
 * Keeps Stripe recharge attempts per wallet in the stripe_pending_recharge table, letting callers
 * record them, change their payment_status, list them and prune them. Inserts go through
 * createContentValues, which omits primary_key. Every read rebuilds objects with createFromCursor
 * by fixed column positions, so the find projections, and the table's own column order for the
 * SELECT * queries, must be primary_key, user_id, wallet_id, payment_id, payment_status, amount,
 * creation_date. All methods except deleteAll act on a single wallet_id. The latest and oldest
 * lookups order by creation_date, not by primary_key.
 */
package it.garnotix.self_db.dao.stripe_transaction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.StripePendingTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StripePendingTransactionDAO implements DAO<StripePendingTransaction> {


    private final static String LOG_TAG = "StripePendTransDAO";

    /**
     * The caller supplies this handle and every method shares it; the DAO never closes it.
     */
    private final SQLiteDatabase db;


    public StripePendingTransactionDAO( SQLiteDatabase db  ) {
        this.db = db;
    }


    /**
     * Inserisce una transazione (ricarica)
     * @param stripePendingTransaction la transazione da eseguire
     */
    public void insert( StripePendingTransaction stripePendingTransaction )
    {
        ContentValues values = createContentValues( stripePendingTransaction );
        // primary_key is not set, so SQLite assigns it, and the returned row id is not used.
        db.insert("stripe_pending_recharge", null, values);
    }

    /**
     * Aggiorna l'ultima transazione del wallet allo stato passato
     * @param paymentStatus lo stato da impostare
     */
    public void updateLastStripeTransaction(String paymentStatus, int walletId) {

        // The subquery picks the primary_key of the wallet's row with the greatest creation_date,
        // so only that row is updated, and nothing changes when the wallet has no rows. Example:
        // if wallet 7 has rows with creation_date 1000 and 2000, only the 2000 row gets the new
        // status.
        String query = String.format(
                Locale.ITALIAN,
                " UPDATE %s SET %s = ? WHERE %s IN ( SELECT %s FROM %s WHERE %s = "+walletId+" ORDER BY %s DESC LIMIT 1)",
                "stripe_pending_recharge",
                "payment_status",
                "primary_key",
                "primary_key",
                "stripe_pending_recharge",
                "wallet_id",
                "creation_date"
        );

        // The status is bound as a parameter while walletId is formatted into the statement text.
        db.execSQL( query, new Object[] { String.valueOf(paymentStatus) } );
    }


    /**
     * Aggiorna la transazione del wallet con il paymentId indicato allo stato passato
     * @param paymentStatus lo stato da impostare
     * @param paymentId a cosa deve corrispondere
     */
    public void updateStripeTransactionByRechargeId(String paymentId, String paymentStatus, int walletId) {

        // Matches on payment_id, and every row of that wallet sharing that payment_id is updated.
        String query = String.format(
                Locale.ITALIAN,
                " UPDATE %s SET %s = ? WHERE %s = ? AND %s = "+walletId,
                "stripe_pending_recharge",
                "payment_status",
                "payment_id",
                "wallet_id"
        );

        db.execSQL( query, new Object[] { String.valueOf(paymentStatus), String.valueOf(paymentId) } );
    }

    /**
     * @param walletId il Wallet di riferimento
     * @return tutte le transazioni effettuate
     */
    public List<StripePendingTransaction> findAll( int walletId )
    {
        final String where = "wallet_id" + " = " + walletId;

        // Columns are listed in the order createFromCursor reads them. Results are sorted by
        // ascending primary_key, and an empty wallet gives an empty list.
        Cursor c = db.query(
                "stripe_pending_recharge",
                new String[]{
                        "primary_key",
                        "user_id",
                        "wallet_id",
                        "payment_id",
                        "payment_status",
                        "amount",
                        "creation_date",
                },
                where, null, null, null,
                "primary_key" + " ASC" );

        return cursorToList(c);
    }


    /**
     * Restituisce le transazioni effettuate con un payment_status diverso da "succeeded"
     * @param walletId il wallet a cui è associato
     * @return la lista di transazioni sbagliate
     */
    public List<StripePendingTransaction> findAllFailed( int walletId )
    {
        // In SQL, != yields NULL when payment_status is NULL, so rows with no status are not
        // returned here.
        final String where =
                "payment_status" + " != 'succeeded' AND "+
                "wallet_id" + " = " + walletId;

        Cursor c = db.query(
                "stripe_pending_recharge",
                new String[] {
                        "primary_key",
                        "user_id",
                        "wallet_id",
                        "payment_id",
                        "payment_status",
                        "amount",
                        "creation_date",
                },
                where, null, null, null,
                "primary_key" + " ASC" );

        return cursorToList(c);
    }


    /**
     * Preleva la transazione più vecchia con payment_status = succeeded
     * @param walletId il wallet con cui è associato
     * @return la transazione trovata
     */
    public StripePendingTransaction findOldestSucceededStripePendingTransaction(int walletId)
    {
        // The oldest row is the one with the smallest creation_date among the wallet's succeeded
        // rows.
        final String query = String.format(
                "SELECT * FROM %s WHERE %s == '"+"succeeded"+"' AND %s == "+walletId+" ORDER BY %s ASC LIMIT 1",
                "stripe_pending_recharge",
                "payment_status",
                "wallet_id",
                "creation_date"
        );

        StripePendingTransaction rechargeToReturn = null;
        try ( Cursor cursor = this.db.rawQuery( query, null ) ) {
            // LIMIT 1 means this loop runs at most once; null is returned when nothing matches.
            while (cursor.moveToNext()) {
                rechargeToReturn = createFromCursor( cursor );
            }
        } catch (Exception e) {
            // Errors are logged and produce the same null result as an empty match.
            Log.e( LOG_TAG, "Errore in findOldestSucceededStripePendingTransaction: " + e.getMessage() );
        }

        return rechargeToReturn;

    }


    /**
     * Preleva l'ultima ricarica effettuata
     * @param walletId il wallet di riferimento
     * @return la ricarica
     */
    public StripePendingTransaction findLastStripePendingTransaction(int walletId)
    {
        // The newest row is picked by creation_date, which can differ from the highest primary_key
        // if dates were not set in insertion order.
        final String query = String.format(
                "SELECT * FROM %s WHERE %s == " + walletId + " ORDER BY %s DESC LIMIT 1",
                "stripe_pending_recharge",
                "wallet_id",
                "creation_date"
        );

        StripePendingTransaction rechargeToReturn = null;
        try ( Cursor cursor = this.db.rawQuery( query, null ) ) {
            while (cursor.moveToNext()) {
                rechargeToReturn = createFromCursor( cursor );
            }
        } catch (Exception e) {
            Log.e( LOG_TAG, "Errore in findLastStripePendingTransaction: " + e.getMessage() );
        }

        return rechargeToReturn;

    }


    @Override
    public void deleteAll() {
        // Clears rows for every wallet.
        db.delete("stripe_pending_recharge", null, null);
    }


    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
     */
    private final long DAY_IN_MILLIS = 86400000L;
    /**
     * Cancella le transazioni con payment_status diverso da "succeeded", se sono vecchie di un giorno
     */
    public void deleteOldFailed(final int walletId)
    {
        // The cutoff is one day before now: with now = 200,000,000 it is 113,600,000. Only
        // non-succeeded rows of the wallet with a creation_date below it are removed.
        long filterDate = (new Date()).getTime() - DAY_IN_MILLIS;

        // As in findAllFailed, rows with a NULL payment_status do not match and are kept.
        String where = String.format(
                Locale.ITALIAN,
                "DELETE FROM %s WHERE %s != 'succeeded'  AND %s < %d AND %s == " + walletId,
                "stripe_pending_recharge",
                "payment_status",
                "creation_date",
                filterDate,
                "wallet_id"
        );

        db.execSQL(where);
    }


    /**
     * Cancella una ricarica dal suo paymentID
     * @param paymentId Id della ricarica da cancellare
     */
    public void deleteByPaymentId( final String paymentId, final int walletId )
    {
        final String where = String.format(
                Locale.ITALIAN,
                "DELETE FROM %s WHERE %s == ? AND %s == " + walletId,
                "stripe_pending_recharge",
                "payment_id",
                "wallet_id" );

        // A null paymentId is bound as the text "null" by String.valueOf, so it matches only rows
        // that store that text.
        db.execSQL(where, new Object[] { String.valueOf(paymentId) });
    }


    private ContentValues createContentValues( StripePendingTransaction stripePendingTransaction ) {
        final ContentValues values = new ContentValues();
        values.put( "user_id", stripePendingTransaction.getUserId() );
        values.put( "wallet_id", stripePendingTransaction.getWalletId() );
        values.put( "payment_id", stripePendingTransaction.getPaymentId() );
        values.put( "payment_status", stripePendingTransaction.getPaymentStatus() );
        values.put( "amount", stripePendingTransaction.getRechargeAmount() );
        // The model's value is stored as given. deleteOldFailed compares it against milliseconds
        // since the epoch, so values in other units would be pruned wrongly.
        values.put( "creation_date", stripePendingTransaction.getCreationDate() );

        return values;
    }


    @Override
    public StripePendingTransaction createFromCursor(Cursor c) {
        // Positions 0 to 6 follow the projection order, and the cursor must already be on a row.
        int primaryKey = c.getInt(0);
        int userId = c.getInt(1);
        int walletId = c.getInt(2);
        String paymentId = c.getString(3);
        String paymentStatus = c.getString(4);
        int rechargeAmount = c.getInt(5);
        // creation_date is read as a long so that a millisecond epoch value fits.
        long creationDate = c.getLong(6);

        return new StripePendingTransaction(
                primaryKey, userId, walletId, paymentId, paymentStatus, rechargeAmount, creationDate );
    }

    /**
     * Closes the cursor on both paths, so callers hand over ownership. moveToFirst is needed
     * before the do-while because a new query cursor sits before the first row.
     */
    private ArrayList<StripePendingTransaction> cursorToList(Cursor c) {
        // An empty cursor is closed and returned early.
        if (c.getCount() == 0) { c.close(); return new ArrayList<>(); }

        ArrayList<StripePendingTransaction> rows = new ArrayList<>(c.getCount());
        c.moveToFirst();
        do {
            StripePendingTransaction row = createFromCursor(c);
            rows.add(row);
        } while (c.moveToNext());
        c.close();

        return rows;
    }
}
