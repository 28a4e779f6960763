package it.garnotix.self_db.dao;

import android.database.Cursor;

/**
 * What every table DAO offers: emptying its table and building its model from the current cursor
 * row, read by column index.
 */
public interface DAO<T> {

    void deleteAll();

    /**
     * Reads only the cursor's current row. The caller positions the cursor and closes it.
     */
    T createFromCursor(Cursor cursor);
}
