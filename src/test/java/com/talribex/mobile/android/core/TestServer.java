package com.talribex.mobile.android.core;

import com.talribex.mobile.android.core.util.Authenticator;
import com.talribex.mobile.android.core.util.EnvironmentManager;
import com.talribex.stub.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The stand-in server (stubs/server, accounts in stubs/server/data.properties) for tests: started
 * once per test JVM on a free port of this machine, and made the app's active environment the way
 * the environment chooser does it (the custom environment, kept in the app's preferences).
 */
public final class TestServer {
    static StubServer server;

    private TestServer() {
    }

    /** Points the app at the server (custom environment made active) and returns its api url. */
    public static String use() {
        String url = url();
        EnvironmentManager.EnvObject customEnv = EnvironmentManager.getInstance().getCustomEnv();
        customEnv.setUrl(url);
        customEnv.setNoMenu(false);
        customEnv.setApiUrl(url + "/api");
        customEnv.setLoginPageUrl(url + "/login.html");
        EnvironmentManager.getInstance().setActiveEnv(customEnv);
        return customEnv.getApiUrl();
    }

    /** Points the app at the server and signs the user in there as the app's login does. */
    public static void signIn(String user, String password) {
        String apiUrl = use();
        if (!Authenticator.login(RuntimeEnvironment.getApplication(), user, password, true, apiUrl + "/loginform", null, "")) {
            throw new IllegalStateException("could not sign in " + user);
        }
    }

    /** The server's url (http://localhost:port), starting it on first use. */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("the stand-in server did not start", e);
            }
        }
        return "http://localhost:" + server.getPort();
    }
}
