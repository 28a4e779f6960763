package it.garnotix.self_db.dao.generic_message;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Remembers which generic messages were already received, by their id; it works on the connection
 * passed to the constructor and never opens or closes it.
 */
public class GenericMessageDAO {

    private final SQLiteDatabase db;

    public GenericMessageDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The table has no unique constraint, so inserting the same id twice adds a second row.
     * existsByMessageId still answers true for it.
     */
    public void insert(int messageId) {
        ContentValues values = new ContentValues();
        values.put(GenericMessageEntry.MESSAGE_ID_COLUMN_NAME, messageId);
        db.insert(GenericMessageEntry.TABLE_NAME, null, values);
    }

    public boolean existsByMessageId(int messageId) {
        // Counts the matching rows instead of loading them, and binds the id as an argument.
        long numRows = DatabaseUtils.queryNumEntries(db, GenericMessageEntry.TABLE_NAME,
                GenericMessageEntry.MESSAGE_ID_COLUMN_NAME + " = ?", new String[]{String.valueOf(messageId)});
        return numRows > 0;
    }

    public void deleteAll() {
        db.delete(GenericMessageEntry.TABLE_NAME, null, null);
    }
}
