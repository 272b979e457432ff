/*
 * Robolectric tests of the storage layer. Each test takes a DBHelper for the Robolectric
 * application, saves items through their own insertOrUpdate, reads them back through the classes'
 * static finders and checks the result. One test first writes a version 1 database file by hand
 * and then opens it through a DBHelper that asks for version 8, so the saves that follow run
 * against the upgraded file. The other tests use the instance from DBHelper.getInstance.
 */
package com.talribex.mobile.android.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talribex.mobile.android.core.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Saving and loading the stored items, and opening a database that an older version left. */
public class StorageTest extends AppTestCase {

    /** A database of version 1 gets every later step when the app opens it. */
    @Test
    public void upgradeFromVersionOneRunsEveryStep() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v1.db"), null);
        // Only these two tables exist at version 1, and neither has a column for profiles. Saving
        // an application, and a user with profiles, below is what checks that the later steps ran.
        old.execSQL("CREATE TABLE KeyValue ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , storage_key TEXT, storage_value TEXT, content_type TEXT, user_id INTEGER DEFAULT -1, value_type INTEGER, storage_path TEXT);");
        old.execSQL("CREATE TABLE UserItem ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , username TEXT, app_id TEXT, is_active BOOL, is_last_active BOOL, remember_me BOOL, cookies TEXT);");
        // setVersion writes SQLite's user_version. The 1 here, against the 8 asked for below, is
        // what marks the file as old.
        old.setVersion(1);
        // The file is closed so that the helper below opens it on its own.
        old.close();

        DBHelper dbHelper = new DBHelper(context, "v1.db", null, 8);
        KeyValueItem value = KeyValueItem.createKeyValueItem(dbHelper, null, "storage", "key", "value", null, null, 0, false);
        ApplicationItem app = new ApplicationItem(dbHelper);
        app.setSysId("app1");
        UserItem user = new UserItem(dbHelper);
        user.setProfiles(new String[]{"acme.admin"});
        assertTrue(value.insertOrUpdate() > 0);
        assertTrue(app.insertOrUpdate() > 0);
        assertTrue(user.insertOrUpdate() > 0);
        // The version is read only after the saves, and the file must then report the version the
        // helper asked for.
        assertEquals(8, dbHelper.getReadableDatabase().getVersion());
        dbHelper.close();
    }

    /** A user or an app loaded and saved again keeps its app id and its path. */
    @Test
    public void loadedItemsKeepTheirValuesWhenSavedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        DBHelper dbHelper = DBHelper.getInstance(context);
        UserItem user = new UserItem(dbHelper);
        user.setUserName("anna");
        user.setAppId("app-id");
        user.insertOrUpdate();
        // The user is loaded by name and saved back untouched. The check below fails if that
        // second save clears the app id instead of keeping it.
        UserItem.getUserItemByName(dbHelper, "anna").insertOrUpdate();
        assertEquals("app-id", UserItem.getUserItemById(dbHelper, user.getId()).getAppId());

        ApplicationItem app = new ApplicationItem(dbHelper);
        app.setProfileId(3);
        app.setSysId("app1");
        app.setPath("apps/app1");
        app.insertOrUpdate();
        // This is the same round trip for an application, found by profile 3 and sys id. The path
        // is then checked on a copy taken from the profile list, which is saved again too, and
        // once more on a fresh load.
        ApplicationItem.getApplicationItemForProfileAndSysId(dbHelper, 3, "app1").insertOrUpdate();
        ApplicationItem[] apps = ApplicationItem.getApplicationItemsForProfile(dbHelper, 3);
        // apps[0] assumes that the app saved above is the first one listed for profile 3.
        assertEquals("apps/app1", apps[0].getPath());
        apps[0].insertOrUpdate();
        assertEquals("apps/app1", ApplicationItem.getApplicationItemForProfileAndSysId(dbHelper, 3, "app1").getPath());
    }

    /** A notification saved with a new region links to it; a region found by uuid can be deleted. */
    @Test
    public void beaconRegionKeepsItsNotificationAndIsFoundByUuid() {
        DBHelper dbHelper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        BeaconRegionItem region = new BeaconRegionItem();
        region.setDBHelper(dbHelper);
        region.setUuid("region1");
        BeaconNotificationItem notification = new BeaconNotificationItem();
        notification.setDBHelper(dbHelper);
        notification.setTitle("Welcome");
        // The region is never saved on its own, so saving the notification must also store it, as
        // the region list read next shows.
        notification.setBeaconRegionItem(region);
        notification.insertOrUpdate();
        // get(0) expects at least one stored region, and that region's linked notification must
        // carry the title.
        assertEquals("Welcome", BeaconRegionItem.getBeaconRegionItems(dbHelper).get(0).getBeaconNotificationItem().getTitle());

        // The single region found by its uuid must return 1 from delete.
        assertEquals(1, BeaconRegionItem.getBeaconRegionItemsWithUuid(dbHelper, "region1").get(0).delete());
        // With no regions left, this list getter gives null rather than an empty list.
        assertNull(BeaconRegionItem.getBeaconRegionItems(dbHelper));
    }

    /** A value stored without a storage uuid can be deleted by its key. */
    @Test
    public void deleteKeyValueItemWithoutUuid() {
        DBHelper dbHelper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The save, the delete and the lookup all pass null in the same places, so a null uuid
        // must match on delete just as it does on save.
        KeyValueItem.createKeyValueItem(dbHelper, null, null, "key", "value", null, null, 0, false).insertOrUpdate();
        KeyValueItem.deleteKeyValueItem(dbHelper, null, null, "key", false);
        // Unlike the region getter, this lookup gives an empty collection, not null, when nothing
        // matches.
        assertTrue(KeyValueItem.getKeyValueItemsWithPrefixAndType(dbHelper, null, null, "key", null, false, false).isEmpty());
    }
}
