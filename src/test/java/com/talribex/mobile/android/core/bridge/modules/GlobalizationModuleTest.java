/*
 * Drives the globalization module through one page. It parses a percent string, reads narrow day
 * names, writes a date and reads it back, and writes a long date. It then checks the code 4 answer
 * for an unsupported number type, an unknown names item and a date string given as a number.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertTrue;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GlobalizationModuleTest extends AppTestCase {

    @Test
    public void pageGetsLocaleNumbersDatesAndWrongParameterError() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // 50% with type percent parses to the fraction 0.5, not to 50.
        assertTrue(h.call("globalization", "stringToNumber", "{\"numberString\":\"50%\",\"options\":{\"type\":\"percent\"}}").contains("{\"value\":0.5}"));
        assertTrue(h.call("globalization", "getDateNames", "{\"options\":{\"item\":\"days\",\"type\":\"narrow\"}}").contains("{\"value\":[\"Sun\",\"Mon\","));
        // 129600000 ms is 36 hours after the epoch, which is noon UTC on January 2, 1970, so the
        // local day stays January 2 in most time zones.
        String date = h.call("globalization", "dateToString", "{\"date\":129600000,\"options\":{\"selector\":\"date\"}}");
        // "value":" is 9 characters long, so the cut runs from just after it to the closing quote
        // and keeps whatever format the locale produced.
        String dateString = date.substring(date.indexOf("\"value\":\"") + 9, date.lastIndexOf('"'));
        // Months are zero-based, so month 0 is January; the round trip must land back on the same
        // day.
        assertTrue(h.call("globalization", "stringToDate", "{\"dateString\":\"" + dateString + "\",\"options\":{\"selector\":\"date\"}}").contains("\"year\":1970,\"month\":0,\"day\":2"));
        String longDate = h.call("globalization", "dateToString", "{\"date\":129600000,\"options\":{\"formatLength\":\"long\"}}");
        assertTrue(longDate, longDate.contains("{\"value\":\"January 2, 1970 "));
        assertTrue(h.call("globalization", "numberToString", "{\"number\":1,\"options\":{\"type\":\"scientific\"}}")
                .endsWith(",false,{\"message\":\"Wrong parameters\",\"code\":4});"));
        assertTrue(h.call("globalization", "getDateNames", "{\"options\":{\"item\":\"weeks\"}}").contains("\"code\":4}"));
        // A number where a date string is expected answers code 4, the same as the other bad
        // parameters.
        assertTrue(h.call("globalization", "stringToDate", "{\"dateString\":5}").contains("\"code\":4}"));
    }
}
