/*
 * Holds a notification's message, title and URL with optional links to a beacon object and a
 * region object, and stores it in the NotificationItem table. Saving cascades: insertOrUpdate
 * first saves whichever linked objects are set, then writes their _id values into this row's link
 * columns before choosing update or insert by its own _id. delete removes only this row and leaves
 * the linked rows in place.
 */
package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;
import android.database.SQLException;
import android.provider.BaseColumns;

public class BeaconNotificationItem extends BaseModel{

    public static final String TABLE = "NotificationItem";

    public static final class BeaconNotificationColumns implements BaseColumns{
        public static final String BEACON_REGION_ITEM_ID = "beacon_region_item_id";
        public static final String BEACON_ITEM_ID = "beacon_item_id";
        public static final String MESSAGE = "beacon_message";
        public static final String TITLE = "beacon_title";
        public static final String URL = "beacon_url";
    }

    /**
     * The link columns hold the _id of a BeaconRegionItem row and of a BeaconItem row; either may
     * be NULL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "+TABLE+" ( "+BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "+
            BeaconNotificationColumns.MESSAGE+ " TEXT, " +
            BeaconNotificationColumns.TITLE+ " TEXT, " +
            BeaconNotificationColumns.URL +" TEXT, "+
            BeaconNotificationColumns.BEACON_REGION_ITEM_ID+" INTEGER, "+
            BeaconNotificationColumns.BEACON_ITEM_ID+" INTEGER);";
    private String message;
    private String title;
    private String url;
    private BeaconRegionItem beaconRegionItem;
    private BeaconItem beaconItem;


    /**
     * Link ids are added only for objects that are set, so with no beacon the key is absent rather
     * than NULL, and an update with these values would keep a link already stored, unlike
     * insertOrUpdate.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues messageMapValues = new ContentValues();
        messageMapValues.put(BeaconNotificationColumns.MESSAGE, message);
        messageMapValues.put(BeaconNotificationColumns.TITLE, title);
        messageMapValues.put(BeaconNotificationColumns.URL, url);
        if(beaconItem!=null){
            messageMapValues.put(BeaconNotificationColumns.BEACON_ITEM_ID, beaconItem._id);
        }
        if(beaconRegionItem!=null){
            messageMapValues.put(BeaconNotificationColumns.BEACON_REGION_ITEM_ID, beaconRegionItem._id);
        }
        return messageMapValues;
    }

    @Override
    public long insertOrUpdate() {
        long row = -1;
        // The linked objects are saved before this row, so that a new one has its row id when
        // the ids are written below.
        if(beaconItem!=null){
            beaconItem.insertOrUpdate();
        }
        if(beaconRegionItem!=null){
            beaconRegionItem.insertOrUpdate();
        }
        ContentValues messageMapValues = new ContentValues();
        // Here a missing link is written as an explicit NULL, so an update clears a link stored
        // earlier. The ids read are those the saves above just assigned, e.g. a new beacon
        // inserted as row 7 is linked as 7.
        messageMapValues.put(BeaconNotificationColumns.BEACON_ITEM_ID, (beaconItem==null)?null:beaconItem._id);
        messageMapValues.put(BeaconNotificationColumns.BEACON_REGION_ITEM_ID, (beaconRegionItem==null?null:beaconRegionItem._id));
        messageMapValues.put(BeaconNotificationColumns.MESSAGE, message);
        messageMapValues.put(BeaconNotificationColumns.TITLE, title);
        messageMapValues.put(BeaconNotificationColumns.URL, url);

        // A positive _id selects update, which returns the count of changed rows; otherwise insert
        // returns the new row id, or -1 on failure, and that value becomes _id.
        if(_id>0){
            try
            {
                row= dbHelper.getWritableDatabase().update(TABLE, messageMapValues, BeaconNotificationColumns._ID+"=?", new String[]{Long.toString(_id)});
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
        return row;
    }

    @Override
    public int delete() {
        int res = 0;
        // Only a non -1 _id reaches the database; a successful delete sets _id to -1 so the object
        // counts as unsaved again.
        if(_id!=-1){
            try
            {
                res= dbHelper.getWritableDatabase().delete(TABLE, BeaconNotificationColumns._ID+"=?", new String[]{Long.toString(_id)});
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BeaconItem getBeaconItem() {
        return beaconItem;
    }

    public void setBeaconItem(BeaconItem beaconItem) {
        this.beaconItem = beaconItem;
    }

    public BeaconRegionItem getBeaconRegionItem() {
        return beaconRegionItem;
    }

    public void setBeaconRegionItem(BeaconRegionItem beaconRegionItem) {
        this.beaconRegionItem = beaconRegionItem;
    }
}
