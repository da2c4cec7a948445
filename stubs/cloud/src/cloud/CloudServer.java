// Stand-in for the vendor's cloud HTTP API (the hosts that com.cydedex.http.ApiUrls reaches).
// A small working replacement on 127.0.0.1: it keeps its state in memory and answers from it.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The server: parses the app's requests (query string, form body or multipart), checks the token,
 * hands each path to the handler an area file registered, and writes the JSON envelope that
 * com.cydedex.http.ResponseUtils reads ({"result":"ok"|"<code>", "data":…, "addition":…}).
 *
 * Tests use the static API: start(port), stop(), reset(), lastCode(address), deviceOnline(...).
 */
public final class CloudServer {
    /** The port res/raw/default_host names. */
    public static final int DEFAULT_PORT = 18080;

    // Result codes, as com.cydedex.http.ResponseUtils and the app's callers read them.
    static final int PARAMS = 2;                  // errcode_req_params
    static final int TOKEN_INVALID = 1002;        // ResultCode.RESULT_CODE: the app logs in again
    static final int CERT_EXPIRED = 1300;         // login certificate refused: back to the start page
    static final int TWO_FACTOR = 401;            // login needs the security e-mail code
    static final int WRONG_PASSWORD = 100000003;  // LoginCallback broadcasts invalidPasswordAction
    static final int BAD_CODE = 100000005;        // wrong or expired verification code
    static final int EMAIL_INVALID = 100000009;
    static final int PASSWORD_RULE = 100000010;
    static final int ACCOUNT_EXISTS = 100000011;
    static final int NO_ACCOUNT = 100000024;
    static final int DEVICE_NOT_EXIST = 100100161;
    static final int DEVICE_REGISTERED = 100100057; // NameDevicesFragment.ALREADY_REGISTERED_CODES
    static final int NO_SUCH_ID = 100100009;        // errcode_invalid_id
    static final int MESSAGE_NOT_EXIST = 100200000;

    /** A handler's answer for an error code. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /** One request as the handlers see it. */
    static final class Req {
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        State.User user;
        String token;

        Req(String path) {
            this.path = path;
        }

        String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null ? def : v;
        }

        String need(String name) {
            String v = get(name);
            if (v == null || v.isEmpty()) {
                throw new Fail(PARAMS);
            }
            return v;
        }

        int getInt(String name, int def) {
            String v = get(name);
            if (v == null || v.isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(PARAMS);
            }
        }

        long getLong(String name, long def) {
            String v = get(name);
            if (v == null || v.isEmpty()) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(PARAMS);
            }
        }

        boolean has(String name) {
            String v = get(name);
            return v != null && !v.isEmpty();
        }

        /** A parameter that carries JSON text (the app's "list" parameters). */
        JsonElement json(String name) {
            String v = need(name);
            try {
                return JsonParser.parseString(v);
            } catch (RuntimeException e) {
                throw new Fail(PARAMS);
            }
        }

        JsonArray jsonArray(String name) {
            JsonElement e = json(name);
            if (e.isJsonArray()) {
                return e.getAsJsonArray();
            }
            JsonArray a = new JsonArray();
            a.add(e);
            return a;
        }
    }

    /** A path handler; returns the reply (made with ok()/ok(data)) or throws Fail. */
    interface Handler {
        Object handle(Req r) throws IOException;
    }

    /** A reply that is raw bytes rather than JSON (files and images). */
    static final class Bytes {
        final byte[] data;
        final String type;

        Bytes(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private static CloudServer instance;

    final State state = new State();
    /** The app links of the connection server (Link). */
    final List<Link> links = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();
    private final Map<String, Handler> prefixes = new HashMap<>();
    private final HttpServer server;
    private final int port;

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/", this::serve);
        server.createContext("/acc_srv/link", ex -> Link.serve(this, links, ex));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        Accounts.register(this);
        Devices.register(this);
        Presets.register(this);
        Modes.register(this);
        Events.register(this);
        Sharing.register(this);
        Upgrades.register(this);
        Storage.register(this);
        Faces.register(this);
        Files.register(this);
        VoiceMessages.register(this);
        Web.register(this);
        Discovery.register(this);
        Hubs.register(this);
        Smart.register(this);
    }

    // ---- static API for the README start command and the tests ----

    /** Starts the server on the given loopback port (0 picks a free one), or returns the running one. */
    public static synchronized CloudServer start(int port) throws IOException {
        if (instance == null) {
            instance = new CloudServer(port);
            instance.server.start();
            log("listening on http://127.0.0.1:" + instance.port);
        }
        return instance;
    }

    public static synchronized CloudServer get() {
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** Forgets every account, device and record. */
    public static synchronized void reset() {
        if (instance != null) {
            synchronized (instance.state) {
                instance.state.clear();
            }
            Link.endAll(instance.links);
        }
    }

    public int port() {
        return port;
    }

    /** The base URL that default_host and the login's host_list hand to the app. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The last verification code the server "sent" to an e-mail address or phone ("region-number"). */
    public static String lastCode(String address) {
        CloudServer s = instance;
        if (s == null) {
            return null;
        }
        synchronized (s.state) {
            State.Code c = s.state.lastCodeFor(address);
            return c == null ? null : c.code;
        }
    }

    /** The last verification code sent to anyone. */
    public static String lastCode() {
        CloudServer s = instance;
        if (s == null) {
            return null;
        }
        synchronized (s.state) {
            return s.state.codes.isEmpty() ? null : s.state.codes.get(s.state.codes.size() - 1).code;
        }
    }

    /**
     * A camera that was handed the account's Wi-Fi settings comes online and reports itself, as
     * the device does through deviceAddPath. It then shows in the app's adding list.
     */
    public static void deviceOnline(String userId, String physicalId, int deviceType, String model) {
        CloudServer s = instance;
        synchronized (s.state) {
            Devices.announce(s.state, userId, physicalId, deviceType, model);
        }
    }

    /** A bound device reports an event (as through /message/add); returns its id. */
    public static String deviceEvent(String physicalId, int type, String imageUrl) {
        CloudServer s = instance;
        synchronized (s.state) {
            return Events.report(s.state, physicalId, type, imageUrl, null, null).get("id").getAsString();
        }
    }

    /**
     * An accessory (sensor, siren, camera of a kit) was paired with a hub, as the hub reports it:
     * it waits in the hub's new-accessory list until the user names it.
     */
    public static void accessoryPaired(String hubId, String accessoryId, int deviceType, String model) {
        CloudServer s = instance;
        synchronized (s.state) {
            Hubs.paired(s.state, hubId, accessoryId, deviceType, model);
        }
    }

    /** Publishes a firmware version for a device model; devices of that model below it may upgrade. */
    public static void publishFirmware(String model, String version, String description, boolean force) {
        CloudServer s = instance;
        synchronized (s.state) {
            Upgrades.publish(s.state, model, version, description, force);
        }
    }

    /**
     * Marks the account for a forced upgrade of the app to the version: its sign-ins answer
     * force_upgrade with the version and the address of its package.
     */
    public static void appUpgrade(String email, String version) {
        CloudServer s = instance;
        synchronized (s.state) {
            s.state.userByEmail(email).appUpgrade = version;
        }
    }

    /** The owner of a bound camera makes it public: it shows on the Disc tab's public live page. */
    public static void publicCamera(String physicalId) {
        CloudServer s = instance;
        synchronized (s.state) {
            Discovery.publish(s.state, physicalId);
        }
    }

    /** The id of the account with this e-mail address, or null. */
    public static String userId(String email) {
        CloudServer s = instance;
        synchronized (s.state) {
            State.User u = s.state.userByEmail(email);
            return u == null ? null : u.id;
        }
    }

    /** Ends every session's token, so that the next request answers 1002 (token invalid). */
    public static void expireTokens() {
        CloudServer s = instance;
        synchronized (s.state) {
            s.state.tokens.clear();
        }
    }

    /** Runs the server until the process ends: java -cp … cloud.CloudServer [port] */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Thread.currentThread().join();
    }

    // ---- registration and replies, for the area files ----

    /** A path that needs a valid token ("token" or "tokenid"). */
    void on(String path, Handler h) {
        handlers.put(path, h);
        open.put(path, false);
    }

    /** A path that needs no login. */
    void onOpen(String path, Handler h) {
        handlers.put(path, h);
        open.put(path, true);
    }

    /** Every path under a prefix (served files); needs no login. */
    void onPrefix(String prefix, Handler h) {
        prefixes.put(prefix, h);
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("result", String.valueOf(code));
        return o;
    }

    static void log(String text) {
        System.out.println("[cloud] " + text);
    }

    // ---- the HTTP side ----

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        int status = 200;
        try {
            Req r = parse(ex);
            Handler h = handler(r.path);
            if (h == null) {
                status = 404;
                reply = error(404);
                log("no handler for " + r.path);
            } else {
                synchronized (state) {
                    reply = dispatch(r, h);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = error(500);
        }
        byte[] body;
        String type;
        if (reply instanceof Bytes) {
            body = ((Bytes) reply).data;
            type = ((Bytes) reply).type;
            // a download in parts asks for a byte range ("bytes=start-end", both included)
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] se = range.substring(6).split("-", -1);
                int start = Math.min(Integer.parseInt(se[0]), body.length);
                int end = se[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(se[1]), body.length - 1);
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                body = java.util.Arrays.copyOfRange(body, start, Math.max(start, end + 1));
                status = 206;
            }
        } else {
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=UTF-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Handler handler(String path) {
        Handler h = handlers.get(path);
        for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
            if (h == null && path.startsWith(e.getKey())) {
                h = e.getValue();
            }
        }
        return h;
    }

    /** The reply to a GET of one of this server's own addresses (its path and query). */
    Object answer(String url) throws IOException {
        URI u = URI.create(url);
        Req r = new Req(u.getPath());
        if (u.getRawQuery() != null) {
            parseForm(u.getRawQuery(), r.params);
        }
        Handler h = handler(r.path);
        return h == null ? error(404) : dispatch(r, h);
    }

    private Object dispatch(Req r, Handler h) throws IOException {
        try {
            r.token = r.get("token") != null && !r.get("token").isEmpty() && !"null".equals(r.get("token"))
                    ? r.get("token") : r.get("tokenid");
            r.user = state.userForToken(r.token);
            if (!open.getOrDefault(r.path, true) && r.user == null) {
                return error(TOKEN_INVALID);
            }
            return h.handle(r);
        } catch (Fail f) {
            return error(f.code);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(ex.getRequestURI().getPath());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, r.params);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
        }
        return r;
    }

    private static void parseForm(String text, Map<String, List<String>> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // keep the raw text
            }
            into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** The form RequestLoader writes: "--boundary\r\nheaders\r\n\r\ncontent\r\n" parts. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, sep, headEnd + 4);
            int end = (next < 0 ? body.length : next) - 2; // CRLF before the next boundary
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, content);
                    r.fileNames.put(name, fileName);
                } else {
                    r.params.computeIfAbsent(name, k -> new ArrayList<>())
                            .add(new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        String lower = head.toLowerCase();
        int i = lower.indexOf("; " + key + "=\"");
        if (i < 0) {
            i = lower.indexOf(";" + key + "=\"");
            if (i < 0) {
                return null;
            }
            i += key.length() + 3;
        } else {
            i += key.length() + 4;
        }
        int e = head.indexOf('"', i);
        return e < 0 ? null : head.substring(i, e);
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
