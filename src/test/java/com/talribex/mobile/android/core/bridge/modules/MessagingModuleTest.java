/*
 * Checks the messaging module. With no SMS or email app, sms and email answer code 1000. Once such
 * apps exist, they start intents whose recipients, body, subject and copies are read back.
 * supportAttachments reports email only. A second test stores a long value through appStorage and
 * sends it as an email attachment, then checks that the attachment is shared as a readable content
 * URI.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class MessagingModuleTest extends AppTestCase {

    @Test
    public void smsAndEmailOpenTheAppsOrAnswer1000WithoutOne() throws Exception {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // Two recipients, to check how they are joined in the smsto URI.
        String sms = "{\"options\":{\"to\":[\"123\",\"456\"],\"body\":\"Hi\"}}";
        assertTrue(h.call("messaging", "sms", sms).endsWith(",false,{\"message\":\"SMS app not found\",\"code\":1000});"));
        // An empty argument object is enough to reach the missing-app check for email.
        assertTrue(h.call("messaging", "email", "{}").endsWith(",false,{\"message\":\"Email app not found\",\"code\":1000});"));

        ShadowPackageManager packageManager = shadowOf(h.activity.getPackageManager());
        // An SMS app is recognised by a SENDTO filter on the smsto scheme, with the default
        // category so that implicit intents resolve.
        IntentFilter smsFilter = new IntentFilter(Intent.ACTION_SENDTO);
        smsFilter.addCategory(Intent.CATEGORY_DEFAULT);
        smsFilter.addDataScheme("smsto");
        packageManager.addIntentFilterForActivity(register(packageManager, "sms"), smsFilter);
        registerEmailApp(packageManager);

        assertTrue(h.call("messaging", "sms", sms).endsWith(",true,null);"));
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        // Recipients are joined with a semicolon after smsto:, so 123 and 456 become
        // smsto:123;456, and the body travels in the sms_body extra.
        assertEquals("smsto:123;456", started.getDataString());
        assertEquals("Hi", started.getStringExtra("sms_body"));

        // Each field maps to a standard extra: to to EXTRA_EMAIL, cc to EXTRA_CC, subject to
        // EXTRA_SUBJECT and body to EXTRA_TEXT, each list as a string array.
        h.call("messaging", "email", "{\"options\":{\"to\":[\"a@b.c\"],\"cc\":[\"d@e.f\"],\"subject\":\"S\",\"body\":\"B\"}}");
        started = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertArrayEquals(new String[]{"a@b.c"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"d@e.f"}, started.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("S", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", started.getStringExtra(Intent.EXTRA_TEXT));

        // supportAttachments needs no arguments and answers sms false, email true.
        assertTrue(h.call("messaging", "supportAttachments", null).endsWith(",true,{\"sms\":false,\"email\":true});"));
    }

    @Test
    public void emailAttachesTheFileOfAValueStoredThroughAppStorage() throws Exception {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // Sets the web view's storage id before any appStorage call in this test.
        h.webView.setStorageId("https://app.example.com/index.html");
        registerEmailApp(shadowOf(h.activity.getPackageManager()));
        // Values longer than 4096 characters are the ones appStorage keeps in a file.
        String report = new String(new char[5000]).replace('\0', 'r');
        h.call("appStorage", "put", "{\"key\":\"report\",\"value\":\"" + report + "\"}");

        // An attachment is named by its appStorage key, here report, not by a file path.
        assertTrue(h.call("messaging", "email", "{\"options\":{\"to\":[\"a@b.c\"],\"attachments\":[\"report\"]}}").endsWith(",true,null);"));
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        Uri attachment = started.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file URI would make startActivity throw on Android 7 and later: the email app gets the
        // file through the app's FileProvider, with the right to read it.
        assertEquals("content", attachment.getScheme());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI back gives one row whose SIZE column must equal report.length(),
        // that is 5000.
        try (Cursor file = h.activity.getContentResolver().query(attachment, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(report.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Adds a mail app whose SEND filter has type text/plain, so an email intent resolves here only
     * when it carries a matching type.
     */
    private static void registerEmailApp(ShadowPackageManager packageManager) throws Exception {
        IntentFilter emailFilter = new IntentFilter(Intent.ACTION_SEND);
        emailFilter.addCategory(Intent.CATEGORY_DEFAULT);
        emailFilter.addDataType("text/plain");
        packageManager.addIntentFilterForActivity(register(packageManager, "mail"), emailFilter);
    }

    /**
     * Returns the component so that each caller can attach its own filter to it.
     */
    private static ComponentName register(ShadowPackageManager packageManager, String app) {
        ComponentName component = new ComponentName("org.example." + app, "org.example." + app + ".Main");
        packageManager.addActivityIfNotPresent(component);
        return component;
    }
}
