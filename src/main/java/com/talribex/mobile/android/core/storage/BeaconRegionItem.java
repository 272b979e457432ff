/*
 * Stores a beacon region, a UUID with a visible flag, in the BeaconRegionItem table and assembles
 * it with its beacons and notification when reading. getBeaconRegionItemsByParams runs one query
 * on the region table and, for each region row, two more on the NotificationItem and BeaconItem
 * tables filtered by that region's _id, so n regions cost 1 + 2n queries.
 * getBeaconRegionItemsWithUuid reads region rows alone. insertOrUpdate writes the region first,
 * then hands its _id to each attached beacon before saving it, and saves the notification last.
 */
package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class BeaconRegionItem extends BaseModel{

    public static final String TABLE = "BeaconRegionItem";

    public static final class BeaconRegionItemColumns implements BaseColumns {
        public static final String UUID = "beacon_region__uuid";
        public static final String VISIBLE = "beacon_region_visible";
    }

    /**
     * VISIBLE is declared BOOLEAN, but the readers test getInt(...)==1, so only a stored 1 counts
     * as visible.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE+" ( "+BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
            BeaconRegionItemColumns.UUID+ " TEXT, " +
            BeaconRegionItemColumns.VISIBLE+" BOOLEAN);";

    private String uuid;
    private boolean visible;
    /**
     * Only one notification is held; when reading, each matching notification row overwrites it in
     * turn, so the last row the cursor returns remains.
     */
    private BeaconNotificationItem beaconNotificationItem;
    /**
     * Null unless set or loaded; insertOrUpdate skips the beacons when it is null.
     */
    private List<BeaconItem> beaconItems;

    /**
     * Carries only uuid and visible; the linked beacons and notification are stored in their own
     * tables.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues messageMapValues = new ContentValues();
        messageMapValues.put(BeaconRegionItemColumns.UUID, uuid);
        messageMapValues.put(BeaconRegionItemColumns.VISIBLE, visible);
        return messageMapValues;
    }

    /**
     * true becomes the argument "1" and false "0", matching the readers' getInt(...)==1 test;
     * beacons and the notification are loaded for every match.
     */
    public static List<BeaconRegionItem> getBeaconRegionItems(DBHelper dBHelper, boolean visible){
        SQLiteDatabase db = dBHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE);
        return getBeaconRegionItemsByParams(db, queryBuilder, BeaconRegionItemColumns.VISIBLE+"=?", new String[]{String.valueOf(visible?1:0)});
    }

    /**
     * A null selection with null arguments reads every region row, each with its beacons and
     * notification.
     */
    public static List<BeaconRegionItem> getBeaconRegionItems(DBHelper dBHelper){
        SQLiteDatabase db = dBHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE);
        return getBeaconRegionItemsByParams(db, queryBuilder, null, null);
    }

    /**
     * Returns null when the region cursor is null or empty, when the outer query throws, or when a
     * related lookup for any region throws; otherwise one assembled region per row, in cursor
     * order.
     */
    public static List<BeaconRegionItem> getBeaconRegionItemsByParams(SQLiteDatabase db, SQLiteQueryBuilder queryBuilder, String where, String []whereParams){
        List<BeaconRegionItem> cItems = null;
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
                int uuidIndex = c.getColumnIndex(BeaconRegionItemColumns.UUID);
                int visibleIndex = c.getColumnIndex(BeaconRegionItemColumns.VISIBLE);
                int mIdIndex = c.getColumnIndex(BaseColumns._ID);
                if(c.getCount()>0){
                    cItems = new ArrayList<BeaconRegionItem>();
                    while(c.moveToNext()){
                        String uuid = c.getString(uuidIndex);
                        // Any stored value other than 1 gives false.
                        boolean visible = c.getInt(visibleIndex)==1;
                        long _id = c.getLong(mIdIndex);
                        BeaconRegionItem cItem = new BeaconRegionItem();
                        cItem.setId(_id);
                        cItem.setUuid(uuid);
                        cItem.setVisible(visible);
                        Cursor cNot = null;
                        try
                        {
                            // Notifications are matched on their BEACON_REGION_ITEM_ID column
                            // against this region's _id passed as text, e.g. "5" for region 5.
                            SQLiteQueryBuilder notificationsQueryBuilder = new SQLiteQueryBuilder();
                            notificationsQueryBuilder.setTables(BeaconNotificationItem.TABLE);
                            cNot = notificationsQueryBuilder.query(db,  // The database to query
                                    null,    // The columns to return from the query
                                    BeaconNotificationItem.BeaconNotificationColumns.BEACON_REGION_ITEM_ID+"=?",     // The columns for the where clause
                                    new String[]{String.valueOf(cItem.getId())}, // The values for the where clause
                                    null,     // don't group the rows
                                    null,     // don't filter by row groups
                                    null);   // The sort order
                            if(cNot!=null){
                                int notificationIdIndex = cNot.getColumnIndex(BaseColumns._ID);
                                int messageIndex = cNot.getColumnIndex(BeaconNotificationItem.BeaconNotificationColumns.MESSAGE);
                                int titleIndex = cNot.getColumnIndex(BeaconNotificationItem.BeaconNotificationColumns.TITLE);
                                int urlIndex = cNot.getColumnIndex(BeaconNotificationItem.BeaconNotificationColumns.URL);
                                while(cNot.moveToNext()){
                                    BeaconNotificationItem notificationItem = new BeaconNotificationItem();
                                    notificationItem.setId(cNot.getLong(notificationIdIndex));
                                    // The notification points back at its region and the region at
                                    // the notification, so the two objects refer to each other.
                                    notificationItem.setBeaconRegionItem(cItem);
                                    notificationItem.setMessage(cNot.getString(messageIndex));
                                    notificationItem.setTitle(cNot.getString(titleIndex));
                                    notificationItem.setUrl(cNot.getString(urlIndex));
                                    cItem.setBeaconNotificationItem(notificationItem);
                                }
                            }
                        }
                        catch(SQLiteException e)
                        {
                            e.printStackTrace();
                            // A failed lookup of the related rows aborts the whole query
                            return null;
                        }
                        finally
                        {
                            if (cNot != null)
                                cNot.close();
                        }
                        // The beacon lookup starts only after the notification cursor's finally
                        // has closed it, so each inner cursor is released before the next query
                        // opens.
                        Cursor cBeacons = null;
                        try
                        {
                            SQLiteQueryBuilder beaconsQueryBuilder = new SQLiteQueryBuilder();
                            beaconsQueryBuilder.setTables(BeaconItem.TABLE);
                            cBeacons = beaconsQueryBuilder.query(db,  // The database to query
                                    null,    // The columns to return from the query
                                    BeaconItem.BeaconItemColumns.BEACON_REGION_ITEM_ID+"=?",     // The columns for the where clause
                                    new String[]{String.valueOf(cItem.getId())}, // The values for the where clause
                                    null,     // don't group the rows
                                    null,     // don't filter by row groups
                                    null);   // The sort order
                            if(cBeacons!=null){
                                // A fresh list is set even when no beacon rows match, so a region
                                // read here has an empty list rather than null whenever the cursor
                                // is not null.
                                List<BeaconItem> beaconItems = new ArrayList<BeaconItem>();
                                int beaconIdIndex = cBeacons.getColumnIndex(BaseColumns._ID);
                                int notificationItemIndex = cBeacons.getColumnIndex(BeaconItem.BeaconItemColumns.NOTIFICATION_ITEM_ID);
                                int majorIndex = cBeacons.getColumnIndex(BeaconItem.BeaconItemColumns.MAJOR);
                                int minorIndex = cBeacons.getColumnIndex(BeaconItem.BeaconItemColumns.MINOR);
                                while(cBeacons.moveToNext()){
                                    BeaconItem beaconItem = new BeaconItem();
                                    beaconItem.setId(cBeacons.getLong(beaconIdIndex));
                                    // The region id comes from the parent object instead of the
                                    // beacon row, since the filter already made the two equal.
                                    beaconItem.setBeaconRegionId(cItem.getId());
                                    beaconItem.setMajor(cBeacons.getInt(majorIndex));
                                    beaconItem.setMinor(cBeacons.getInt(minorIndex));
                                    beaconItem.setNotificationItemId(cBeacons.getInt(notificationItemIndex));
                                    beaconItems.add(beaconItem);
                                }
                                cItem.setBeaconItems(beaconItems);
                            }
                        }
                        catch(SQLiteException e)
                        {
                            e.printStackTrace();
                            // As with the notification lookup, every region collected so far is
                            // discarded.
                            return null;
                        }
                        finally
                        {
                            if (cBeacons != null)
                                cBeacons.close();
                        }
                        // A region is added only after both related lookups have finished.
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
            // finally also runs on the early returns from the inner catch blocks, so the region
            // cursor is closed on those paths too.
            if (c != null)
                c.close();
        }
        return cItems;
    }

    /**
     * Items carry only the row id, the uuid, the visible flag and the given DBHelper. Related
     * beacons and the notification are not loaded.
     */
    public static List<BeaconRegionItem> getBeaconRegionItemsWithUuid(DBHelper dBHelper, String uuid){
        SQLiteDatabase db = dBHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE);
        List<BeaconRegionItem> cItems = null;
        Cursor c = null;
        try
        {
            // String.valueOf turns a null uuid into the text "null", so the query then matches
            // only rows holding that literal text, never NULL columns.
            c = queryBuilder.query(db,  // The database to query
                    null,    // The columns to return from the query
                    BeaconRegionItemColumns.UUID+"=?",     // The columns for the where clause
                    new String[]{String.valueOf(uuid)}, // The values for the where clause
                    null,     // don't group the rows
                    null,     // don't filter by row groups
                    null);   // The sort order
            if(c!=null){
                int uuidIndex = c.getColumnIndex(BeaconRegionItemColumns.UUID);
                int visibleIndex = c.getColumnIndex(BeaconRegionItemColumns.VISIBLE);
                int mIdIndex = c.getColumnIndex(BaseColumns._ID);
                // As in the other readers, no match returns null, not an empty list.
                if(c.getCount()>0){
                    cItems = new ArrayList<BeaconRegionItem>();
                    while(c.moveToNext()){
                        String regionUuid = c.getString(uuidIndex);
                        boolean visible = c.getInt(visibleIndex)==1;
                        BeaconRegionItem cItem = new BeaconRegionItem();
                        cItem.setId(c.getLong(mIdIndex));
                        cItem.setUuid(regionUuid);
                        cItem.setVisible(visible);
                        // Each item gets the given DBHelper, so insertOrUpdate and delete can be
                        // called on it directly.
                        cItem.setDBHelper(dBHelper);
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

    @Override
    public long insertOrUpdate() {
        long row = -1;
        ContentValues messageMapValues = new ContentValues();
        messageMapValues.put(BeaconRegionItemColumns.UUID, uuid);
        messageMapValues.put(BeaconRegionItemColumns.VISIBLE, visible);
        // A positive _id updates the region and returns the changed-row count; otherwise the
        // insert's row id, or -1 on failure, becomes both _id and the return value.
        if(_id>0){
            try
            {
                row= dbHelper.getWritableDatabase().update(TABLE, messageMapValues, BeaconRegionItemColumns._ID+"=?", new String[]{Long.toString(_id)});
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        else{
            try
            {
                row= dbHelper.getWritableDatabase().insert(TABLE, null, messageMapValues);
                _id = row;
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        // Beacons are saved after the region so they can take its _id, which is fresh after an
        // insert; if the insert failed they receive -1. Each beacon then picks insert or update by
        // its own _id.
        if(beaconItems!=null ){
            for(BeaconItem item:beaconItems){
                item.setBeaconRegionId(_id);
                item.insertOrUpdate();
            }
        }
        if(beaconNotificationItem!=null){
            // The notification's own save first saves the objects it links to, then writes its
            // row.
            beaconNotificationItem.insertOrUpdate();
        }
        return row;
    }

    @Override
    public int delete() {
        int res = 0;
        // Deletes only the region row; beacon and notification rows that name this region's id
        // stay in their tables. _id returns to -1 once a row is removed.
        if(_id!=-1){
            try
            {
                res= dbHelper.getWritableDatabase().delete(TABLE, BeaconRegionItemColumns._ID+"=?", new String[]{Long.toString(_id)});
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

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public BeaconNotificationItem getBeaconNotificationItem() {
        return beaconNotificationItem;
    }

    public void setBeaconNotificationItem(BeaconNotificationItem beaconNotificationItem) {
        this.beaconNotificationItem = beaconNotificationItem;
    }

    public List<BeaconItem> getBeaconItems() {
        return beaconItems;
    }

    public void setBeaconItems(List<BeaconItem> beaconItems) {
        this.beaconItems = beaconItems;
    }
}
