/*
 * Reads and writes pending Satispay charges on the connection it is given. insert adds one row,
 * findAll lists a wallet's rows by ascending primary key, deleteByChargeId removes the rows of one
 * charge in one wallet, and deleteAll empties the table. createFromCursor turns each row back into
 * a SatispayPendingTransaction by reading fixed column indices from
 * SatispayPendingTransactionEntry, so any query that feeds it must return the columns in that
 * order.
 */
package it.garnotix.self_db.dao.satispay_transaction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.SatispayPendingTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Satispay charges started but not yet turned into credit, one row per charge id, scoped by
 * wallet; it works on the connection passed to the constructor and never opens or closes it.
 */
public class SatispayPendingTransactionDAO implements DAO<SatispayPendingTransaction> {

    private final SQLiteDatabase db;

    public SatispayPendingTransactionDAO(SQLiteDatabase database) {
        this.db = database;
    }

    /**
     * DBManager.insertSatispayPendingTransaction hands its arguments on in their order, and its
     * caller (SatispayActivity) passes the wallet id, the charge id and the amount.
     */
    public void insert(long walletId, String chargeId, long rechargeAmount) {
        // primary_key is not set here, so SQLite gives the row the next rowid.
        ContentValues values = new ContentValues();
        values.put(SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME, walletId);
        values.put(SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME, chargeId);
        values.put(SatispayPendingTransactionEntry.AMOUNT_COLUMN_NAME, rechargeAmount);
        db.insert(SatispayPendingTransactionEntry.TABLE_NAME, null, values);
    }

    public List<SatispayPendingTransaction> findAll(int walletId) {
        // This order must match the indices 0 to 3 that createFromCursor reads; swapping two
        // entries would mix up the fields.
        String[] columns = {SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME,
                SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME,
                SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME,
                SatispayPendingTransactionEntry.AMOUNT_COLUMN_NAME};

        Cursor cursor = db.query(SatispayPendingTransactionEntry.TABLE_NAME, columns,
                SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(walletId)}, null, null,
                SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " ASC");

        // With no matching rows, the result is an empty list, not null.
        ArrayList<SatispayPendingTransaction> pendingTransactions = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            pendingTransactions.add(createFromCursor(cursor));
        }
        cursor.close();
        return pendingTransactions;
    }

    /**
     * Both the charge id and the wallet must match, so the same charge id under another wallet
     * stays; if nothing matches, nothing is deleted.
     */
    public void deleteByChargeId(String chargeId, long walletId) {
        db.delete(SatispayPendingTransactionEntry.TABLE_NAME,
                SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME + " = ? AND "
                        + SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME + " = ?",
                new String[]{String.valueOf(chargeId), String.valueOf(walletId)});
    }

    @Override
    public void deleteAll() {
        // Removes the rows of every wallet, unlike deleteByChargeId.
        db.delete(SatispayPendingTransactionEntry.TABLE_NAME, null, null);
    }

    @Override
    public SatispayPendingTransaction createFromCursor(Cursor c) {
        int primaryKey = c.getInt(SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_INDEX);
        int walletId = c.getInt(SatispayPendingTransactionEntry.WALLET_ID_COLUMN_INDEX);
        String chargeId = c.getString(SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_INDEX);
        // The amount comes back as a long, in the same units that insert stored.
        long amount = c.getLong(SatispayPendingTransactionEntry.AMOUNT_COLUMN_INDEX);

        return new SatispayPendingTransaction(primaryKey, walletId, chargeId, amount);
    }
}
