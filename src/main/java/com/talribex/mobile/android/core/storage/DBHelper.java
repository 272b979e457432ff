/*
 * Creates and migrates the app's SQLite database and offers a few helpers over it. A fresh install
 * runs onCreate, which builds every table at its current layout in one transaction. An older
 * database runs onUpgrade, which replays the updateNtoM arrays from the stored version forward.
 * Both hand their statement lists to execMultipleSQL. getInstance keeps one shared helper that
 * model classes such as KeyValueItem use to reach the database, and getDeviceItemByUUID reads a
 * DeviceItem row through that helper.
 */
package com.talribex.mobile.android.core.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.talribex.mobile.android.core.util.HashUtil;

import java.security.NoSuchAlgorithmException;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Each raise
     * therefore needs a new updateNtoM array, a matching step in onUpgrade, and the same change in
     * the tables that onCreate builds.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * File name of the database opened by the one-argument constructor and so by getInstance.
     */
    private static final String DATABASE_NAME = "com.rbcplatform.demoapp.db";

    /**
     * Each updateNtoM array holds the statements that move a database from version N to M, and
     * onUpgrade runs every array from oldVersion on, in order.
     */
    private String[] update1to2 = new String[]{
            "ALTER TABLE " + KeyValueItem.TABLE + " ADD COLUMN " + KeyValueItem.KeyValueColumns.UUID + " TEXT;"
    };

    /**
     * Declares the shared column as BOOL DEFAULT FALSE, the same declaration
     * KeyValueItem.CREATE_TABLE uses for a new table.
     */
    private String[] update2to3 = new String[]{
            "ALTER TABLE " + KeyValueItem.TABLE + " ADD COLUMN " + KeyValueItem.KeyValueColumns.SHARED + " BOOL DEFAULT FALSE;"
    };

    private String[] update3to4 = new String[]{
            "CREATE TABLE ApplicationItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , profile_id INTEGER , icon VARCHAR , name VARCHAR , namespace VARCHAR , path VARCHAR , version VARCHAR , description VARCHAR , user_id INTEGER , title VARCHAR , int_ver INTEGER , offline BOOLEAN DEFAULT FALSE , compatibility INTEGER, json_val VARCHAR , url VARCHAR);",
            "CREATE TABLE ProfileItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , user_id INTEGER , name VARCHAR , selected BOOLEAN DEFAULT 0, namespace VARCHAR);"
    };

    private String[] update4to5 = new String[]{
            "ALTER TABLE ApplicationItem ADD COLUMN sys_id VARCHAR;"
    };

    private String[] update5to6 = new String[]{
            "ALTER TABLE UserItem ADD COLUMN profiles VARCHAR;",
            "ALTER TABLE ProfileItem ADD COLUMN isAdmin BOOLEAN DEFAULT 0;"
    };

    private String[] update6to7 = new String[]{
            "ALTER TABLE ApplicationItem ADD COLUMN global_name VARCHAR;",
            "ALTER TABLE ApplicationItem ADD COLUMN last_update_request VARCHAR;"
    };

    /**
     * Besides the two new KeyValue columns, this step creates the Binary and Device tables from
     * the same CREATE_TABLE strings onCreate uses, so upgraded and new databases get the same
     * layout for them.
     */
    private String[] update7to8 = new String[]{
            "ALTER TABLE " + KeyValueItem.TABLE + " ADD COLUMN " + KeyValueItem.KeyValueColumns.TEMP + " BOOL DEFAULT 0;",
            "ALTER TABLE " + KeyValueItem.TABLE + " ADD COLUMN " + KeyValueItem.KeyValueColumns.ORIGIN_URL_MATCH + " BOOL DEFAULT 0;",
            BinaryItem.CREATE_TABLE,
            DeviceItem.CREATE_TABLE
    };

    /**
     * Opens the default database file at DATABASE_VERSION.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets the caller pick the file name, cursor factory and version; onUpgrade still chooses its
     * steps from oldVersion alone.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
    }

    /**
     * Same as the constructor above, plus a DatabaseErrorHandler; the annotation marks it for API
     * level HONEYCOMB and up.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(getClass().getSimpleName(), "DB onCreate");

        // All tables are created in one transaction, so if one statement fails none of this batch
        // is committed, and the SQLException is only logged, not rethrown. ProfileItem and
        // ApplicationItem are created here already holding the isAdmin, sys_id, global_name and
        // last_update_request columns that the upgrade steps add.
        try {
            db.beginTransaction();

            // KeyValueItem.CREATE_TABLE already has the uuid, shared, temp and origin_url_match
            // columns, so a fresh database at this version needs none of the ALTER steps for that
            // table.
            execMultipleSQL(db, new String[]{
                    KeyValueItem.CREATE_TABLE,
                    BinaryItem.CREATE_TABLE,
                    DeviceItem.CREATE_TABLE,
                    "CREATE TABLE UserItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , username TEXT, app_id TEXT, is_active BOOL, is_last_active BOOL, remember_me BOOL, profiles TEXT, cookies TEXT);",
                    "CREATE TABLE BeaconRegionItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , beacon_region__uuid TEXT, beacon_region_visible BOOLEAN);",
                    "CREATE TABLE BeaconItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , beacon_region_item_id INTEGER, beacon_notification_id INTEGER, beacon_minor INTEGER, beacon_major INTEGER);",
                    "CREATE TABLE NotificationItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , beacon_message TEXT, beacon_title TEXT, beacon_url TEXT, beacon_region_item_id INTEGER, beacon_item_id INTEGER);",

                    "CREATE TABLE ProfileItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , user_id INTEGER , name VARCHAR , selected BOOLEAN DEFAULT 0, isAdmin BOOLEAN DEFAULT 0, namespace VARCHAR);",
                    "CREATE TABLE ApplicationItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , profile_id INTEGER , icon VARCHAR , name VARCHAR , namespace VARCHAR , path VARCHAR , version VARCHAR , sys_id VARCHAR , description VARCHAR , user_id INTEGER , title VARCHAR , int_ver INTEGER , offline BOOLEAN DEFAULT FALSE , compatibility INTEGER, json_val VARCHAR , global_name VARCHAR , last_update_request LONG , url VARCHAR);"
            });

            // Reached only when every create has run; without this call, endTransaction rolls the
            // whole batch back.
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.e(getClass().getSimpleName(), "" + ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(getClass().getSimpleName(), "DB onUpdate");

        // The steps run in one transaction and are rolled back as a whole if any of their
        // statements throws SQLException.
        try {
            db.beginTransaction();
            // Each test uses <= rather than ==, so the steps chain. A database at version 5 runs
            // update5to6, update6to7 and update7to8 in that order, while one already at 8 runs
            // none. newVersion is never read.
            if (oldVersion <= 1) execMultipleSQL(db, update1to2);
            if (oldVersion <= 2) execMultipleSQL(db, update2to3);
            if (oldVersion <= 3) execMultipleSQL(db, update3to4);
            if (oldVersion <= 4) execMultipleSQL(db, update4to5);
            if (oldVersion <= 5) execMultipleSQL(db, update5to6);
            if (oldVersion <= 6) execMultipleSQL(db, update6to7);
            if (oldVersion <= 7) execMultipleSQL(db, update7to8);
            // Marks the transaction for commit only after the last applicable step has run without
            // throwing.
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.e(getClass().getSimpleName(), "" + ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs each statement with execSQL in array order and skips blank strings. Entries must not be
     * null, since trim is called on each one.
     */
    private void execMultipleSQL(SQLiteDatabase db, String[] sql) {
        for (String s : sql) {
            if (s.trim().length() > 0) {
                db.execSQL(s);
            }
        }
    }

    /**
     * Lower-case hex SHA-256 of the value, or null if the platform lacks the algorithm.
     */
    public static String getSHA256(String value) {
        try {
            return HashUtil.hash(value, "sha-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The DeviceItem of the storage uuid, or null when that storage has none.
     */
    public DeviceItem getDeviceItemByUUID(String uuid) {
        DeviceItem item = null;
        Cursor c = null;
        try {
            // Only the first row whose uuid column equals the argument is used. _id is read from
            // that row and uuid is copied from the argument.
            c = getReadableDatabase().query(DeviceItem.TABLE, null, DeviceItem.DeviceColumns.UUID + "=?", new String[]{uuid}, null, null, null);
            if (c.moveToFirst()) {
                item = new DeviceItem(this);
                item._id = c.getLong(c.getColumnIndex(DeviceItem.DeviceColumns._ID));
                item.uuid = uuid;
            }
        } catch (Exception ex) {
            // Any exception is printed and leaves item null, the same result as no matching row.
            ex.printStackTrace();
        } finally {
            // The cursor is closed whether the query matched, missed or threw.
            if (c != null) c.close();
        }
        return item;
    }

    /**
     * Shared helper, created on the first getInstance call; every later call returns the same
     * instance.
     */
    private static DBHelper dbHelper;

    public static DBHelper getInstance(Context context) {
        // The context is used only on the first call, so later contexts are ignored.
        if (dbHelper == null)
            dbHelper = new DBHelper(context);

        return dbHelper;
    }
}
