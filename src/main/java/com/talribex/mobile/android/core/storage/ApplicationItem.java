/*
 * Maps one row of the ApplicationItem SQLite table to an object and back, with static helpers for
 * bulk deletion and profile-based lookups. getContentValues turns the fields into a column map,
 * and insertOrUpdate writes that map either as an update of the row named by _id or as a new row
 * whose id is then stored back in _id; delete removes that row and resets _id to -1. The static
 * readers open the database from a DBHelper, query with bound arguments and copy each column into
 * a new instance that uses the same helper, so returned items can be saved or deleted directly.
 * Database failures caught here are printed, and callers then get -1, 0, null or nothing back
 * instead of an exception.
 */
package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Inherits _id and dbHelper from BaseModel; an item built with this constructor has _id -1 until
 * it is inserted or loaded from a row.
 */
public class ApplicationItem extends BaseModel {
    public static final String TABLE = "ApplicationItem";

    public static final int SUPPORT_OFFLINE_ON = 1;

    /**
     * Declares 18 columns: _id as the autoincrementing key plus the 17 columns filled by
     * getContentValues. Under SQLite type affinity the VARCHAR columns take text and the INTEGER
     * ones integers, while BOOLEAN and LONG are not SQLite storage classes and get NUMERIC
     * affinity.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ( " + ApplicationItemColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " + ApplicationItemColumns.PROFILE_ID + " INTEGER , "
            + ApplicationItemColumns.ICON + " VARCHAR , " + ApplicationItemColumns.NAME + " VARCHAR , "
            + ApplicationItemColumns.NAMESPACE + " VARCHAR , " + ApplicationItemColumns.PATH + " VARCHAR , "
            + ApplicationItemColumns.VERSION + " VARCHAR , " + ApplicationItemColumns.SYS_ID + " VARCHAR , "
            + ApplicationItemColumns.DESCRIPTION + " VARCHAR , " + ApplicationItemColumns.USER_ID + " INTEGER , "
            + ApplicationItemColumns.TITLE + " VARCHAR , " + ApplicationItemColumns.INTERNAL_VER + " INTEGER , "
            + ApplicationItemColumns.OFFLINE + " BOOLEAN DEFAULT FALSE , " + ApplicationItemColumns.COMPATIBILITY
            + " INTEGER, " + ApplicationItemColumns.JSON_VAL + " VARCHAR , " + ApplicationItemColumns.GLOBAL_NAME + " VARCHAR , "
            + ApplicationItemColumns.LAST_UPDATE_REQUEST + " LONG , " + ApplicationItemColumns.URL + " VARCHAR"
            + ");";

    /**
     * The filter key for both profile lookups below.
     */
    private long profileId;
    private String icon;
    private String name;
    private String nameSpace;
    private String path;
    private String version;
    private String url;
    private int internalVer;
    private String jsonVal;
    /**
     * The user half of the key used by deleteAppsForUserAndSysIds.
     */
    private long userId;
    private String description;
    private String title;
    /**
     * Written through ContentValues as a boolean, which Android binds as 1 or 0; the readers
     * restore it with getInt(...) == 1, so any other stored integer reads as false.
     */
    private boolean offline;
    private String sysId;
    private String globalName;

    private long lastUpdateRequest;

    private int compatibility;

    public ApplicationItem(DBHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Puts every persistent field except _id, so an insert lets the AUTOINCREMENT key choose the
     * id and an update never changes it. Null strings are put as nulls and clear their columns on
     * update.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(ApplicationItemColumns.PROFILE_ID, profileId);
        cv.put(ApplicationItemColumns.ICON, icon);
        cv.put(ApplicationItemColumns.NAME, name);
        cv.put(ApplicationItemColumns.TITLE, title);
        cv.put(ApplicationItemColumns.NAMESPACE, nameSpace);
        cv.put(ApplicationItemColumns.PATH, path);
        cv.put(ApplicationItemColumns.USER_ID, userId);
        cv.put(ApplicationItemColumns.VERSION, version);
        cv.put(ApplicationItemColumns.URL, url);
        cv.put(ApplicationItemColumns.INTERNAL_VER, internalVer);
        cv.put(ApplicationItemColumns.JSON_VAL, jsonVal);
        cv.put(ApplicationItemColumns.OFFLINE, offline);
        cv.put(ApplicationItemColumns.COMPATIBILITY, compatibility);
        cv.put(ApplicationItemColumns.DESCRIPTION, description);
        cv.put(ApplicationItemColumns.SYS_ID, sysId);
        cv.put(ApplicationItemColumns.GLOBAL_NAME, globalName);
        cv.put(ApplicationItemColumns.LAST_UPDATE_REQUEST, lastUpdateRequest);

        return cv;
    }

    /**
     * Synchronized on the instance, so two threads saving the same new item cannot both take the
     * insert branch before _id is set and create two rows.
     */
    @Override
    public synchronized long insertOrUpdate() {
        long rowId = -1;
        ContentValues cv = getContentValues();
        // Updates when _id > 0 and inserts otherwise, so both the default -1 and 0 lead to an
        // insert. For a new item with _id -1, insert returns 7 and _id becomes 7; a second call
        // updates row 7 and returns 1. The result is therefore a row id after an insert but a row
        // count after an update.
        if (_id > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // When no row has this _id, nothing is written and 0 is returned; the item is not
                // inserted in its place.
                rowId = db.update(TABLE, cv, BaseColumns._ID + "=?", new String[] { Long.toString(_id) });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                rowId = db.insert(TABLE, null, cv);
                // A failed insert returns -1, which is stored in _id, so the next call tries to
                // insert again.
                _id = rowId;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return rowId;
    }

    @Override
    public synchronized int delete() {
        int ret = 0;

        // The database is only skipped when _id is -1; an _id of 0 or any other value still issues
        // a DELETE.
        if (_id != -1) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ret = db.delete(TABLE, BaseColumns._ID + "=?", new String[] { Long.toString(_id) });
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Only a delete that removed a row resets _id, so after a delete that removed nothing
            // the item keeps its id and a later insertOrUpdate takes the update branch.
            if (ret > 0) {
                _id = -1;
            }
        }

        return ret;
    }

    /**
     * @return the profileId
     */
    public long getProfileId() {
        return profileId;
    }

    /**
     * @param profileId
     *            the profileId to set
     */
    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    /**
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @param icon
     *            the icon to set
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the nameSpace
     */
    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * @param nameSpace
     *            the nameSpace to set
     */
    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path
     *            the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the internalVer
     */
    public int getInternalVer() {
        return internalVer;
    }

    /**
     * @param internalVer
     *            the internalVer to set
     */
    public void setInternalVer(int internalVer) {
        this.internalVer = internalVer;
    }

    /**
     * @return the jsonVal
     */
    public String getJsonVal() {
        return jsonVal;
    }

    /**
     * @param jsonVal
     *            the jsonVal to set
     */
    public void setJsonVal(String jsonVal) {
        this.jsonVal = jsonVal;
    }

    /**
     * @return the userId
     */
    public long getUserId() {
        return userId;
    }

    /**
     * @param userId
     *            the userId to set
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the compatibility
     */
    public int getCompatibility() {
        return compatibility;
    }

    /**
     * @param compatibility
     *            the compatibility to set
     */
    public void setCompatibility(int compatibility) {
        this.compatibility = compatibility;
    }

    /**
     * @return the offline
     */
    public boolean isOffline() {
        return offline;
    }

    /**
     * @param offline
     *            the offline to set
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * @param sysId
     *            the sysId to set
     */
    public void setSysId(String sysId) {
        // sysId is paired with profileId as the lookup key in
        // getApplicationItemForProfileAndSysId, and with userId as the key for bulk deletion.
        this.sysId = sysId;
    }

    /**
     * @return the sysId
     */
    public String getSysId() {
        return sysId;
    }

    /**
     * @return the globalName
     */
    public String getGlobalName() {
        return globalName;
    }

    /**
     * @param globalName
     *            the globalName to set
     */
    public void setGlobalName(String globalName) {
        this.globalName = globalName;
    }

    /**
     * Gets the last update request time.
     *
     * @return the last update request time
     */
    public long getLastUpdateRequest() {
        return lastUpdateRequest;
    }

    /**
     * Sets the last update request time.
     *
     * @param lastUpdateRequest
     *            the last update request time to set
     */
    public void setLastUpdateRequest(long lastUpdateRequest) {
        // Only this setter and the row loaders change the value, and insertOrUpdate saves whatever
        // is held, which is 0 for a new item.
        this.lastUpdateRequest = lastUpdateRequest;
    }

    /**
     * Delete apps for user and sys identifiers.
     *
     * @param dbHelper
     *            DB helper instance
     * @param userId
     *            User identifier
     * @param ids
     *            List of system identifiers
     */
    public static void deleteAppsForUserAndSysIds(DBHelper dbHelper, long userId, List<String> ids) {

        // A null or empty list returns at once without opening the database.
        if (ids == null || ids.size() == 0) {

            return;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder sysIdStr = new StringBuilder();
        int i = 0;
        int count = ids.size();
        // One slot for userId plus one per system identifier; the list index is offset by one
        // because slot 0 is already taken.
        String[] whereArgs = new String[count + 1];
        whereArgs[0] = String.valueOf(userId);
        for (String sysId : ids) {

            // Bound as arguments instead of being written into the SQL
            sysIdStr.append("?");
            whereArgs[i + 1] = String.valueOf(sysId);
            // A comma is added only while more ids follow. For ids ["a", "b"] the loop yields
            // "?,?" and whereArgs {userId, "a", "b"}, giving user_id=? AND sys_id IN (?,?). A null
            // entry is bound as the text "null" by String.valueOf.
            if (++i < count) {

                sysIdStr.append(",");
            }
        }

        try {

            // The deleted-row count from db.delete is discarded, and any exception is printed, so
            // the method returns normally either way.
            db.delete(TABLE, ApplicationItemColumns.USER_ID + "=? AND " + ApplicationItemColumns.SYS_ID + " IN (" + sysIdStr.toString()
                    + ")", whereArgs);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Get application item for profile id and sys id.
     *
     * @param dbHelper
     *            DB helper
     * @param profileId
     *            Profile identifier
     * @param sysId
     *            Application identifier
     * @return Application item
     */
    public static ApplicationItem getApplicationItemForProfileAndSysId(DBHelper dbHelper, long profileId, String sysId) {

        // Stays null when no row matches or the query throws.
        ApplicationItem item = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            selection.append(ApplicationItemColumns.PROFILE_ID).append("=? AND ");
            selection.append(ApplicationItemColumns.SYS_ID).append("=?");
            // A null projection selects all columns, which the column lookups below rely on; both
            // arguments are bound as strings, so a null sysId becomes the text "null".
            cursor = builder.query(db, null, selection.toString(),
                    new String[] { String.valueOf(profileId), String.valueOf(sysId) }, null, null, null);
            if (cursor != null) {
                // Only the first matching row is read; if several rows share the profile and sys
                // id, the others are ignored, and with no ORDER BY the order is whatever SQLite
                // returns.
                if (cursor.moveToFirst()) {
                    // The item shares the caller's dbHelper and takes its _id from the row, so a
                    // later insertOrUpdate updates that row instead of inserting a new one.
                    item = new ApplicationItem(dbHelper);
                    item._id = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns._ID));
                    item.icon = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.ICON));
                    item.version = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.VERSION));
                    item.name = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.NAME));
                    item.nameSpace = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.NAMESPACE));
                    item.path = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.PATH));
                    item.internalVer = cursor.getInt(cursor.getColumnIndex(ApplicationItemColumns.INTERNAL_VER));
                    item.userId = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns.USER_ID));
                    item.profileId = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns.PROFILE_ID));
                    item.jsonVal = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.JSON_VAL));
                    item.url = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.URL));
                    item.description = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.DESCRIPTION));
                    item.title = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.TITLE));
                    item.offline = cursor.getInt(cursor.getColumnIndex(ApplicationItemColumns.OFFLINE)) == 1;
                    item.sysId = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.SYS_ID));
                    item.compatibility = cursor.getInt(cursor.getColumnIndex(ApplicationItemColumns.COMPATIBILITY));
                    item.globalName = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.GLOBAL_NAME));
                    item.lastUpdateRequest = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns.LAST_UPDATE_REQUEST));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally on every path, including after an exception while reading columns.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return item;
    }

    /**
     * Get all application items for profile.
     *
     * @param dbHelper
     *            DB helper
     * @param profileId
     *            Profile identifier
     * @return Array of application items
     */
    public static ApplicationItem[] getApplicationItemsForProfile(DBHelper dbHelper, long profileId) {

        // null is returned only when the query or getCount fails before the array is created; no
        // matching rows give a zero-length array.
        ApplicationItem[] userApps = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        Cursor cursor = null;
        try {

            StringBuilder selection = new StringBuilder();
            selection.append(ApplicationItemColumns.PROFILE_ID).append("=?");

            cursor = builder.query(db, null, selection.toString(), new String[] { String.valueOf(profileId) }, null, null, null);

            if (cursor != null) {

                int count = cursor.getCount();

                // Sized from getCount before iteration, with rows stored in cursor order; if an
                // exception stops the loop, the array is still returned and its remaining slots
                // stay null.
                userApps = new ApplicationItem[count];
                int index = 0;
                // Starting from the position before the first row, moveToNext visits each row
                // exactly once and ends the loop after the last one.
                while (cursor.moveToNext()) {

                    // Each element gets the same dbHelper and its row's _id, so it can be updated
                    // or deleted directly like an item from the single-row lookup.
                    userApps[index] = new ApplicationItem(dbHelper);
                    userApps[index]._id = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns._ID));
                    userApps[index].icon = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.ICON));
                    userApps[index].version = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.VERSION));
                    userApps[index].name = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.NAME));
                    userApps[index].nameSpace = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.NAMESPACE));
                    userApps[index].path = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.PATH));
                    userApps[index].internalVer = cursor.getInt(cursor.getColumnIndex(ApplicationItemColumns.INTERNAL_VER));
                    userApps[index].userId = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns.USER_ID));
                    userApps[index].profileId = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns.PROFILE_ID));
                    userApps[index].jsonVal = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.JSON_VAL));
                    userApps[index].url = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.URL));
                    userApps[index].description = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.DESCRIPTION));
                    userApps[index].title = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.TITLE));
                    userApps[index].offline = cursor.getInt(cursor.getColumnIndex(ApplicationItemColumns.OFFLINE)) == 1;
                    userApps[index].sysId = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.SYS_ID));
                    userApps[index].compatibility = cursor.getInt(cursor.getColumnIndex(ApplicationItemColumns.COMPATIBILITY));
                    userApps[index].globalName = cursor.getString(cursor.getColumnIndex(ApplicationItemColumns.GLOBAL_NAME));
                    userApps[index].lastUpdateRequest = cursor.getLong(cursor.getColumnIndex(ApplicationItemColumns.LAST_UPDATE_REQUEST));

                    index++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return userApps;
    }

    /**
     * Application item columns.
     */
    public static final class ApplicationItemColumns implements BaseColumns {

        /**
         * These names are used in CREATE_TABLE, getContentValues and every cursor lookup, so a
         * renamed constant changes all three together; _ID comes from BaseColumns.
         */
        public static final String PROFILE_ID = "profile_id";
        public static final String ICON = "icon";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String NAMESPACE = "namespace";
        public static final String PATH = "path";
        public static final String VERSION = "version";
        public static final String URL = "url";
        public static final String INTERNAL_VER = "int_ver";
        public static final String JSON_VAL = "json_val";
        public static final String USER_ID = "user_id";
        public static final String TITLE = "title";
        public static final String COMPATIBILITY = "compatibility";
        public static final String OFFLINE = "offline";
        public static final String SYS_ID = "sys_id";
        public static final String GLOBAL_NAME = "global_name";
        public static final String LAST_UPDATE_REQUEST = "last_update_request";
    }

}
