/*
 * Maps one row of the DeviceItem table, an autoincrement id plus a uuid text column, to an object
 * whose uuid is written through the DBHelper it was built with. The inherited _id decides the
 * write: a positive id updates that row, otherwise a new row is inserted and its id is kept.
 * Delete clears _id again, so the next save inserts.
 */
package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.database.SQLException;
import android.provider.BaseColumns;

/**
 * A storage (uuid) of the appStorage module that has stored a value.
 */
public class DeviceItem extends BaseModel {

    public static final String TABLE = "DeviceItem";

    public static final class DeviceColumns implements BaseColumns {
        public static final String UUID = "uuid";
    }

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ( " +
            DeviceColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
            DeviceColumns.UUID + " TEXT);";

    public String uuid;

    public DeviceItem(DBHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(DeviceColumns.UUID, uuid);
        return values;
    }

    @Override
    public long insertOrUpdate() {
        // Stays -1 if the database call throws; on the update path it holds what update returns,
        // not the row's id.
        long id = -1;
        try {
            if (_id > 0) {
                id = dbHelper.getWritableDatabase().update(TABLE, getContentValues(), DeviceColumns._ID + "=?", new String[]{Long.toString(_id)});
            } else {
                id = dbHelper.getWritableDatabase().insert(TABLE, null, getContentValues());
                _id = id;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return id;
    }

    @Override
    public int delete() {
        int rowsDeleted = 0;
        if (_id != -1) {
            try {
                rowsDeleted = dbHelper.getWritableDatabase().delete(TABLE, DeviceColumns._ID + "=?", new String[]{Long.toString(_id)});
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            if (rowsDeleted > 0) {
                // Resetting to -1 means the next insertOrUpdate inserts a fresh row instead of
                // updating the deleted one.
                _id = -1;
            }
        }
        return rowsDeleted;
    }
}
