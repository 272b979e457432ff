package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.talribex.mobile.android.core.RBCApplication;

/**
 * A binary value (base64 text) of the appStorage module, kept in its own table. The key-value
 * item that holds it stores its _id as the value.
 */
public class BinaryItem extends BaseModel {

    public static final String TABLE = "BinaryItem";

    public static final class BinaryColumns implements BaseColumns {
        public static final String UUID = "uuid";
        public static final String HASH = "hash";
        public static final String TIME = "time";
        public static final String VALUE = "value";
        public static final String USER_ID = "user_id";
    }

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ( " +
            BinaryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
            BinaryColumns.UUID + " TEXT, " +
            BinaryColumns.HASH + " TEXT, " +
            BinaryColumns.TIME + " INTEGER, " +
            BinaryColumns.VALUE + " TEXT, " +
            BinaryColumns.USER_ID + " INTEGER DEFAULT -1);";

    public String uuid;
    public String hash;
    public long time;
    public String value;
    public long userId;

    /**
     * Saves the value at once; _id is -1 when the insert failed.
     */
    public BinaryItem(String uuid, String hash, long time, String value, long userId) {
        super(DBHelper.getInstance(RBCApplication.getApplication()));
        this.uuid = uuid;
        this.hash = hash;
        this.time = time;
        this.value = value;
        this.userId = userId;
        insertOrUpdate();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(BinaryColumns.UUID, uuid);
        values.put(BinaryColumns.HASH, hash);
        values.put(BinaryColumns.TIME, time);
        values.put(BinaryColumns.VALUE, value);
        values.put(BinaryColumns.USER_ID, userId);
        return values;
    }

    @Override
    public long insertOrUpdate() {
        long id = -1;
        try {
            if (_id > 0) {
                id = dbHelper.getWritableDatabase().update(TABLE, getContentValues(), BinaryColumns._ID + "=?", new String[]{Long.toString(_id)});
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
                rowsDeleted = dbHelper.getWritableDatabase().delete(TABLE, BinaryColumns._ID + "=?", new String[]{Long.toString(_id)});
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            if (rowsDeleted > 0) {
                _id = -1;
            }
        }
        return rowsDeleted;
    }
}
