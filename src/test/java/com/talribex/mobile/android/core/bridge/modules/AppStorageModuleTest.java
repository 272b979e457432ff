/*
 * Exercises the appStorage bridge module's key-value actions. These cover put and get, large
 * values, base64 values kept as binary, the multiple-key and all-key variants, removal, and the
 * rejection of malformed or empty input. Before each test a new WebActivity is opened through
 * BridgeHarness. Its web view's storage id is set to a page url, which the temp selection in
 * getAll compares keys against. Actions are called with JSON parameters, and each check reads the
 * answer script's text.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.util.FileStorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class AppStorageModuleTest extends AppTestCase {

    /**
     * Base64 text that the module classifies as binary. The word "abcd" in the same test is made
     * of base64 characters too, yet is stored as plain text.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private BridgeHarness h;

    /**
     * Runs before every test, so each test starts with a fresh activity and the same storage id.
     */
    @Before
    public void openPage() {
        h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        h.webView.setStorageId("https://app.example.com/index.html");
    }

    /**
     * The JSON is built by plain concatenation with no escaping, so keys and values given here
     * must not contain quotes or backslashes.
     */
    private String put(String key, String value) {
        return h.call("appStorage", "put", "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}");
    }

    private String get(String key) {
        return h.call("appStorage", "get", "{\"key\":\"" + key + "\",\"data\":true}");
    }

    /**
     * new char[count] is filled with '\0', and replacing those characters yields count copies of
     * c, e.g. repeat('a', 3) gives "aaa".
     */
    private static String repeat(char c, int count) {
        return new String(new char[count]).replace('\0', c);
    }

    @Test
    public void putTextThenGetAnswersIt() {
        assertTrue(put("name", "Ann").contains("true,{\"key\":\"name\"}"));
        assertTrue(get("name").contains("true,{\"key\":\"name\",\"value\":\"Ann\"}"));
        assertTrue(get("other").contains("false,{\"message\":\"Found nothing\",\"code\":9}"));
    }

    @Test
    public void largeValuesAreKeptInTheirOwnFiles() {
        String a = repeat('a', 5000);
        String b = repeat('b', 5000);
        put("first", a);
        put("second", b);
        assertTrue(get("first").contains("\"value\":\"" + a + "\""));
        assertTrue(get("second").contains("\"value\":\"" + b + "\""));
        // Each 5000-character value lands in its own file, so the key-value storage directory
        // lists exactly two entries.
        assertEquals(2, new File(FileStorageHelper.getKeyValueStoragePath(h.activity)).list().length);
    }

    @Test
    public void base64ImageIsKeptAsBinaryButAPlainWordIsNot() {
        assertTrue(put("logo", PNG).contains("true,{\"key\":\"logo\",\"contentType\":\"application\\/octet-stream\"}"));
        // For a binary entry, get answers "1" as the value instead of the stored text, along with
        // the content type.
        assertTrue(get("logo").contains("{\"key\":\"logo\",\"value\":\"1\",\"contentType\":\"application\\/octet-stream\"}"));
        assertTrue(put("word", "abcd").contains("true,{\"key\":\"word\"}"));
    }

    @Test
    public void getMultipleAnswersTheStoredValues() {
        put("a", "1");
        put("b", "2");
        // Key c was never stored. It is simply absent from the progress list, and the answer is
        // not an error.
        String answer = h.call("appStorage", "getMultiple", "{\"keys\":[\"a\",\"b\",\"c\"],\"data\":true}");
        assertTrue(answer.contains("'progress',[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"}]"));
    }

    @Test
    public void getAllAnswersOnlyAStorageWithValuesAndCanSelectTempItems() {
        // An empty storage answers getAll with the code 9 error, not an empty list.
        assertTrue(h.call("appStorage", "getAll", "{\"data\":true}").contains("\"code\":9}"));
        put("a", "1");
        h.call("appStorage", "put", "{\"key\":\"https://app.example.com/x\",\"value\":\"2\",\"options\":{\"force\":[\"originmatch\"]}}");
        h.call("appStorage", "put", "{\"key\":\"https://other.example.com/y\",\"value\":\"3\",\"options\":{\"force\":[\"originmatch\"]}}");
        String all = h.call("appStorage", "getAll", "{\"data\":true}");
        assertTrue(all.contains("'progress',[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"https:\\/\\/app.example.com\\/x\",\"value\":\"2\"},"
                + "{\"key\":\"https:\\/\\/other.example.com\\/y\",\"value\":\"3\"}]"));
        String temp = h.call("appStorage", "getAll", "{\"data\":\"temp\"}");
        assertTrue(temp, temp.contains("'progress',[{\"key\":\"https:\\/\\/app.example.com\\/x\",\"value\":\"2\"}]"));
    }

    @Test
    public void putMultipleWritesStoredKeys() {
        put("a", "1");
        assertTrue(h.call("appStorage", "putMultiple", "{\"data\":[{\"name\":\"a\",\"value\":\"2\"}]}").contains(",true,null"));
        assertTrue(get("a").contains("\"value\":\"2\""));
    }

    @Test
    public void removeDeletesTheKey() {
        put("a", "1");
        assertTrue(h.call("appStorage", "remove", "{\"key\":\"a\"}").contains(",true,null"));
        assertTrue(get("a").contains("\"code\":9}"));
    }

    @Test
    public void removeMultipleDeletesEveryKey() {
        put("a", "1");
        put("b", "2");
        assertTrue(h.call("appStorage", "removeMultiple", "{\"keys\":[{\"key\":\"a\"},{\"key\":\"b\"}]}").contains(",true,null"));
        assertTrue(h.call("appStorage", "getMultiple", "{\"keys\":[\"a\",\"b\"],\"data\":true}").contains("'progress',[]"));
    }

    @Test
    public void removeAllEmptiesTheStorage() {
        put("a", "1");
        assertTrue(h.call("appStorage", "removeAll", "{}").contains(",true,null"));
        assertTrue(get("a").contains("\"code\":9}"));
    }

    @Test
    public void malformedParametersAreAnsweredOnceWithWrongParameters() throws Exception {
        put("a", "1");
        // Each of these calls is rejected with code 4: an empty key in the list, a missing data
        // flag, plain strings given to removeMultiple where objects with a key field are used
        // elsewhere, a body that is not JSON, and null parameters.
        assertTrue(h.call("appStorage", "getMultiple", "{\"keys\":[\"a\",\"\"],\"data\":true}").contains("\"code\":4}"));
        assertTrue(h.call("appStorage", "getMultiple", "{\"keys\":[\"a\"]}").contains("\"code\":4}"));
        assertTrue(h.call("appStorage", "removeMultiple", "{\"keys\":[\"a\"]}").contains("\"code\":4}"));
        assertTrue(h.call("appStorage", "removeAll", "not json").contains("\"code\":4}"));
        assertTrue(h.call("appStorage", "getAll", null).contains("\"code\":4}"));
        // After a pause and a looper idle, no script for call5 may appear. Key a must still hold
        // 1, since none of the rejected calls changed the storage.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("answered once", h.scripts.toString().contains("nativeCallComplete(\"call5\""));
        assertTrue(get("a").contains("\"value\":\"1\""));
    }

    @Test
    public void emptyKeyOrValueIsWrongParameters() {
        // Both an empty key and a value of a single space are rejected, and nothing is stored for
        // a.
        assertTrue(put("", "1").contains("\"code\":4}"));
        assertTrue(put("a", " ").contains("\"code\":4}"));
        assertFalse(get("a").contains("true"));
    }
}
