package com.talribex.mobile.android.core.bridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talribex.mobile.android.core.AppTestCase;
import com.talribex.mobile.android.core.BridgeHarness;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthenticateModuleTest extends AppTestCase {

    @Test
    public void loginCredentialsParametersAndLogoutAgainstLocalServer() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // A raw socket server: the JDK's HttpServer would send the header as "Set-cookie".
        final ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread serverThread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    String[] requestLine = in.readLine().split(" ");
                    int length = 0;
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    in.read(new char[length]);
                    requests.add(requestLine[0] + " " + requestLine[1]);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: RUSK=session1; Path=/\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                } catch (Exception e) {
                    return;
                }
            }
        });
        serverThread.start();
        try {
            EnvironmentManager.EnvObject custom = EnvironmentManager.getInstance().getCustomEnv();
            custom.setApiUrl("http://localhost:" + server.getLocalPort() + "/api");
            EnvironmentManager.getInstance().setActiveEnv(custom);
            BridgeHarness h = new BridgeHarness(Robolectric.buildActivity(WebActivity.class).setup().get());

            assertTrue(h.call("authentication", "getCredentialsInfo", null).endsWith(",true,{});"));
            assertTrue(h.call("authentication", "login", "{\"options\":{\"username\":\"ann\",\"password\":\"pw\"}}")
                    .endsWith(",true,{\"username\":\"ann\",\"remember\":true});"));
            assertTrue(h.call("authentication", "getCredentialsInfo", null).endsWith(",true,{\"username\":\"ann\",\"remember\":true});"));
            assertTrue(h.call("internal", "getParameters", "{\"authentication\":[\"supported\",\"username\"]}")
                    .endsWith(",true,{\"authentication\":{\"supported\":true,\"username\":\"ann\"}});"));

            assertTrue(h.call("authentication", "logout", null).endsWith(",true,null);"));
            assertTrue(h.call("authentication", "getCredentialsInfo", null).endsWith(",true,{\"username\":\"ann\",\"remember\":false});"));
            assertEquals("[POST /api/loginform, GET /api/logoutform]", requests.toString());
        } finally {
            server.close();
        }
    }

    @Test
    public void showEnvironmentOpensTheEnvironmentMenu() throws Exception {
        EnvironmentMenuActivity activity = Robolectric.buildActivity(EnvironmentMenuActivity.class).setup().get();
        new BridgeHarness(activity).bridge.execute("authentication", "showEnvironment", "env", null);
        assertTrue(activity.shown.await(10, TimeUnit.SECONDS));
    }

    public static class EnvironmentMenuActivity extends WebActivity {
        final CountDownLatch shown = new CountDownLatch(1);

        @Override
        public void showEnvironmentMenu() {
            shown.countDown();
        }
    }
}
