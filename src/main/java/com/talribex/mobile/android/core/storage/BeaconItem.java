/*
 * Maps one beacon, identified by its major and minor numbers and linked by id to a region row and
 * a notification row, to and from the BeaconItem table. The static readers run a query over that
 * table and copy each cursor row into a new object, while the instance methods write the fields
 * back through the dbHelper and _id inherited from BaseModel. After an insert the new row id is
 * kept in _id, so a later insertOrUpdate on the same object updates that row instead of adding
 * another.
 */
package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class BeaconItem extends BaseModel {

    public static final String TABLE = "BeaconItem";

    public static final class BeaconItemColumns implements BaseColumns {
        public static final String BEACON_REGION_ITEM_ID = "beacon_region_item_id";
        public static final String NOTIFICATION_ITEM_ID = "beacon_notification_id";
        public static final String MINOR = "beacon_minor";
        public static final String MAJOR = "beacon_major";
    }

    /**
     * AUTOINCREMENT keeps row ids from being reused after a delete; the two link columns are plain
     * integers with no foreign key.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE+" ( "+ BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
            BeaconItemColumns.BEACON_REGION_ITEM_ID+ " INTEGER, " +
            BeaconItemColumns.NOTIFICATION_ITEM_ID +" INTEGER, "+
            BeaconItemColumns.MINOR+" INTEGER, "+
            BeaconItemColumns.MAJOR+" INTEGER);";

    private long beaconRegionId;
    private long notificationItemId;
    private int minor;
    private int major;

    /**
     * Returns one BeaconItem per row, or null when the cursor is null, has zero rows or the query
     * throws SQLException, so callers test for null rather than for an empty list. The builder
     * must already have its table set, as getAllBeacons does.
     */
    public static List<BeaconItem> getBeaconItemsByParams(SQLiteDatabase db, SQLiteQueryBuilder queryBuilder, String where, String []whereParams){
        List<BeaconItem> cItems = null;
        Cursor c = null;
        try
        {
            c = queryBuilder.query(db,  // The database to query
                    null,    // The columns to return from the query
                    where,     // The columns for the where clause
                    whereParams, // The values for the where clause
                    null,     // don't group the rows
                    null,     // don't filter by row groups
                    null);   // The sort order
            if(c!=null){
                int majorIndex = c.getColumnIndex(BeaconItemColumns.MAJOR);
                int minorIndex = c.getColumnIndex(BeaconItemColumns.MINOR);
                int beaconRegionItemIdIndex = c.getColumnIndex(BeaconItemColumns.BEACON_REGION_ITEM_ID);
                int notificationItemIdIndex = c.getColumnIndex(BeaconItemColumns.NOTIFICATION_ITEM_ID);

                int mIdIndex = c.getColumnIndex(BaseColumns._ID);
                if(c.getCount()>0){
                    cItems = new ArrayList<BeaconItem>();
                    while(c.moveToNext()){
                        long _id = c.getLong(mIdIndex);
                        BeaconItem cItem = new BeaconItem();
                        // Keeping the row id lets the object be updated or deleted in place later.
                        cItem.setId(_id);
                        cItem.setMajor(c.getInt(majorIndex));
                        cItem.setMinor(c.getInt(minorIndex));
                        cItem.setBeaconRegionId(c.getLong(beaconRegionItemIdIndex));
                        cItem.setNotificationItemId(c.getLong(notificationItemIdIndex));
                        cItems.add(cItem);
                    }
                }
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return cItems;
    }

    /**
     * A null selection with null arguments reads every row; an empty table still yields null.
     */
    public static List<BeaconItem> getAllBeacons(SQLiteDatabase db){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE);
        return getBeaconItemsByParams(db, queryBuilder, null, null);
    }

    @Override
    public ContentValues getContentValues() {
        // _id is left out, so the values serve for both insert and update without touching the row
        // key.
        ContentValues messageMapValues = new ContentValues();
        messageMapValues.put(BeaconItemColumns.BEACON_REGION_ITEM_ID, beaconRegionId);
        messageMapValues.put(BeaconItemColumns.NOTIFICATION_ITEM_ID, notificationItemId);
        messageMapValues.put(BeaconItemColumns.MINOR, minor);
        messageMapValues.put(BeaconItemColumns.MAJOR, major);
        return messageMapValues;
    }

    @Override
    public long insertOrUpdate() {
        long row = -1;
        ContentValues messageMapValues = new ContentValues();
        messageMapValues.put(BeaconItemColumns.BEACON_REGION_ITEM_ID, beaconRegionId);
        messageMapValues.put(BeaconItemColumns.NOTIFICATION_ITEM_ID, notificationItemId);
        messageMapValues.put(BeaconItemColumns.MINOR, minor);
        messageMapValues.put(BeaconItemColumns.MAJOR, major);
        // A positive _id means the row exists: update then returns the count of changed rows, e.g.
        // 1, while the insert path returns the new row id; on SQLException either path returns -1.
        if(_id>0){
            try
            {
                row= dbHelper.getWritableDatabase().update(TABLE, messageMapValues, BeaconItemColumns._ID+"=?", new String[]{Long.toString(_id)});
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        else{
            try
            {
                // insert signals failure by returning -1, and that -1 lands in _id, so the next
                // call tries another insert.
                row= dbHelper.getWritableDatabase().insert(TABLE, null, messageMapValues);
                _id = row;
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        return row;
    }

    @Override
    public int delete() {
        int res = 0;
        // A successful delete sets _id to -1, so a repeated delete returns 0 without a query and
        // insertOrUpdate would insert the object as a new row.
        if(_id!=-1){
            try
            {
                res= dbHelper.getWritableDatabase().delete(TABLE, BeaconItemColumns._ID+"=?", new String[]{Long.toString(_id)});
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
            if(res>0){
                _id = -1;
            }
        }
        return res;
    }

    public void setBeaconRegionId(long beaconRegionId) {
        this.beaconRegionId = beaconRegionId;
    }

    public long getBeaconRegionId() {
        return beaconRegionId;
    }

    public long getNotificationItemId() {
        return notificationItemId;
    }

    public void setNotificationItemId(long notificationItemId) {
        this.notificationItemId = notificationItemId;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
