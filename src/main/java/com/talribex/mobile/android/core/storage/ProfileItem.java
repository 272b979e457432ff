/*
 * Maps rows of the ProfileItem SQLite table to Java objects and back. The static finders run a
 * query through the DBHelper's readable database, copy each column of a matching row into a new
 * instance and set its inherited _id. getContentValues turns the fields back into a column map,
 * which insertOrUpdate writes. The _id value picks the write path: a positive id updates that row,
 * anything else inserts and keeps the new row id, and a delete that removes a row sets it to -1.
 * Flags are stored as integers and read back as true only when the stored value is 1.
 */
package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

/**
 * Profile item stored in the local database.
 */
public class ProfileItem extends BaseModel {

    /** Profile table. */
    public static final String TABLE = "ProfileItem";

    /** Profile table columns. */
    public static final class ProfileItemColumns implements BaseColumns {

        /** User id. */
        public static final String USER_ID = "user_id";
        /** Profile name. */
        public static final String NAME = "name";
        /** Selection status. */
        public static final String SELECTED = "selected";
        /** Namespace name. */
        public static final String NAMESPACE = "namespace";
        /** Is profile admin flag. */
        public static final String IS_ADMIN = "isAdmin";
    }

    /** Profile table creation string. */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ( " //$NON-NLS-1$ //$NON-NLS-2$
            + ProfileItemColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "//$NON-NLS-1$
            + ProfileItemColumns.USER_ID + " INTEGER , "//$NON-NLS-1$
            + ProfileItemColumns.NAME + " VARCHAR , "//$NON-NLS-1$
            + ProfileItemColumns.SELECTED + " BOOLEAN DEFAULT 0, "
            + ProfileItemColumns.IS_ADMIN + " BOOLEAN DEFAULT 0, "//$NON-NLS-1$
            + ProfileItemColumns.NAMESPACE + " VARCHAR);"; //$NON-NLS-1$

    /** Profile name. */
    private String name;
    /** User id. */
    private long userId;
    /** Profile selection flag. */
    private boolean selected;
    /** Namespace name. */
    private String nameSpace;
    /** Is profile admin flag. */
    private boolean isAdmin;

    /**
     * Constructs.
     * 
     * @param dbHelper
     *            the DB helper
     */
    public ProfileItem(DBHelper dbHelper) {
        // The dbHelper that insertOrUpdate and delete use later comes from the base class. No
        // column field is set here, so name and namespace start null, the user id starts at 0 and
        // both flags start false until setters or a finder fill them.
        super(dbHelper);
    }

    @Override
    public ContentValues getContentValues() {
        // _id is left out of the map. An insert therefore lets the AUTOINCREMENT column assign the
        // key, and an update never rewrites it. The two booleans go in as Boolean values, and the
        // finders read them back with getInt(...) == 1.
        ContentValues content = new ContentValues();
        content.put(ProfileItemColumns.NAME, name);
        content.put(ProfileItemColumns.NAMESPACE, nameSpace);
        content.put(ProfileItemColumns.USER_ID, userId);
        content.put(ProfileItemColumns.SELECTED, selected);
        content.put(ProfileItemColumns.IS_ADMIN, isAdmin);
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long insertOrUpdate() {
        // Stays -1 when an SQLException is caught. On the update path the result is the number of
        // rows changed, so 0 means no row had this id. Example: with _id 5 the call updates row 5
        // and returns 1; with _id 0 it inserts, returns the new id (say 12) and sets _id to 12.
        long result = -1;
        ContentValues content = getContentValues();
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
                // Keeping the returned row id sends the next call down the update path. If the
                // insert fails, SQLiteDatabase.insert returns -1, _id becomes -1, and the next
                // call inserts again.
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
        // Returns the number of rows removed, or 0 when nothing ran, nothing matched, or an
        // SQLException was caught.
        int result = 0;
        // Only -1 skips the statement. An unsaved item with _id 0 still runs the delete, but it
        // matches nothing because AUTOINCREMENT keys start at 1.
        if (_id != -1) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = db.delete(TABLE, "_id=?", //$NON-NLS-1$
                        new String[] { Long.toString(_id) });
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            // The id is reset only after a row was really removed. A failed or empty delete leaves
            // the object tied to its row, and a later insertOrUpdate on a deleted item inserts a
            // fresh row.
            if (result > 0) {
                _id = -1;
            }
        }
        return result;
    }

    /**
     * Returns Profile name.
     * 
     * @return Profile name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets Profile name.
     * 
     * @param name
     *            Profile name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getNameSpace() {
        return this.nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    /**
     * Returns User id.
     * 
     * @return User id
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Sets User id.
     * 
     * @param userId
     *            User id
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Returns Profile selection flag.
     * 
     * @return Profile selection flag
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets Profile selection flag.
     * 
     * @param selected
     *            Profile selection flag
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Get profile items by user id.
     * @param dbHelper
     *            The DB helper
     * @param userId
     *            The user id
     * @return array of profile items
     */
    public static ProfileItem[] getProfileItemsForUser(DBHelper dbHelper,
            long userId) {
        // Returns null when the cursor is null or the query throws, and an empty array when the
        // user has no rows. Rows come in whatever order SQLite returns them, because no sort order
        // is given.
        ProfileItem[] result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(ProfileItem.TABLE);
        Cursor cursor = null;
        try {
            // The null projection selects every column, so each getColumnIndex call below finds
            // its column. The numeric user id is passed as a string bind argument.
            cursor = query.query(database, null, ProfileItemColumns.USER_ID
                    + "=?",
                    new String[] { String.valueOf(userId) }, null, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                // The array is sized from getCount, so index stays within bounds as the loop moves
                // through the same cursor once.
                result = new ProfileItem[count];
                int index = 0;
                while (cursor.moveToNext()) {
                    result[index] = new ProfileItem(dbHelper);
                    result[index]._id = cursor.getLong(cursor
                            .getColumnIndex(ProfileItemColumns._ID));
                    result[index].setUserId(cursor.getLong(cursor
                            .getColumnIndex(ProfileItemColumns.USER_ID)));
                    result[index].setName(cursor.getString(cursor
                            .getColumnIndex(ProfileItemColumns.NAME)));
                    result[index].setNameSpace(cursor.getString(cursor
                            .getColumnIndex(ProfileItemColumns.NAMESPACE)));
                    // Any stored value other than 1, including 0 and NULL (which getInt reads as
                    // 0), gives false.
                    result[index].setSelected(cursor.getInt(cursor
                            .getColumnIndex(ProfileItemColumns.SELECTED)) == 1);
                    result[index].setIsAdmin(cursor.getInt(cursor
                            .getColumnIndex(ProfileItemColumns.IS_ADMIN)) == 1);
                    index++;
                }
            }
        } catch (Exception ex) {
            // If a column read throws partway through the loop, the array allocated above is still
            // returned, with the unfilled slots left null.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                // The finally block closes the cursor on every path, including after an exception
                // while mapping rows.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Gets the profile item for user with given name.
     * 
     * @param dbHelper
     *            The DBhelper to use
     * @param userId
     *            the user id
     * @param namespaceName
     *            the namespace
     * @return ProfileItem object
     */
    public static ProfileItem getProfileItemForUserWithName(DBHelper dbHelper,
            long userId, String namespaceName) {
        // Returns null when no row matches or the query throws. If several rows match, only the
        // first one the cursor yields is mapped.
        ProfileItem result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(ProfileItem.TABLE);
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            // Filters on user_id and the namespace column, not on the name column.
            selection.append(ProfileItemColumns.USER_ID).append("=?")
                    .append(" AND ").append(ProfileItemColumns.NAMESPACE)
                    .append("=?");
            // String.valueOf turns a null namespaceName into the text "null". That text is bound
            // as the value to match, so rows whose namespace is SQL NULL are not found this way.
            cursor = query.query(database, null, selection.toString(),
                    new String[] { String.valueOf(userId),
                            String.valueOf(namespaceName) }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ProfileItem(dbHelper);
                result._id = cursor.getLong(cursor
                        .getColumnIndex(ProfileItemColumns._ID));
                result.setUserId(cursor.getLong(cursor
                        .getColumnIndex(ProfileItemColumns.USER_ID)));
                result.setName(cursor.getString(cursor
                        .getColumnIndex(ProfileItemColumns.NAME)));
                result.setNameSpace(cursor.getString(cursor
                        .getColumnIndex(ProfileItemColumns.NAMESPACE)));
                result.setSelected(cursor.getInt(cursor
                        .getColumnIndex(ProfileItemColumns.SELECTED)) == 1);
                result.setIsAdmin(cursor.getInt(cursor
                        .getColumnIndex(ProfileItemColumns.IS_ADMIN)) == 1);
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
     * Gets the selected profile item of the given user.
     * 
     * @param dbHelper
     *            The DBHelper to use
     * @param userId
     *            the user id
     * @return the selected ProfileItem or null
     */
    public static ProfileItem getSelectedProfileForUser(DBHelper dbHelper,
            long userId) {
        // Returns null when the user has no selected row or the query throws. This class does not
        // keep the selected flag unique across a user's rows, so when several are flagged the
        // first row the cursor returns is used.
        ProfileItem result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(ProfileItem.TABLE);
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            // The selected flag is compared first and the user id second, matching the order of
            // the two bind arguments below.
            selection.append(ProfileItemColumns.SELECTED).append("=?")
                    .append(" AND ").append(ProfileItemColumns.USER_ID)
                    .append("=?");
            cursor = query.query(database, null, selection.toString(),
                    new String[] { String.valueOf(1), String.valueOf(userId) },
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = new ProfileItem(dbHelper);
                result._id = cursor.getLong(cursor
                        .getColumnIndex(ProfileItemColumns._ID));
                result.setUserId(cursor.getLong(cursor
                        .getColumnIndex(ProfileItemColumns.USER_ID)));
                result.setName(cursor.getString(cursor
                        .getColumnIndex(ProfileItemColumns.NAME)));
                result.setNameSpace(cursor.getString(cursor
                        .getColumnIndex(ProfileItemColumns.NAMESPACE)));
                result.setSelected(cursor.getInt(cursor
                        .getColumnIndex(ProfileItemColumns.SELECTED)) == 1);
                result.setIsAdmin(cursor.getInt(cursor
                        .getColumnIndex(ProfileItemColumns.IS_ADMIN)) == 1);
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
     * Returns a ProfileItem object by id.
     * 
     * @param dbHelper
     *            The DBHelper to use
     * @param id
     *            The profile item id
     * @return a ProfileItem object
     */
    public static ProfileItem getProfileItem(DBHelper dbHelper, long id) {
        // Looks up by primary key, so at most one row can match. Returns null when the id is
        // absent or the query throws.
        ProfileItem result = null;
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(ProfileItem.TABLE);
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            selection.append(ProfileItemColumns._ID).append("=?");
            cursor = query.query(database, null, selection.toString(),
                    new String[] { String.valueOf(id) }, null, null, null);
            // moveToFirst returns false on an empty result, which leaves result null.
            if (cursor != null && cursor.moveToFirst()) {
                result = new ProfileItem(dbHelper);
                result._id = cursor.getLong(cursor
                        .getColumnIndex(ProfileItemColumns._ID));
                result.setUserId(cursor.getLong(cursor
                        .getColumnIndex(ProfileItemColumns.USER_ID)));
                result.setName(cursor.getString(cursor
                        .getColumnIndex(ProfileItemColumns.NAME)));
                result.setNameSpace(cursor.getString(cursor
                        .getColumnIndex(ProfileItemColumns.NAMESPACE)));
                result.setSelected(cursor.getInt(cursor
                        .getColumnIndex(ProfileItemColumns.SELECTED)) == 1);
                result.setIsAdmin(cursor.getInt(cursor
                        .getColumnIndex(ProfileItemColumns.IS_ADMIN)) == 1);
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
     * getContentValues writes this flag to the isAdmin column on the next insertOrUpdate. The
     * finders set it from that column when they load a row.
     */
    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }
}
