/*
 * Maps rows of the KeyValue table to KeyValueItem objects. Each row holds a key and value scoped
 * by user id, storage uuid and a shared flag, plus temp and origin_url_match flags. A single item
 * is read with getKeyValueItemForKey or the (uuid, key) constructor, written with insertOrUpdate
 * and removed with delete, all keyed on _id, where -1 means there is no stored row. The static
 * methods build selections over the same scoping columns to list rows, export them as JSON or
 * delete many at once. Most static queries and deletes are synchronized on the class, while
 * insertOrUpdate and delete lock only their own instance.
 */
package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talribex.mobile.android.core.RBCApplication;
import com.talribex.mobile.android.core.util.FileStorageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KeyValueItem extends BaseModel {
    public static final String TABLE = "KeyValue";

    /**
     * Already holds the uuid, shared, temp and origin_url_match columns that DBHelper's
     * update1to2, update2to3 and update7to8 add. user_id defaults to -1, the same value the code
     * uses for "no user".
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ( " +
            KeyValueItem.KeyValueColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
            KeyValueItem.KeyValueColumns.KEY + " TEXT, " +
            KeyValueItem.KeyValueColumns.VALUE + " TEXT, " +
            KeyValueItem.KeyValueColumns.CONTENT_TYPE + " TEXT, " +
            KeyValueItem.KeyValueColumns.USER_ID + " INTEGER DEFAULT -1, " +
            KeyValueItem.KeyValueColumns.VALUE_TYPE + " INTEGER, " +
            KeyValueItem.KeyValueColumns.UUID + " TEXT, " +
            KeyValueItem.KeyValueColumns.SHARED + " BOOL DEFAULT FALSE, " +
            KeyValueItem.KeyValueColumns.PATH + " TEXT, " +
            KeyValueItem.KeyValueColumns.TEMP + " BOOL DEFAULT 0, " +
            KeyValueItem.KeyValueColumns.ORIGIN_URL_MATCH + " BOOL DEFAULT 0);";

    public static final class KeyValueColumns implements BaseColumns {
        public static final String KEY = "storage_key";
        public static final String VALUE = "storage_value";
        public static final String PATH = "storage_path";
        public static final String CONTENT_TYPE = "content_type";
        public static final String VALUE_TYPE = "value_type";
        public static final String USER_ID = "user_id";
        public static final String UUID = "uuid";
        public static final String SHARED = "shared";
        public static final String TEMP = "temp";
        public static final String ORIGIN_URL_MATCH = "origin_url_match";

    }

    public static final class ContentType {

        public static final int STRING = 0;
        /**
         * These codes are compared with valueType. fillJsonArrayFrom treats LARGE_STRING as a
         * value whose text is kept in the file named by path.
         */
        public static final int LARGE_STRING = 1;
        public static final int DATA = 2;

    }

    public String key;
    public String value;
    public String contentType;
    public int valueType;
    /**
     * -1 stands for no user; the static methods also bind -1 when they are given a null user.
     */
    public long userId = -1;
    public String path;
    public String uuid;
    public boolean shared;
    public boolean userOverwrite;
    public boolean originUrlMatch;
    public boolean temp;

    public KeyValueItem(DBHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * The item of this storage and key for the current user, filled from its stored row; _id stays
     * -1 when there is none. Nothing is inserted.
     */
    public KeyValueItem(String uuid, String key) {
        // Looks up the row with shared false, so a shared row for the same key is never loaded.
        // userId and uuid stay as set here, and shared stays false rather than being copied from
        // the row.
        this(DBHelper.getInstance(RBCApplication.getApplication()));
        UserItem user = UserItem.getCurrentUser(RBCApplication.getApplication(), dbHelper);
        this.uuid = uuid;
        this.key = key;
        this.userId = user.getId();
        KeyValueItem stored = getKeyValueItemForKey(dbHelper, user, uuid, key, false);
        if (stored != null) {
            _id = stored._id;
            value = stored.value;
            path = stored.path;
            contentType = stored.contentType;
            valueType = stored.valueType;
            temp = stored.temp;
            originUrlMatch = stored.originUrlMatch;
        }
    }

    public String getName() {
        return key;
    }

    /**
     * Only fills fields and writes nothing until insertOrUpdate is called. A null user gives
     * userId -1, and temp and originUrlMatch keep their default of false.
     */
    public static KeyValueItem createKeyValueItem(DBHelper dbHelper, UserItem user, String uuid, String key, String value, String path, String contentType, int valueType, boolean shared) {
        long userId = -1;
        if (user != null) {
            userId = user.getId();
        }

        KeyValueItem item = new KeyValueItem(dbHelper);

        item.key = key;
        item.value = value;
        item.path = path;
        item.contentType = contentType;
        item.valueType = valueType;
        item.userId = userId;
        item.uuid = uuid;
        item.shared = shared;

        return item;
    }

    @Override
    public ContentValues getContentValues() {
        // Holds the same ten columns that insertOrUpdate writes; _id is not included.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KeyValueColumns.KEY, key);
        initialValues.put(KeyValueColumns.VALUE, value);
        initialValues.put(KeyValueColumns.PATH, path);
        initialValues.put(KeyValueColumns.CONTENT_TYPE, contentType);
        initialValues.put(KeyValueColumns.VALUE_TYPE, valueType);
        initialValues.put(KeyValueColumns.USER_ID, userId);
        initialValues.put(KeyValueColumns.UUID, uuid);
        initialValues.put(KeyValueColumns.SHARED, shared);
        initialValues.put(KeyValueColumns.TEMP, temp);
        initialValues.put(KeyValueColumns.ORIGIN_URL_MATCH, originUrlMatch);
        return initialValues;
    }

    @Override
    public synchronized long insertOrUpdate() {
        long id = -1;

        ContentValues messageMapValues = new ContentValues();
        messageMapValues.put(KeyValueColumns.KEY, key);
        messageMapValues.put(KeyValueColumns.VALUE, value);
        messageMapValues.put(KeyValueColumns.PATH, path);
        messageMapValues.put(KeyValueColumns.CONTENT_TYPE, contentType);
        messageMapValues.put(KeyValueColumns.VALUE_TYPE, valueType);
        messageMapValues.put(KeyValueColumns.USER_ID, userId);
        messageMapValues.put(KeyValueColumns.UUID, uuid);
        messageMapValues.put(KeyValueColumns.SHARED, shared);
        messageMapValues.put(KeyValueColumns.TEMP, temp);
        messageMapValues.put(KeyValueColumns.ORIGIN_URL_MATCH, originUrlMatch);

        // A positive _id means the row exists, so it is updated in place. In that case id becomes
        // the number of rows changed (1 or 0), not a row id. An _id of 0 takes the insert path.
        if (_id > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                id = db.update(TABLE, messageMapValues, KeyValueColumns._ID + "=?", new String[]{Long.toString(_id)});
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // insert returns the new row id, or -1 on failure. That value becomes _id, so a
                // failed insert leaves the item still marked as unsaved.
                id = dbHelper.getWritableDatabase().insert(TABLE, null, messageMapValues);
                _id = id;
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

        }

        return id;
    }

    @Override
    public synchronized int delete() {
        int rowsDeleted = 0;
        // Deletion needs a stored _id. After a successful delete, _id goes back to -1, so a later
        // insertOrUpdate inserts a new row.
        if (_id != -1) {

            try {
                rowsDeleted = dbHelper.getWritableDatabase().delete(TABLE, KeyValueColumns._ID + "=?", new String[]{Long.toString(_id)});
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

            if (rowsDeleted > 0) {
                _id = -1;
            }

        }
        return rowsDeleted;
    }

    public static synchronized KeyValueItem getKeyValueItemForKey(DBHelper dbHelper, UserItem user, String uuid, String key, boolean shared) {

        // A null key returns null before the database is opened.
        if (key == null)
            return null;

        long userId = -1;
        if (user != null) {
            userId = user.getId();
        }

        KeyValueItem objectInstance = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE);
        Cursor c = null;

        try {

            // Builds the selection key=? AND user_id=? AND uuid=? AND shared=?. shared is bound as
            // "1" or "0", the same values ContentValues stores for a boolean.
            StringBuilder selection = new StringBuilder(KeyValueItem.KeyValueColumns.KEY);
            selection.append("=? AND ");
            selection.append(KeyValueItem.KeyValueColumns.USER_ID).append("=? AND ");
            selection.append(KeyValueColumns.UUID).append("=? AND ");
            selection.append(KeyValueColumns.SHARED).append("=?");

            c = queryBuilder.query(db, null, selection.toString(), new String[]{key, String.valueOf(userId), uuid, shared ? "1" : "0"}, null, null, null);
            // Only the first matching row is read. userId, uuid and shared are taken from the
            // arguments, not the row.
            if (c != null && c.moveToFirst()) {

                objectInstance = new KeyValueItem(dbHelper);

                objectInstance._id = c.getLong(c.getColumnIndex(KeyValueItem.KeyValueColumns._ID));
                objectInstance.key = c.getString(c.getColumnIndex(KeyValueItem.KeyValueColumns.KEY));
                objectInstance.value = c.getString(c.getColumnIndex(KeyValueItem.KeyValueColumns.VALUE));
                objectInstance.path = c.getString(c.getColumnIndex(KeyValueItem.KeyValueColumns.PATH));
                objectInstance.contentType = c.getString(c.getColumnIndex(KeyValueItem.KeyValueColumns.CONTENT_TYPE));
                objectInstance.valueType = c.getInt(c.getColumnIndex(KeyValueItem.KeyValueColumns.VALUE_TYPE));
                // temp and originUrlMatch are true only when the stored value is exactly 1.
                objectInstance.temp = c.getInt(c.getColumnIndex(KeyValueColumns.TEMP)) == 1;
                objectInstance.originUrlMatch = c.getInt(c.getColumnIndex(KeyValueColumns.ORIGIN_URL_MATCH)) == 1;
                objectInstance.userId = userId;
                objectInstance.uuid = uuid;
                objectInstance.shared = shared;
            }


        } catch (Exception ex) {
            // Any exception is printed and yields null, the same result as no match.
            ex.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return objectInstance;

    }

    /**
     * Placeholders are appended in the fixed order content type, user id, uuid, shared, and the
     * argument arrays below must follow that order. The prefix is written into the LIKE literal
     * and is not bound. For example, prefix "a", content type "x", user 5, empty uuid and shared
     * true give "storage_key LIKE 'a%' AND content_type=? AND user_id=? AND shared=?" with
     * arguments {"x", "5", "1"}. tempOnly adds " AND temp", which binds nothing.
     */
    public static synchronized List<KeyValueItem> getKeyValueItemsWithPrefixAndType(DBHelper dbHelper, UserItem user, String uuid, String prefix, String contentType, boolean shared, boolean tempOnly) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE);

        Cursor c = null;

        StringBuilder selection = null;

        // A null prefix drops the key filter. An empty prefix still gives LIKE '%', which matches
        // every non-null key.
        if (prefix != null) {
            selection = new StringBuilder(KeyValueItem.KeyValueColumns.KEY);
            // Quotes in the prefix are doubled so it stays inside the SQL string literal; % and _
            // in it still act as LIKE wildcards.
            selection.append(" LIKE '").append(prefix.replaceAll("'", "''")).append("%'");
        }

        if (!TextUtils.isEmpty(contentType)) {
            if (selection != null) {
                selection.append(" AND ");
            } else {
                selection = new StringBuilder();
            }
            selection.append(KeyValueItem.KeyValueColumns.CONTENT_TYPE).append("=?");
        }

        // The user filter is added only for a non-null user whose id is not -1; otherwise rows of
        // every user_id are returned.
        if (user != null && user.getId() != -1) {
            if (prefix != null || selection != null) {
                selection.append(" AND ");
            } else {
                selection = new StringBuilder();
            }

            selection.append(KeyValueItem.KeyValueColumns.USER_ID).append("=?");
        }

        // From here on shared=? ends every selection, so the shared argument is always the last
        // element of each argument array.
        if (selection != null) {
            selection.append(" AND ");
        } else {
            selection = new StringBuilder();
        }

        // A null or empty uuid drops the uuid filter altogether rather than matching rows whose
        // uuid is NULL.
        if (!TextUtils.isEmpty(uuid)) {
            selection.append(KeyValueColumns.UUID).append("=? AND ");
        }

        selection.append(KeyValueColumns.SHARED).append("=?");
        if (tempOnly) {
            selection.append(" AND ").append(KeyValueColumns.TEMP);
        }

        try {

            if (selection != null) {

                // Each branch passes the argument array that fits the placeholders added above.
                // For example, an empty content type, user 7, uuid "u" and shared true give {"7",
                // "u", "1"}.
                if (TextUtils.isEmpty(contentType)) {
                    if (user != null && user.getId() != -1) {
                        if (TextUtils.isEmpty(uuid)) {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{String.valueOf(user.getId()), shared ? "1" : "0"}, null, null, null);
                        } else {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{String.valueOf(user.getId()), uuid, shared ? "1" : "0"}, null, null, null);
                        }
                    } else {
                        if (TextUtils.isEmpty(uuid)) {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{shared ? "1" : "0"}, null, null, null);
                        } else {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{uuid, shared ? "1" : "0"}, null, null, null);
                        }

                    }
                } else {
                    if (user != null && user.getId() != -1) {
                        if (TextUtils.isEmpty(uuid)) {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{contentType, String.valueOf(user.getId()), shared ? "1" : "0"}, null, null, null);
                        } else {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{contentType, String.valueOf(user.getId()), uuid, shared ? "1" : "0"}, null, null, null);
                        }
                    } else {

                        if (TextUtils.isEmpty(uuid)) {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{contentType, shared ? "1" : "0"}, null, null, null);
                        } else {
                            c = queryBuilder.query(db, null, selection.toString(), new String[]{contentType, uuid, shared ? "1" : "0"}, null, null, null);
                        }

                    }
                }


            } else {
                c = queryBuilder.query(db, null, null, null, null, null, null);
            }


            ArrayList<KeyValueItem> items = new ArrayList<KeyValueItem>();

            if (c != null) {
                // Column indexes are looked up once, before the loop.
                int idCol = c.getColumnIndex(KeyValueItem.KeyValueColumns._ID);
                int keyCol = c.getColumnIndex(KeyValueItem.KeyValueColumns.KEY);
                int valueCol = c.getColumnIndex(KeyValueItem.KeyValueColumns.VALUE);
                int pathCol = c.getColumnIndex(KeyValueItem.KeyValueColumns.PATH);
                int contentTypeCol = c.getColumnIndex(KeyValueItem.KeyValueColumns.CONTENT_TYPE);
                int valueTypeCol = c.getColumnIndex(KeyValueItem.KeyValueColumns.VALUE_TYPE);
                int userCol = c.getColumnIndex(KeyValueItem.KeyValueColumns.USER_ID);
                int uuidCol = c.getColumnIndex(KeyValueColumns.UUID);
                int sharedCol = c.getColumnIndex(KeyValueColumns.SHARED);

                // moveToNext starts before the first row, so every row is visited. temp and
                // originUrlMatch are not read here, so listed items keep false for both.
                while (c.moveToNext()) {

                    KeyValueItem objectInstance = new KeyValueItem(dbHelper);

                    objectInstance._id = c.getInt(idCol);
                    objectInstance.key = c.getString(keyCol);
                    objectInstance.value = c.getString(valueCol);
                    objectInstance.path = c.getString(pathCol);
                    objectInstance.contentType = c.getString(contentTypeCol);
                    objectInstance.valueType = c.getInt(valueTypeCol);
                    objectInstance.userId = c.getLong(userCol);
                    objectInstance.uuid = c.getString(uuidCol);
                    objectInstance.shared = c.getInt(sharedCol) == 1;

                    items.add(objectInstance);
                }

            }

            return items;


        } catch (Exception ex) {
            // On any exception the cursor is still closed and an empty list is returned below.
            ex.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return new ArrayList<KeyValueItem>();
    }

    public static synchronized boolean deleteAllKeyValueItemsForPrefixAndContentType(DBHelper dbHelper, UserItem user, String uuid, String prefix, String contentType, boolean shared) {

        long userId = -1;
        if (user != null) {
            userId = user.getId();
        }

        StringBuilder selection = null;

        // Unlike the list query, an empty prefix drops the key filter here as well, because the
        // check is isEmpty rather than null.
        if (!TextUtils.isEmpty(prefix)) {
            selection = new StringBuilder(KeyValueItem.KeyValueColumns.KEY);
            // Quotes are doubled so the prefix stays inside the SQL string literal
            selection.append(" LIKE '").append(prefix.replaceAll("'", "''")).append("%'");
        }

        if (!TextUtils.isEmpty(contentType)) {
            if (selection != null) {
                selection.append(" AND ");
            } else {
                selection = new StringBuilder();
            }
            selection.append(KeyValueItem.KeyValueColumns.CONTENT_TYPE).append("=?");
        }

        if (selection != null) {
            selection.append(" AND ");
        } else {
            selection = new StringBuilder();
        }

        // user_id=? is always part of this selection. With a null user it binds -1, so only rows
        // stored without a user are deleted.
        selection.append(KeyValueItem.KeyValueColumns.USER_ID).append("=?");

        // selection is never null at this point, so this branch always appends AND before the uuid
        // or shared part.
        if (selection != null) {
            selection.append(" AND ");
        } else {
            selection = new StringBuilder();
        }

        if (!TextUtils.isEmpty(uuid)) {
            selection.append(KeyValueColumns.UUID).append("=? AND ");
        }

        selection.append(KeyValueColumns.SHARED).append("=?");

        try {

            String[] selectionArgs;

            // The argument order follows the placeholders. For example, content type "x", a null
            // user, uuid "u" and shared false give {"x", "-1", "u", "0"}.
            if (!TextUtils.isEmpty(contentType)) {
                if (TextUtils.isEmpty(uuid)) {
                    selectionArgs = new String[]{contentType, String.valueOf(userId), shared ? "1" : "0"};
                } else {
                    selectionArgs = new String[]{contentType, String.valueOf(userId), uuid, shared ? "1" : "0"};
                }
            } else {
                if (TextUtils.isEmpty(uuid)) {
                    selectionArgs = new String[]{String.valueOf(userId), shared ? "1" : "0"};
                } else {
                    selectionArgs = new String[]{String.valueOf(userId), uuid, shared ? "1" : "0"};
                }

            }

            // Returns true whether or not any row matched; the method returns false only when
            // SQLException is thrown.
            dbHelper.getWritableDatabase().delete(TABLE, selection != null ? selection.toString() : null, selectionArgs);

            return true;


        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * One {key, value, contentType} object per item. With readFiles a value kept in a file is read
     * from its file.
     */
    public static JSONArray fillJsonArrayFrom(List<KeyValueItem> items, Context context, boolean readFiles) {
        JSONArray result = new JSONArray();
        for (KeyValueItem item : items) {
            String value = item.value;
            // Only LARGE_STRING items with a path are read through FileStorageHelper. The bytes
            // are decoded with the platform default charset, and a null result gives a null value.
            if (readFiles && item.valueType == ContentType.LARGE_STRING && item.path != null) {
                byte[] bytes = FileStorageHelper.getInstance().getKeyValueItem(item.path);
                value = bytes != null ? new String(bytes) : null;
            }
            JSONObject object = new JSONObject();
            try {
                object.put("key", item.key);
                // JSONObject.put with a null value removes the name, so such an item has no
                // "value" entry.
                object.put("value", value);
                object.put("contentType", item.contentType);
            } catch (JSONException e) {
                // A JSONException is printed, and the object is still added with whatever fields
                // were put before the failure.
                e.printStackTrace();
            }
            result.put(object);
        }
        return result;
    }

    /**
     * Deletes the items of this storage and key that a put with force "originmatch" marked.
     */
    public static synchronized void deleteOriginUrlItems(DBHelper dbHelper, String uuid, String key) {
        try {
            // Matches rows of any user and either shared setting; only key, uuid and
            // origin_url_match = 1 select them.
            dbHelper.getWritableDatabase().delete(TABLE, KeyValueColumns.KEY + "=? AND " + KeyValueColumns.UUID + "=? AND " + KeyValueColumns.ORIGIN_URL_MATCH + "=?", new String[]{key, uuid, "1"});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public static synchronized void deleteKeyValueItem(DBHelper dbHelper, UserItem user, String uuid, String key, boolean shared) {

        // A null user is bound as -1, matching rows stored without a user.
        long userId = -1;
        if (user != null) {
            userId = user.getId();
        }

        try {
            // "=?" never matches a NULL column, so a null uuid is matched with IS NULL instead.
            if (uuid == null) {
                dbHelper.getWritableDatabase().delete(TABLE, KeyValueItem.KeyValueColumns.KEY + "=? AND " + KeyValueItem.KeyValueColumns.USER_ID + "=? AND " + KeyValueColumns.UUID + " IS NULL AND " + KeyValueColumns.SHARED + "=?", new String[]{key, String.valueOf(userId), shared ? "1" : "0"});
                return;
            }
            // A SQLException on either path is printed and not reported to the caller.
            dbHelper.getWritableDatabase().delete(TABLE, KeyValueItem.KeyValueColumns.KEY + "=? AND " + KeyValueItem.KeyValueColumns.USER_ID + "=? AND " + KeyValueColumns.UUID + "=? AND " + KeyValueColumns.SHARED + "=?", new String[]{key, String.valueOf(userId), uuid, shared ? "1" : "0"});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }
}
