package it.garnotix.self_db.dao.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DAO delle notifiche
 */
public class NotificationDAO implements DAO<FirebaseNotification> {
    private final SQLiteDatabase db;

    public NotificationDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserisce una notifica di tipo info sconosciuta, se non ne esiste già una con lo stesso timestamp
     * @param firebaseNotification la notifica da salvare
     * @return true se la notifica è stata inserita
     */
    public boolean insertUnknownInfoNotification( FirebaseNotification firebaseNotification )
    {
        // Duplicates are detected only by timestamp, across all wallets and notification types.
        final boolean timestampAlreadyExists = existsByTimestamp( firebaseNotification.getTimestamp() );

        if ( timestampAlreadyExists )
        {
            return false;
        }

        return insert( firebaseNotification );
    }

    /**
     * Inserisce la notifica se non esiste. Altrimenti, se la notifica salvata o quella ricevuta è già usata,
     * la aggiorna come usata concatenando i messaggi.
     * @param firebaseNotification la notifica ricevuta da firebase
     * @return true se la notifica è stata inserita o aggiornata
     */
    public boolean insertOrUpdateNotificationAsUsed( FirebaseNotification firebaseNotification )
    {
        // Only the first row with this recharge id is considered when several exist.
        final FirebaseNotification firebaseNotificationFound = getNotificationByRechargeId( firebaseNotification.getRechargeId() );

        if ( firebaseNotificationFound == null )
        {
            // La notifica non esiste e quindi va inserita così com'è
            return insert( firebaseNotification );
        }

        // La notifica esiste già nel DB: si aggiorna solo se una delle due risulta già usata
        final boolean oldFirebaseNotificationUsedStatus = firebaseNotificationFound.getUsed() == 1;
        final boolean newFirebaseNotificationUsedStatus = firebaseNotification.getUsed() == 1;
        // When neither side is marked used the stored row is left untouched and nothing is
        // inserted, so an unused repeat is discarded.
        final boolean usedStatusAlreadyMarkedAsUsed = oldFirebaseNotificationUsedStatus || newFirebaseNotificationUsedStatus;

        if ( ! usedStatusAlreadyMarkedAsUsed )
        {
            return false;
        }

        // Niente notifica duplicata: si fa l'update
        String concatenatingTwoMerchantMessages = firebaseNotification.getMerchantMessage() + "\n\n" + firebaseNotificationFound.getDatedMessage();
        firebaseNotification.setMerchantMessage( concatenatingTwoMerchantMessages );
        firebaseNotification.setDatedMessage(Util.composeDatedTitleWithMessage(
                firebaseNotification.getTimestamp(),
                firebaseNotification.getTitle(),
                concatenatingTwoMerchantMessages ));
        // The merged row is always stored as used, whichever side carried the flag.
        firebaseNotification.setUsed( 1 );

        ContentValues values = createContentValues(firebaseNotification);
        // Recharge id is concatenated as a number; a null id becomes "rechargeId = null", which
        // updates nothing.
        int rowsAffected = db.update("Notification", values, "rechargeId" + " = " + firebaseNotification.getRechargeId(), null);
        return rowsAffected>0;
    }

    public void setNotificationReadState(Long rechargeId, boolean readValue) {
        int state = 0;
        if (readValue){
            state = 1;
        }
        // The boolean is stored as 0 or 1 in the Read column.
        String query = String.format(
                Locale.ITALIAN,
                "UPDATE %s SET %s = %s WHERE %s = %s",
                "Notification",
                "Read",
                state,
                "rechargeId",
                rechargeId
        );

        db.execSQL( query );
    }

    /**
     * Imposta come usate le notifiche con la promo Drink free
     * @param walletId il wallet di riferimento
     */
    public void setAsUsedFreeDrinksNotificationsForWallet(int walletId) {

        // Types 4, 5 and 6 are the ones this method treats as free-drink notifications; only rows
        // of the given wallet change.
        String where = "WalletId" + " == " + walletId + " AND (";;
        where += "Type" +" == " + 4 + " OR ";
        where += "Type" +" == " + 5 + " OR ";
        where += "Type" +" == " + 6  + ")";

        String query = String.format(
                Locale.ITALIAN,
                "UPDATE %s SET %s = %s WHERE %s",
                "Notification",
                "Used",
                "1",
                where
        );

        db.execSQL( query );
    }


    /**
     * Recupera la notifica funzionale all'ID della ricarica
     * @param rechargeId l'id della ricarica da cercare
     * @return la notifica se esiste. Altrimenti null
     */
    public FirebaseNotification getNotificationByRechargeId( Long rechargeId ) {

        final String query = String.format(
                "SELECT * FROM %s WHERE %s = " + rechargeId,
                "Notification",
                "rechargeId" );

        FirebaseNotification notification = null;
        // Errors are printed and swallowed, so a failed query is reported to the caller as null,
        // the same as not found.
        try ( Cursor cursor = this.db.rawQuery( query, null ) ) {
            if (cursor.moveToNext()) {
                notification = createFromCursor( cursor );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * Controlla se esiste o meno la notifica
     * @param timestamp il timestamp da controllare
     * @return true se notifica esiste
     */
    private boolean existsByTimestamp( final String timestamp )
    {
        // String.valueOf turns a null timestamp into the text "null", which is then bound as a
        // literal value.
        long numEntries = DatabaseUtils.queryNumEntries(db, "Notification",
                "Timestamp" + " = ?", new String[] { String.valueOf(timestamp) } );
        return numEntries > 0;
    }


    @Override
    public void deleteAll() {
        db.delete("Notification", null, null);
    }

    public List<FirebaseNotification> findAll()
    {
        // Projection order must match the fixed indexes read in createFromCursor. Rows come newest
        // key first and are not filtered by wallet.
        Cursor c = db.query(
                "Notification",
                new String[] {
                        "NotificationPrimaryKey",
                        "Title",
                        "MerchantMessage",
                        "DatedMessage",
                        "Type",
                        "Amount",
                        "Read",
                        "Used",
                        "merchantName",
                        "WalletId",
                        "Timestamp",
                        "rechargeId",
                        "merchantId"
                },
                null, null, null, null,
                "NotificationPrimaryKey" + " DESC" );

        return cursorToList(c);
    }

    private boolean insert( final FirebaseNotification notification )
    {
        ContentValues values = createContentValues(notification);
        // insert returns -1 on failure, so anything above 0 counts as success.
        return db.insert("Notification", null, values) > 0;
    }

    private ContentValues createContentValues(final FirebaseNotification notification)
    {
        final ContentValues values = new ContentValues();
        values.put( "Title", notification.getTitle() );
        values.put( "MerchantMessage", notification.getMerchantMessage());
        values.put( "DatedMessage", notification.getDatedMessage());
        values.put( "Type", notification.getType() );
        values.put( "Amount", notification.getAmount() );
        values.put( "Read", notification.getRead() );
        values.put( "Used", notification.getUsed());
        values.put( "merchantName", notification.getMerchantName() );
        values.put( "WalletId", notification.getWalletId() );
        values.put( "Timestamp", notification.getTimestamp() );
        values.put( "rechargeId", notification.getRechargeId() );
        values.put( "merchantId", notification.getMerchantId() );

        return values;
    }

    private ArrayList<FirebaseNotification> cursorToList(Cursor c) {
        // An empty cursor is closed and returned early.
        if(c.getCount() == 0) { c.close(); return new ArrayList<>(); }

        ArrayList<FirebaseNotification> rows = new ArrayList<>(c.getCount());
        c.moveToFirst();
        do {
            FirebaseNotification row = createFromCursor(c);
            rows.add(row);
        } while(c.moveToNext());
        c.close();

        return rows;
    }

    @Override
    public FirebaseNotification createFromCursor( Cursor c ) {
        // Positions follow the projection used in findAll; a SELECT * caller relies on the table
        // having the same column order.
        int primaryKey = c.getInt( 0 );
        String title = c.getString(1);
        String merchantMessage = c.getString(2);
        String datedMessage = c.getString(3);
        int type = c.getInt(4);
        Long amount = c.getLong( 5 );
        int read = c.getInt( 6 );
        int used = c.getInt( 7 );
        String merchantName = c.getString( 8 );
        Long walletId = c.getLong( 9 );
        String timestamp = c.getString( 10 );
        Long rechargeId = c.getLong( 11 );
        Long merchantId = c.getLong( 12 );

        return new FirebaseNotification(
                primaryKey,
                title,
                merchantMessage,
                datedMessage,
                type,
                amount,
                read,
                used,
                merchantName,
                walletId,
                timestamp,
                rechargeId,
                merchantId

        );
    }


    public int countUnreadNotifications() {
        // Counts unread rows across all wallets.
        return (int) DatabaseUtils.queryNumEntries(db, "Notification",
                "Read" + " = 0" );
    }
}
