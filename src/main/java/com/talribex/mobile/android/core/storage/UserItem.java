package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * User item stored in the local database.
 */
public class UserItem extends BaseModel {

    /** User table. */
    public static final String TABLE = "UserItem";

    /** User table columns. */
    public static final class UserItemColumns implements BaseColumns {

        /** User name. */
        public static final String USER_NAME = "username";
        /** App id. */
        public static final String APP_ID = "app_id";
        /** Active status. */
        public static final String IS_ACTIVE = "is_active";
        /** Last active status. */
        public static final String IS_LAST_ACTIVE = "is_last_active";
        /** Remember me status. */
        public static final String REMEMBER_ME = "remember_me";
        /** Cookies. */
        public static final String COOKIES = "cookies";
        /** Profiles. */
        public static final String PROFILES = "profiles";
    }

    /** User table creation string. */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ( " + //$NON-NLS-1$ //$NON-NLS-2$
            UserItemColumns._ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "//$NON-NLS-1$
            + UserItemColumns.USER_NAME + " TEXT, "//$NON-NLS-1$
            + UserItemColumns.APP_ID + " TEXT, "//$NON-NLS-1$
            + UserItemColumns.IS_ACTIVE + " BOOL, "//$NON-NLS-1$
            + UserItemColumns.IS_LAST_ACTIVE + " BOOL, "//$NON-NLS-1$
            + UserItemColumns.REMEMBER_ME + " BOOL, "//$NON-NLS-1$
            + UserItemColumns.PROFILES + " TEXT, "//$NON-NLS-1$
            + UserItemColumns.COOKIES + " TEXT);"; //$NON-NLS-1$

    /** User name. */
    private String userName;
    /** Last active flag. */
    private boolean isLastActive;
    /** Active flag. */
    private boolean isActive;
    /** Remember me flag. */
    private boolean remember;
    /** Cookies token. */
    private String cookies;
    /** Application id. */
    private String appId;
    /** Default user item flag. */
    private boolean defaultUserItem;
    /** User profiles list. */
    private String[] profiles;
    /** Current logged user. */
    private static UserItem currentUser;

    /**
     * Constructs.
     * 
     * @param dbHelper
     *            the DB helper
     */
    public UserItem(DBHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Sets Remember me flag.
     * 
     * @param remember
     *            Remember me flag
     */
    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    /**
     * Returns Remember me flag.
     * 
     * @return Remember me flag
     */
    public boolean isRemember() {
        return remember;
    }

    /**
     * Profiles are stored as one string joined by ";", so {"a", "b"} becomes "a;b". A name
     * containing ";" comes back as two names, and an empty array is stored as "" and read back as
     * {""}.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues content = new ContentValues();
        content.put(UserItemColumns.USER_NAME, userName);
        content.put(UserItemColumns.APP_ID, appId);
        content.put(UserItemColumns.IS_ACTIVE, isActive);
        content.put(UserItemColumns.IS_LAST_ACTIVE, isLastActive);
        content.put(UserItemColumns.REMEMBER_ME, remember);
        content.put(UserItemColumns.COOKIES, cookies);
        // When profiles is null the column is left out, so an update keeps whatever is stored and
        // an insert leaves it NULL.
        if (profiles != null) {
            content.put(UserItemColumns.PROFILES,
                    TextUtils.join(";", profiles));
        }
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long insertOrUpdate() {
        // Builds the same values as getContentValues on its own, so a column added to one must
        // also be added to the other.
        long result = -1;
        ContentValues content = new ContentValues();
        content.put(UserItemColumns.USER_NAME, userName);
        content.put(UserItemColumns.COOKIES, cookies);
        content.put(UserItemColumns.REMEMBER_ME, remember);
        content.put(UserItemColumns.IS_ACTIVE, isActive);
        content.put(UserItemColumns.IS_LAST_ACTIVE, isLastActive);
        content.put(UserItemColumns.APP_ID, appId);
        if (profiles != null) {
            content.put(UserItemColumns.PROFILES,
                    TextUtils.join(";", profiles));
        }
        // Ids of zero or below lead to an insert. The result is the new row id after an insert and
        // the count of changed rows after an update, with -1 when the write threw.
        if (_id > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = db.update(TABLE, content, "_id=?", //$NON-NLS-1$
                        new String[] { Long.toString(_id) });
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = db.insert(TABLE, null, content);
                // A failed insert returns -1, which leaves the item unsaved, so the next call
                // tries an insert again.
                _id = result;
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete() {
        int result = 0;
        // An id of 0 still issues a delete, which matches no row since AUTOINCREMENT keys start at
        // 1.
        if (_id != -1) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = db.delete(TABLE, "_id=?", //$NON-NLS-1$
                        new String[] { Long.toString(_id) });
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            // Clearing the id only after a row was removed lets a later insertOrUpdate insert the
            // user again.
            if (result > 0) {
                _id = -1;
            }
        }
        return result;
    }

    /**
     * This method tries to get an already initialized User instance with the
     * given name. If it is not initialized, just null is returned.
     * 
     * @param userName
     *            User name
     * @return User instance which exists in the local database.
     */
    public static synchronized UserItem getUserItemByName(DBHelper dbHelper,
            String userName) {
        // The name must match exactly. If several rows share it, the first row returned is used.
        UserItem result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(UserItem.TABLE);
        Cursor cursor = null;
        try {
            cursor = query.query(database, null, UserItemColumns.USER_NAME
                    + "=?", //$NON-NLS-1$
                    new String[] { userName }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = fillUserItem(dbHelper, cursor);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Creates new UserItem from Cursor.
     * 
     * @param dbHelper
     *            The DB helper
     * @param cursor
     *            The cursor where values are taken
     * @return UserItem object
     */
    private static UserItem fillUserItem(DBHelper dbHelper, Cursor cursor) {
        // getUserItemById repeats this mapping and must be kept in step with it.
        UserItem result;
        result = new UserItem(dbHelper);
        result._id = cursor.getLong(cursor
                .getColumnIndex(UserItemColumns._ID));
        result.setUserName(cursor.getString(cursor
                .getColumnIndex(UserItemColumns.USER_NAME)));
        // Only a stored 1 reads as true; any other stored value reads as false.
        result.setActive(cursor.getInt(cursor
                .getColumnIndex(UserItemColumns.IS_ACTIVE)) == 1);
        result.setLastActive(cursor
                .getInt(cursor.getColumnIndex(UserItemColumns.IS_LAST_ACTIVE)) == 1);
        result.setRemember(cursor.getInt(cursor
                .getColumnIndex(UserItemColumns.REMEMBER_ME)) == 1);
        result.setCookies(cursor.getString(cursor
                .getColumnIndex(UserItemColumns.COOKIES)));
        result.setAppId(cursor.getString(cursor
                .getColumnIndex(UserItemColumns.APP_ID)));
        // A NULL column leaves profiles null. split drops trailing empty pieces, so "a;" gives
        // {"a"}.
        String prof = cursor.getString(cursor
                .getColumnIndex(UserItemColumns.PROFILES));
        if (prof != null) {
            result.setProfiles(prof.split(";"));
        }
        // Any item built from a row is a stored user, not the anonymous fallback.
        result.setDefaultUserItem(false);
        return result;
    }

    /**
     * Returns the currently active user.
     * 
     * @param dbHelper
     *            The DBHelper object
     * @return UserItem Active user item
     */
    public static UserItem getActiveUser(Context context, DBHelper dbHelper) {
        // Not synchronized, unlike the other lookups. The text "1" matches the stored 1 because
        // the BOOL column has numeric affinity. If several users are active, the first row
        // returned wins.
        UserItem result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(UserItem.TABLE);
        Cursor cursor = null;
        try {
            cursor = query.query(database, null, UserItemColumns.IS_ACTIVE
                    + "=?", new String[] { "1" }, //$NON-NLS-1$ //$NON-NLS-2$
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = fillUserItem(dbHelper, cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns currently logged user, if no user is logged, it returns an
     * Anonymous user instance.
     * 
     * @param context
     *            The context to use
     * @param dbHelper
     *            DBHelper object
     * @return UserItem object
     */
    public static synchronized UserItem getCurrentUser(Context context,
            DBHelper dbHelper) {
        // Never returns null: when no row is marked last active it falls back to an unsaved
        // anonymous item. The static currentUser set by setCurrentUser is neither read nor updated
        // here.
        UserItem result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(UserItem.TABLE);
        Cursor cursor = null;
        try {
            cursor = query.query(database, null,
                    UserItemColumns.IS_LAST_ACTIVE + "=?", //$NON-NLS-1$
                    new String[] { "1" }, null, null, null); //$NON-NLS-1$
            if (cursor != null && cursor.moveToFirst()) {
                result = fillUserItem(dbHelper, cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result == null) { // set the result as anonymous user
            // The fallback is bound to the helper from DBHelper.getInstance(context), not to the
            // dbHelper passed in.
            result = new UserItem(DBHelper.getInstance(context));
            result.setDefaultUserItem(true);
        }
        return result;
    }

    /**
     * This method sets the current user to given user instance.
     * Nothing is written into the local database.
     * 
     * @param user
     *            User instance which is set as the current user
     */
    public static synchronized void setCurrentUser(UserItem user) {
        // Holds the same class lock as getCurrentUser and the name and id lookups.
        currentUser = user;
    }

    /**
     * Gets the user with given db id.
     * 
     * @param dbHelper
     *            the DB helper object
     * @param id
     *            the user id
     * @return the UserItem with given id
     */
    public static synchronized UserItem getUserItemById(DBHelper dbHelper,
            long id) {
        UserItem result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(UserItem.TABLE);
        Cursor cursor = null;
        try {
            cursor = query.query(database, null, UserItemColumns._ID + "=?", //$NON-NLS-1$
                    new String[] { String.valueOf(id) }, null, null, null);
            // _id is the primary key, so at most one row can match.
            if (cursor != null && cursor.moveToFirst()) {
                result = new UserItem(dbHelper);
                result._id = cursor.getLong(cursor
                        .getColumnIndex(UserItemColumns._ID));
                result.setUserName(cursor.getString(cursor
                        .getColumnIndex(UserItemColumns.USER_NAME)));
                result.setCookies(cursor.getString(cursor
                        .getColumnIndex(UserItemColumns.COOKIES)));
                result.setAppId(cursor.getString(cursor
                        .getColumnIndex(UserItemColumns.APP_ID)));
                result.setActive(cursor.getInt(cursor
                        .getColumnIndex(UserItemColumns.IS_ACTIVE)) == 1);
                result.setLastActive(cursor.getInt(cursor
                        .getColumnIndex(UserItemColumns.IS_LAST_ACTIVE)) == 1);
                result.setRemember(cursor.getInt(cursor
                        .getColumnIndex(UserItemColumns.REMEMBER_ME)) == 1);
                String prof = cursor.getString(cursor
                        .getColumnIndex(UserItemColumns.PROFILES));
                if (prof != null) {
                    result.setProfiles(prof.split(";"));
                }
                result.setDefaultUserItem(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns is this is default user item.
     * 
     * @return is default user item
     */
    public boolean isDefaultUserItem() {
        return defaultUserItem;
    }

    /**
     * Sets is this is default user item.
     * 
     * @param defaultUserItem
     *            is default user item
     */
    public void setDefaultUserItem(boolean defaultUserItem) {
        this.defaultUserItem = defaultUserItem;
    }

    /**
     * Returns Application id.
     * 
     * @return Application id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Sets Application id.
     * 
     * @param appId
     *            Application id
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns User authentication token.
     * 
     * @return User authentication token
     */
    public String getCookies() {
        return cookies;
    }

    /**
     * Sets User authentication token.
     * 
     * @param cookies
     *            User authentication token
     */
    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    /**
     * Returns User name.
     * 
     * @return User name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets User name.
     * 
     * @param userName
     *            User name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns is this user is active.
     * 
     * @return is this user is active
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Sets is this user is active.
     * 
     * @param isActive
     *            is this user is active
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Returns is this user is last active.
     * 
     * @return is this user is last active
     */
    public boolean isLastActive() {
        return isLastActive;
    }

    /**
     * Sets is this user is last active.
     * 
     * @param isLastActive
     *            is this user is last active
     */
    public void setLastActive(boolean isLastActive) {
        this.isLastActive = isLastActive;
    }

    /**
     * Sets Profiles.
     * 
     * @param profiles
     *            Profiles
     */
    public void setProfiles(String[] profiles) {
        this.profiles = profiles;
    }

    /**
     * Returns Profiles.
     * 
     * @return Profiles
     */
    public String[] getProfiles() {
        return profiles;
    }
}
