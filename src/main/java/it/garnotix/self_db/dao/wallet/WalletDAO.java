/*
 * Stores, reads and updates rows of the Wallet table using the column names and positions declared
 * in WalletEntry. Inserts go through createContentValues, which writes all 22 columns including
 * Id, so the caller chooses the id. Full-row reads go through createFromCursor, which reads by
 * WalletEntry positions. findAll feeds it a projection in exactly that order, and the SELECT *
 * lookups rely on the table's column order matching it. Single-value lookups find their column by
 * name and return -1, null or 0 when no row matches or the query fails.
 */
package it.garnotix.self_db.dao.wallet;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;
import java.util.List;

public class WalletDAO implements DAO<Wallet> {
    private static final String LOG_TAG = "WalletDAO";
    private final SQLiteDatabase db;

    public WalletDAO(SQLiteDatabase db) {
        this.db = db;
    }

    public void insert(Wallet wallet) {
        ContentValues walletValues = createContentValues(wallet);
        db.insert("Wallet", null, walletValues);
    }

    /**
     * A null where clause removes every row. Nothing is caught here, so any failure reaches the
     * caller.
     */
    @Override
    public void deleteAll() {
        // Delete all rows
        db.delete("Wallet", null,null);
    }

    public List<Wallet> findAll() {

        // The projection lists the columns in WalletEntry position order 0 to 21. There is no
        // filter and no ordering, so rows come back in whatever order SQLite returns them.
        Cursor cursor = db.query("Wallet",
                new String[]{"Id", "Name", "Balance", "Merchant_id", "Location_Code", "Timestamp", "AccessPacket",
                        "Currency", "DecimalPlaces", "Country", "UserId", "ScaleFactor", "AccessPacket63Bytes",
                        "CollectionType", "RechargeRule", "CollectionRule", "CurrencyUnit", "Points", "Threshold",
                        "Reward", "Status", "MaxCharge"},
                null,
                null, null, null,null);
        return cursorToList(cursor);
    }

    private ContentValues createContentValues(Wallet wallet) {
        Log.d(LOG_TAG, "createContentValues" );
        ContentValues values = new ContentValues();
        // Id is taken from the wallet rather than generated by the database. The 40-byte packet
        // goes to AccessPacket and the 63-byte packet to AccessPacket63Bytes.
        values.put(WalletEntry.COLUMN_NAME_WALLET_ID, wallet.getId());
        values.put(WalletEntry.COLUMN_NAME_WALLET_NAME,
                wallet.getName());
        values.put(WalletEntry.COLUMN_NAME_WALLET_BALANCE,
                wallet.getBalance());
        values.put(WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID,
                wallet.getMerchantId());
        values.put(WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE,
                wallet.getLocationCode());
        values.put(WalletEntry.COLUMN_NAME_WALLET_TIMESTAMP,
                wallet.getTimestamp());
        values.put(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES,
                wallet.getAccessPacket40bytes());
        values.put(WalletEntry.COLUMN_NAME_WALLET_CURRENCY,
                wallet.getCurrency());
        values.put(WalletEntry.COLUMN_NAME_WALLET_DECIMAL,
                wallet.getDecimalPlaces());
        values.put(WalletEntry.COLUMN_NAME_WALLET_COUNTRY,
                wallet.getCountry());
        values.put(WalletEntry.COLUMN_NAME_WALLET_USER_ID,
                wallet.getUserId());
        values.put(WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR,
                wallet.getScaleFactor());
        values.put(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET,
                wallet.getAccessPacket63bytes());
        values.put(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE,
                wallet.getCollectionType());
        values.put(WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE,
                wallet.getRechargeRule());
        values.put(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE,
                wallet.getCollectionRule());
        values.put(WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT,
                wallet.getCurrencyUnit());
        values.put(WalletEntry.COLUMN_NAME_WALLET_POINTS,
                wallet.getPoints());
        values.put(WalletEntry.COLUMN_NAME_WALLET_THRESHOLD,
                wallet.getThreshold());
        values.put(WalletEntry.COLUMN_NAME_WALLET_REWARD,
                wallet.getReward());
        values.put(WalletEntry.COLUMN_NAME_WALLET_STATUS,
                wallet.getStatus());
        values.put(WalletEntry.COLUMN_NAME_WALLET_MAX_CHARGE,
                wallet.getMaxCharge());
        return values;
    }

    /**
     * Empty cursors yield an empty list; the cursor is closed after reading.
     */
    private ArrayList<Wallet> cursorToList(Cursor cursor) {
        Log.d(LOG_TAG, "cursorToList" );
        ArrayList<Wallet> wallets;

        if (cursor.getCount() == 0) {
            wallets = new ArrayList<>();
        } else {

            // Presized to the row count. moveToFirst below positions the cursor so the do-while
            // reads the first row before moveToNext advances.
            wallets = new ArrayList<>(cursor.getCount());

            cursor.moveToFirst();
            do {
                Wallet wallet = createFromCursor(cursor);
                wallets.add(wallet);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return wallets;
    }

    /**
     * Positions come from WalletEntry, but the constructor's argument order differs from column
     * order. AccessPacket63Bytes (position 12) is passed right after AccessPacket (6), and
     * Currency (7) follows it. Both the positions and this argument order must be checked when
     * either changes.
     */
    @Override
    public Wallet createFromCursor(Cursor cursor) {
        Wallet wallet = new Wallet(
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_ID_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_NAME_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_BALANCE_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_TIMESTAMP_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_CURRENCY_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_DECIMAL_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_COUNTRY_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_USER_ID_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_POINTS_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_THRESHOLD_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_REWARD_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_STATUS_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_MAX_CHARGE_ID)
        );
        return wallet;
    }
    /**
     * A nonzero maxCharge also sets MaxCharge; zero leaves the stored MaxCharge unchanged. For
     * example, id 5, balance 300 and maxCharge 0 give UPDATE Wallet SET AccessPacket = ?,
     * AccessPacket63Bytes = ?, Balance = 300 WHERE Id = 5. With maxCharge 50, Balance is written
     * as the quoted '300', which SQLite's INTEGER affinity stores as the integer 300.
     */
    public void updateWallet(int id, String accessPacket40Bytes, String accessPacket63Bytes, int balance, int maxCharge) {
        // access packets are bound as arguments, the numeric values are concatenated
        String updateWalletQuery = maxCharge != 0
                ? "UPDATE Wallet SET AccessPacket = ?"
                + ", AccessPacket63Bytes = ?, Balance = '" + balance
                + "', MaxCharge = " + maxCharge
                + " WHERE Id = " + id
                : "UPDATE Wallet SET AccessPacket = ?"
                + ", AccessPacket63Bytes = ?, Balance = " + balance
                + " WHERE Id = " + id;

        // The two packets are bound to the two placeholders in order. String.valueOf turns a null
        // packet into the text "null" rather than SQL NULL.
        db.execSQL(updateWalletQuery,
                new Object[]{String.valueOf(accessPacket40Bytes), String.valueOf(accessPacket63Bytes)});
    }

    /**
     * Overwrites all eight fidelity-card columns of the row with this Id in a single UPDATE; there
     * is no way to change only some of them. For example, id 3 and status 1 end the statement with
     * Status = 1 WHERE Id = 3. If no row has that Id, nothing changes and no error is raised.
     */
    public void updateWalletFidelityCard(int id,
                                         int collectionType,
                                         int rechargeRule,
                                         int collectionRule,
                                         int currencyUnit,
                                         int points,
                                         int threshold,
                                         int reward,
                                         int status
    ) {

        String updateWalletQuery;

        updateWalletQuery = "UPDATE Wallet SET CollectionType = " + collectionType
                                + ", RechargeRule = " + rechargeRule
                                + ", CollectionRule = " + collectionRule
                                + ", CurrencyUnit = " + currencyUnit
                                + ", Points = " + points
                                + ", Threshold = " + threshold
                                + ", Reward = " + reward
                                + ", Status = " + status
                                 + " WHERE Id = " + id;
        db.execSQL(updateWalletQuery);
    }

    public Wallet findWalletById(Long walletId) {
        // A null walletId produces Id = null, which SQL never treats as true, so the method
        // returns null.
        final String SELECT_LAST_ROW_QUERY = "SELECT * FROM Wallet WHERE Id = " + walletId;
        try {
            // Without try-with-resources, the cursor is closed by hand on both the found path and
            // the not-found path. Exceptions are logged and lead to null.
            Cursor rws = db.rawQuery(SELECT_LAST_ROW_QUERY, null);
            if (rws.moveToFirst()) {
                Wallet wallet = createFromCursor(rws);
                rws.close();
                return wallet;
            }
            rws.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findWalletById: " + e.getMessage());
        }
        return null;
    }

    public Wallet findWalletByLocAndMid(long locationCode, long merchantId) {
        final String SELECT_LAST_ROW_QUERY = "SELECT * FROM Wallet WHERE Location_Code = "
                + locationCode + " AND Merchant_id = " + merchantId;
        // The SQL has no ORDER BY, so when several wallets share the location and merchant, the
        // one returned is whichever row SQLite yields first. The method returns null when none
        // match or on error.
        try (Cursor rws = db.rawQuery(SELECT_LAST_ROW_QUERY, null)) {
            if (rws.moveToFirst()) {
                Wallet wallet = createFromCursor(rws);
                rws.close();
                return wallet;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findWalletByLocAndMid: " + e.getMessage());
        }
        return null;
    }
    public int findStatusByWalletId(long walletId) {
        // The id is compared as a quoted literal such as Id='5'; the INTEGER column converts it to
        // a number before comparing.
        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME
                + " WHERE " + WalletEntry.COLUMN_NAME_WALLET_ID  + "='"+ walletId + "'";

        try (Cursor cursor = db.rawQuery(query, null)) {

            if (cursor.moveToFirst()) {
                int cursorColumnValueIndex = cursor.getColumnIndex(WalletEntry.COLUMN_NAME_WALLET_STATUS);
                int status = cursor.getInt(cursorColumnValueIndex);
                cursor.close();
                return status;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findStatusByWalletId: " + e.getMessage());
        }
        // -1 means no row or a failed query. It is also the default that
        // onUpdateToDBVersionFourteen gives Status.
        return -1;
    }

    public String findCurrencyByLocationCodeAndMerchantId(long locationCode, long merchantId) {

        // There is no ORDER BY, so with several matching wallets the currency comes from the first
        // row SQLite returns. The method returns null when none match.
        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME
                + " WHERE " + WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE  + "='"+ locationCode + "'"
                + " AND " + WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID  + "='"+ merchantId + "'"
        ;

        try (Cursor cursor = db.rawQuery(query, null)) {

            if (cursor.moveToFirst()) {
                int cursorColumnValueIndex = cursor.getColumnIndex(WalletEntry.COLUMN_NAME_WALLET_CURRENCY);
                String currency = cursor.getString(cursorColumnValueIndex);
                cursor.close();
                return currency;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findCurrencyByLocationCodeAndMerchantId: " + e.getMessage());
        }
        return null;
    }
    public int findDecimalPlacesByLocationCodeAndMerchantId(long locationCode, long merchantId) {

        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME
                + " WHERE " + WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE  + "='"+ locationCode + "'"
                + " AND " + WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID  + "='"+ merchantId + "'"
                + " ORDER BY " + WalletEntry.COLUMN_NAME_WALLET_ID  + " DESC"
                ;
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor.moveToFirst()) {
                int cursorColumnValueIndex = cursor.getColumnIndex(WalletEntry.COLUMN_NAME_WALLET_DECIMAL);
                int decimalPlaces = cursor.getInt(cursorColumnValueIndex);
                cursor.close();
                return decimalPlaces;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findDecimalPlacesByLocationCodeAndMerchantId: " + e.getMessage());
        }
        // 0 is returned when no row matches or the query fails, which is also a value a wallet row
        // can hold.
        return 0;
    }

}
