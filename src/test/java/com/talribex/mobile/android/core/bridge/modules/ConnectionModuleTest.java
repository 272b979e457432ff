/*
 * Tests the connection bridge module's server monitor and its network events. The monitor tests
 * start a local HTTP server with apiServer, which also makes a custom environment pointing at it
 * active. They then start monitoring and read the immediate answer, the answer after the first
 * check, and the monitorAvailableChanged events from the scripts BridgeHarness collects. The
 * network test sets the shadow connectivity manager's active network and sends the connectivity
 * broadcast to get state and type events.
 */
package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionModuleTest extends AppTestCase {

    @Test
    public void monitorAnswersThenReportsTheServerGone() throws Exception {
        HttpServer server = apiServer(exchange -> {
            // A 204 status with length -1 sends a reply with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        // Registers the page as an observer of the availability event, so that event arrives as a
        // notifyEventListeners script.
        h.call("internal", "addObservers", "{\"events\":[\"connection.monitorAvailableChanged\"]}");

        String first = h.call("connection", "startMonitoring", "{\"options\":{\"timeout\":1}}");
        // Cuts the call id out of the first answer. It is the text between "nativeCallComplete("
        // (19 characters) and the first comma, so nativeCallComplete("m1",... gives "m1", quotes
        // included.
        String callId = first.substring(first.indexOf("nativeCallComplete(") + 19, first.indexOf(','));
        // The same call id is answered twice. h.call returns the immediate answer, and await picks
        // up the answer to the first check.
        JSONObject checked = answer(h.await("nativeCallComplete(" + callId));
        assertTrue(answer(first).getBoolean("available") && checked.getBoolean("available"));
        // Once the server is stopped, the change is reported as an event carrying the same
        // monitorId and available false.
        server.stop(0);
        JSONObject changed = answer(h.await("notifyEventListeners(\"connection.monitorAvailableChanged\""));
        assertEquals(checked.getString("monitorId"), changed.getString("monitorId"));
        assertEquals(false, changed.getBoolean("available"));
        assertTrue(h.call("connection", "stopMonitoring", "{\"monitorId\":\"" + changed.getString("monitorId") + "\"}").endsWith(",true,null);"));
    }

    @Test
    public void zeroTimeoutIsRejectedAndAMonitorStoppedDuringItsFirstCheckNeverPolls() throws Exception {
        // Counts the requests that reach the server. Each request is held for 1500 ms before the
        // reply.
        AtomicInteger checks = new AtomicInteger();
        HttpServer server = apiServer(exchange -> {
            checks.incrementAndGet();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        h.call("internal", "addObservers", "{\"events\":[\"connection.monitorAvailableChanged\"]}");
        assertTrue(h.call("connection", "startMonitoring", "{\"options\":{\"timeout\":0}}").contains("\"code\":4}"));

        String first = h.call("connection", "startMonitoring", "{\"options\":{\"timeout\":1}}");
        String callId = first.substring(first.indexOf("nativeCallComplete(") + 19, first.indexOf(','));
        // The monitor is stopped while its first check is still waiting on the server. Awaiting
        // that check's answer and then sleeping 2500 ms leaves time for further polls, yet the
        // count must stay at 1.
        assertTrue(h.call("connection", "stopMonitoring", "{\"monitorId\":\"" + answer(first).getString("monitorId") + "\"}").endsWith(",true,null);"));
        h.await("nativeCallComplete(" + callId);
        Thread.sleep(2500);
        server.stop(0);
        assertEquals(1, checks.get());
    }

    @Test
    public void stopMonitoringWithoutAMonitorIdAnswersTrue() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        assertTrue(h.call("connection", "stopMonitoring", "{}").endsWith(",true,null);"));
    }

    @Test
    public void stateAndTypeEventsFollowTheNetwork() {
        BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());
        h.call("internal", "addObservers", "{\"events\":[\"connection.state\",\"connection.type\"]}");
        ConnectivityManager connectivity = (ConnectivityManager) h.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // Sets NetworkInfo's private type name by reflection. The type event is expected to carry
        // it in lower case, as "wifi".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The connectivity broadcast is what makes the module send both the state event and the
        // type event.
        h.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        h.await("notifyEventListeners(\"connection.state\",{\"state\":\"online\"});");
        h.await("notifyEventListeners(\"connection.type\",{\"type\":\"wifi\"});");
    }

    /**
     * Takes the text from the first '{' up to the last ')' of an answer script. For example,
     * nativeCallComplete("c",true,{"available":true}); yields {"available":true}.
     */
    private static JSONObject answer(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf(')')));
    }

    /** A server on this machine whose /api the active environment points at. */
    private static HttpServer apiServer(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free loopback port, and the api url is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        // The custom environment is changed and made active, so a harness built afterwards sends
        // its checks to this server.
        EnvironmentManager.EnvObject custom = EnvironmentManager.getInstance().getCustomEnv();
        custom.setApiUrl("http://localhost:" + server.getAddress().getPort() + "/api");
        EnvironmentManager.getInstance().setActiveEnv(custom);
        return server;
    }
}
