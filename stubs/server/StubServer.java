/*
 * Stand-in for the app's server: a small working replacement of the API that the app logs in to
 * and loads profiles (namespaces), apps and app pages from. Accounts, namespaces and apps come from
 * data.properties in the data directory, pages and the icon from its www folder; sessions are random
 * RUSK tokens kept in memory, and every answer is computed from the request and that data.
 *
 * Run: java stubs/server/StubServer.java [port (8080)] [data directory (stubs/server)]
 * Layout: http://localhost:PORT is the menu url, http://localhost:PORT/api the api url (A),
 * http://localhost:PORT/login.html the login page.
 *
 * It speaks plain HTTP/1.1 over a ServerSocket (one request per connection) rather than through
 * com.sun.net.httpserver, which rewrites header names ("Set-cookie"); the app looks the cookie up
 * as servers spell it, "Set-Cookie".
 */
package com.talribex.stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves plain HTTP on a localhost socket: the constructor loads data.properties and starts a
 * daemon accept thread, which hands each connection to a pooled daemon worker running serve. serve
 * parses the request line, query, headers and a Content-Length body, then passes the Request to
 * handle and writes the Response with Connection: close. handle sends paths outside /api to files
 * under www, and routes /api paths to login, logout, me, and namespace routes that require a
 * session user authorized for that namespace. The workers share three concurrent maps: sessions
 * (filled by the two logins and read from RUSK cookies), registered devices, and update tasks,
 * where checkState reads tasks that startUpdate created.
 */
public class StubServer {
    static final String COOKIE = "RUSKSESSION";
    private static final String HTML = "text/html; charset=utf-8";
    private static final Map<Integer, String> REASONS = new LinkedHashMap<Integer, String>();
    static {
        String[] reasons = {"200", "OK", "302", "Found", "400", "Bad Request", "401", "Unauthorized", "403", "Forbidden",
                "404", "Not Found", "405", "Method Not Allowed", "500", "Internal Server Error"};
        for (int i = 0; i < reasons.length; i += 2) {
            REASONS.put(Integer.valueOf(reasons[i]), reasons[i + 1]);
        }
    }
    private static final Pattern JSON_FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|true|false|null|-?[0-9.eE+-]+)");

    private final ServerSocket socket;
    private final File dir;
    private final Properties data = new Properties();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(new Thread(r, "stub-server")));
    /** Session token to user name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** Registration token to the device's fields (as JSON values). */
    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<String, Map<String, Object>>();
    /** Update task id to {namespace, app name, start time}. */
    private final Map<String, String[]> tasks = new ConcurrentHashMap<String, String[]>();
    private final AtomicInteger taskIds = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Stand-in server on http://localhost:" + server.getPort() + " (api: /api, login page: /login.html)");
        Thread.currentThread().join();
    }

    /** Starts the server on the port (0: a free one) with the data in stubs/server. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File("stubs/server"));
    }

    private StubServer(int port, File dir) throws IOException {
        this.dir = dir;
        try (InputStream in = new FileInputStream(new File(dir, "data.properties"))) {
            data.load(in);
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        daemon(new Thread(this::accept, "stub-server-accept")).start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
        workers.shutdownNow();
    }

    private static Thread daemon(Thread thread) {
        thread.setDaemon(true);
        return thread;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket connection = socket.accept();
                workers.execute(() -> serve(connection));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // ---- HTTP ----

    static class Request {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<String, String>();
        List<String[]> headers = new ArrayList<String[]>();
        String body;

        String header(String name) {
            for (String[] header : headers) {
                if (header[0].equalsIgnoreCase(name)) {
                    return header[1];
                }
            }
            return null;
        }
    }

    static class Response {
        final int status;
        final String type;
        final byte[] body;
        String headers = "";

        Response(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Response header(String name, String value) {
            headers += name + ": " + value + "\r\n";
            return this;
        }
    }

    private void serve(Socket socket) {
        try (Socket connection = socket) {
            connection.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            Request request = new Request();
            request.method = requestLine[0];
            int mark = requestLine[1].indexOf('?');
            request.path = mark < 0 ? requestLine[1] : requestLine[1].substring(0, mark);
            request.query = form(mark < 0 ? "" : requestLine[1].substring(mark + 1));
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    request.headers.add(new String[]{line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
                }
            }
            String length = request.header("Content-Length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            for (int read = 0, n; read < body.length; read += n) {
                if ((n = in.read(body, read, body.length - read)) < 0) {
                    throw new IOException("body cut short");
                }
            }
            request.body = new String(body, StandardCharsets.UTF_8);
            Response response;
            try {
                response = handle(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = error(500, String.valueOf(e));
            }
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + response.status + " " + REASONS.getOrDefault(response.status, "Error") + "\r\nContent-Type: "
                    + response.type + "\r\nContent-Length: " + response.body.length + "\r\nConnection: close\r\n"
                    + response.headers + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (!"HEAD".equals(request.method)) {
                out.write(response.body);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n' && c >= 0; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // ---- routes ----

    Response handle(Request request) throws IOException {
        String path = request.path;
        if (!path.equals("/api") && !path.startsWith("/api/")) {
            return file(path.equals("/") ? "index.html" : path.substring(1));
        }
        String route = path.substring(4);
        String user = sessionUser(request);
        if (route.isEmpty() || route.equals("/")) {
            return json(200, obj("service", "stand-in", "signedIn", user != null));
        } else if (route.equals("/loginform")) {
            return login(request);
        } else if (route.equals("/logoutform")) {
            sessions.keySet().removeAll(sessionTokens(request));
            return json(200, obj("logout", true)).header("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
        } else if (route.equals("/system/loginform")) {
            return systemLogin(request);
        } else if (route.equals("/moved")) {
            // A/moved?to=path: 302 to that path of this server, as a server whose login has moved
            return new Response(302, "text/plain", "").header("Location", "http://" + request.header("Host") + request.query.get("to"));
        } else if (route.equals("/me")) {
            return user == null ? error(401, "no session") : me(user);
        }
        // A/{namespace}/...
        String[] parts = route.substring(1).split("/");
        String namespace = parts[0];
        String rest = parts.length < 2 ? "" : route.substring(namespace.length() + 2);
        if (user == null) {
            return error(401, "no session");
        } else if (!namespaces(user).contains(namespace)) {
            return error(403, user + " is not authorized for " + namespace);
        } else if (rest.equals("apps")) {
            return apps(request, namespace);
        } else if (parts.length == 4 && parts[1].equals("apps") && !appNames(namespace).contains(parts[2])) {
            return json(404, Arrays.asList(obj("code", "app.not.found")));
        } else if (parts.length == 4 && parts[1].equals("apps") && parts[3].equals("icon.png")) {
            return file("icon.png");
        } else if (parts.length == 4 && parts[1].equals("apps") && parts[3].equals("index.html")) {
            return appPage(namespace, parts[2], user);
        } else if (rest.equals("resources/TalribexDevice")) {
            return device(request, namespace);
        } else if (rest.equals("controllers/vertx/apps/start/update")) {
            return startUpdate(request, namespace);
        } else if (rest.equals("controllers/vertx/apps/checkState")) {
            return checkState(request, namespace);
        }
        return error(404, "no such resource: " + path);
    }

    /** POST A/loginform: Basic authorization or the form's username and password. */
    private Response login(Request request) {
        if (!"POST".equals(request.method)) {
            return error(405, "POST only");
        }
        Map<String, String> form = form(request.body);
        String userName = form.get("username");
        String password = form.get("password");
        String authorization = request.header("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            userName = pair.substring(0, Math.max(pair.indexOf(':'), 0));
            password = pair.substring(pair.indexOf(':') + 1);
        }
        if (isEmpty(userName) || isEmpty(password)) {
            return json(400, obj("username", isEmpty(userName) ? "required" : null, "password", isEmpty(password) ? "required" : null));
        } else if (!checkPassword(userName, password)) {
            return error(401, "Invalid userName/password").header("WWW-Authenticate", "Basic realm=\"stand-in\"");
        }
        return json(200, obj("username", userName)).header("Set-Cookie", newSession(userName));
    }

    /**
     * A/system/loginform?redirect=url: GET gives the form; POST with right credentials sets the
     * session cookie and redirects to the redirect url, with wrong ones gives the form again.
     */
    private Response systemLogin(Request request) throws IOException {
        boolean post = "POST".equals(request.method);
        Map<String, String> form = post ? form(request.body) : request.query;
        String redirect = form.containsKey("redirect") ? form.get("redirect") : request.query.get("redirect");
        if (post && checkPassword(form.get("username"), form.get("password"))) {
            return new Response(302, "text/plain", "").header("Set-Cookie", newSession(form.get("username")))
                    .header("Location", isEmpty(redirect) ? "/" : redirect);
        }
        String page = template("loginform.html").replace("{{redirect}}", html(redirect == null ? "" : redirect))
                .replace("{{message}}", post ? "Invalid userName/password" : "");
        return new Response(post ? 401 : 200, HTML, page);
    }

    /** GET A/me: the session user's profiles and authorized namespaces. */
    private Response me(String user) {
        List<String> profiles = new ArrayList<String>();
        List<Object> authorizations = new ArrayList<Object>();
        for (String namespace : namespaces(user)) {
            authorizations.add(obj("namespace", namespace));
            if (list("user." + user + ".admin").contains(namespace)) {
                profiles.add(namespace + ".admin");
            } else {
                for (String app : list("user." + user + ".apps")) {
                    if (app.startsWith(namespace + ".") && appNames(namespace).contains(app.substring(namespace.length() + 1))) {
                        profiles.add(app);
                    }
                }
            }
        }
        if (revoked(user)) {
            profiles.add("talribex-social.revoke");
            authorizations.add(obj("namespace", "talribex-social"));
        }
        return json(200, obj("username", user, "profiles", profiles, "authorizations", authorizations));
    }

    /** GET A/{namespace}/apps: every app of the namespace; the app keeps those it may show. */
    private Response apps(Request request, String namespace) {
        String base = "http://" + request.header("Host") + "/api/" + namespace + "/apps/";
        List<Object> apps = new ArrayList<Object>();
        for (String name : appNames(namespace)) {
            String key = "app." + namespace + "." + name + ".";
            String sysId = UUID.nameUUIDFromBytes((namespace + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
            apps.add(obj("sys_id", sysId, "name", name, "title", get(key + "title"), "description", get(key + "description"),
                    "icon", base + name + "/icon.png", "url", base + name + "/index.html", "version", get(key + "version"),
                    "global_name", globalName(namespace, name), "settings", obj("type", get(key + "type"),
                            "offline", Boolean.parseBoolean(get(key + "offline")),
                            "container_type", Integer.parseInt(data.getProperty(key + "container_type", "0").trim()))));
        }
        return json(200, apps);
    }

    private Response appPage(String namespace, String name, String user) throws IOException {
        String key = "app." + namespace + "." + name + ".";
        String page = template("app.html").replace("{{title}}", html(get(key + "title")))
                .replace("{{description}}", html(get(key + "description"))).replace("{{namespace}}", html(namespace))
                .replace("{{name}}", html(name)).replace("{{version}}", html(get(key + "version"))).replace("{{user}}", html(user));
        return new Response(200, HTML, page);
    }

    /** POST A/{namespace}/resources/TalribexDevice stores the device (upsert by registration_token). */
    private Response device(Request request, String namespace) {
        Map<String, Object> device = new LinkedHashMap<String, Object>();
        for (Matcher field = JSON_FIELD.matcher(request.body); field.find(); ) {
            device.put(field.group(1), new Json(field.group(2)));
        }
        String token = String.valueOf(value(device.get("registration_token")));
        if (!token.startsWith("\"") || token.equals("\"\"")) {
            return json(400, obj("registration_token", "required"));
        }
        device.put("namespace", namespace);
        devices.put(token, device);
        return json(200, device);
    }

    /** A/{namespace}/controllers/vertx/apps/start/update?appname={global name}. */
    private Response startUpdate(Request request, String namespace) {
        String globalName = request.query.get("appname");
        for (String name : appNames(namespace)) {
            if (globalName(namespace, name).equals(globalName)) {
                String id = "task-" + taskIds.incrementAndGet();
                tasks.put(id, new String[]{namespace, name, String.valueOf(System.currentTimeMillis())});
                return json(200, obj("task", id));
            }
        }
        return json(200, obj("msg", "No app " + globalName + " in " + namespace));
    }

    /** A/{namespace}/controllers/vertx/apps/checkState?task={id}: progress grows with the task's age. */
    private Response checkState(Request request, String namespace) {
        String[] task = tasks.get(String.valueOf(request.query.get("task")));
        if (task == null || !task[0].equals(namespace)) {
            return json(200, obj("status", "failed", "result", obj("error", "Unknown task " + request.query.get("task"))));
        }
        long duration = Long.parseLong(data.getProperty("update.millis", "6000").trim());
        long age = System.currentTimeMillis() - Long.parseLong(task[2]);
        String key = "app." + namespace + "." + task[1] + ".";
        if (age < duration) {
            return json(200, obj("status", "processing", "progress", age * 100 / duration));
        } else if (!get(key + "update_error").isEmpty()) {
            return json(200, obj("status", "failed", "result", obj("error", get(key + "update_error"))));
        }
        return json(200, obj("status", "finished", "progress", 100, "result", obj("version", get(key + "version"))));
    }

    private Response file(String name) throws IOException {
        File www = new File(dir, "www").getCanonicalFile();
        File file = new File(www, name).getCanonicalFile();
        if (!file.getPath().startsWith(www.getPath() + File.separator) || !file.isFile()) {
            return new Response(404, "text/plain; charset=utf-8", "Not found: /" + name);
        }
        String type = name.endsWith(".html") ? HTML : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Response(200, type, Files.readAllBytes(file.toPath()));
    }

    private String template(String name) throws IOException {
        return new String(Files.readAllBytes(new File(new File(dir, "www"), name).toPath()), StandardCharsets.UTF_8);
    }

    // ---- sessions and data ----

    private String newSession(String user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user);
        return COOKIE + "=" + token + "; Path=/";
    }

    /** Values of every RUSK cookie in every Cookie header (also "name=value; Path=/" as stored). */
    private static List<String> sessionTokens(Request request) {
        List<String> tokens = new ArrayList<String>();
        for (String[] header : request.headers) {
            for (String cookie : header[0].equalsIgnoreCase("Cookie") ? header[1].split("[;,]") : new String[0]) {
                if (cookie.indexOf('=') > 0 && cookie.trim().startsWith("RUSK")) {
                    tokens.add(cookie.substring(cookie.indexOf('=') + 1).trim());
                }
            }
        }
        return tokens;
    }

    private String sessionUser(Request request) {
        for (String token : sessionTokens(request)) {
            if (sessions.containsKey(token)) {
                return sessions.get(token);
            }
        }
        return null;
    }

    private boolean checkPassword(String user, String password) {
        return !isEmpty(user) && !isEmpty(password) && password.equals(data.getProperty("user." + user + ".password"));
    }

    private boolean revoked(String user) {
        return Boolean.parseBoolean(get("user." + user + ".revoked"));
    }

    /** The namespaces the user is authorized for; none for a revoked user. */
    private List<String> namespaces(String user) {
        return revoked(user) ? new ArrayList<String>() : list("user." + user + ".namespaces");
    }

    private TreeSet<String> appNames(String namespace) {
        TreeSet<String> names = new TreeSet<String>();
        String prefix = "app." + namespace + ".";
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.endsWith(".title")) {
                names.add(key.substring(prefix.length(), key.length() - ".title".length()));
            }
        }
        return names;
    }

    private String globalName(String namespace, String name) {
        String globalName = get("app." + namespace + "." + name + ".global_name");
        return globalName.isEmpty() ? namespace + "." + name : globalName;
    }

    private String get(String key) {
        return data.getProperty(key, "").trim();
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<String>();
        for (String value : get(key).split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    // ---- JSON, forms, HTML ----

    /** JSON text that goes into an answer as it is. */
    static final class Json {
        final String text;

        Json(String text) {
            this.text = text;
        }
    }

    /** A JSON object of name, value pairs. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /** Strings, maps (null values left out), lists, Json, numbers and booleans as JSON. */
    static String value(Object value) {
        StringBuilder json = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                if (member.getValue() != null) {
                    json.append(json.length() == 0 ? "" : ",").append(q((String) member.getKey())).append(':').append(value(member.getValue()));
                }
            }
            return "{" + json + "}";
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                json.append(json.length() == 0 ? "" : ",").append(value(item));
            }
            return "[" + json + "]";
        }
        return value instanceof String ? q((String) value) : value instanceof Json ? ((Json) value).text : String.valueOf(value);
    }

    private static Response json(int status, Object json) {
        return new Response(status, "application/json; charset=utf-8", value(json));
    }

    private static Response error(int status, String message) {
        return json(status, obj("error", message));
    }

    /** A JSON string. */
    static String q(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else {
                json.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return json.append('"').toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.indexOf('=') > 0) {
                values.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
            }
        }
        return values;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
