// Stand-in for the app's own backend and its SDKs' collectors/config servers, which do not exist
// here. One small HTTP server on loopback: answers are computed from the request and the catalogue
// that ships with it (server/data/catalog.json); every request is kept so a run or a test can read
// back what the app sent (requests(), requests(pathPrefix)).
// Start: java -cp target/classes:<gson jar> server.AppServer PORT   (or new AppServer().start(port)).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public final class AppServer {

    /** One request as the server received it. */
    public static final class Received {
        public final long time;
        public final String method;
        public final String path;
        public final Map<String, List<String>> query;
        public final String body;
        public final String token;

        Received(long time, String method, String path, Map<String, List<String>> query, String body, String token) {
            this.time = time;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
        }

        /** The body parsed as JSON, or null when it is not JSON. */
        public JsonElement json() {
            try {
                return body == null || body.isEmpty() ? null : JsonParser.parseString(body);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " /" + path + (query.isEmpty() ? "" : " " + query) + (body == null || body.isEmpty() ? "" : " " + body);
        }
    }

    /** A parsed request handed to the routes. */
    static final class Req {
        String method;
        String path;
        Map<String, List<String>> query = new LinkedHashMap<>();
        byte[] raw = new byte[0];
        String body = "";
        JsonObject json = new JsonObject();
        String contentType = "";
        String token = "";
        String base;
        String clientIp;

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String name) {
            List<String> v = query.get(name);
            return v == null ? Collections.emptyList() : v;
        }

        int qi(String name, int def) {
            String v = q(name);
            try { return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
        }

        long ql(String name, long def) {
            String v = q(name);
            try { return v == null || v.isEmpty() ? def : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return def; }
        }

        String s(String name) {
            JsonElement e = json.get(name);
            return e == null || e.isJsonNull() ? null : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
        }

        long l(String name, long def) {
            JsonElement e = json.get(name);
            try { return e == null || e.isJsonNull() ? def : e.getAsLong(); } catch (RuntimeException ex) { return def; }
        }
    }

    /** What a route returns: a status, a content type and bytes. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] bytes;

        Resp(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Catalog catalog;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, UserState> users = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10001);
    private HttpServer http;
    private ExecutorService pool;
    private Routes routes;

    public AppServer() {
        this.catalog = Catalog.load();
    }

    /**
     * Starts on 127.0.0.1:port (0 picks a free port the first time, then the same port again in this JVM, since the
     * app's HTTP clients keep the host they were first built with); returns the port in use.
     */
    public synchronized int start(int port) throws IOException {
        if (http != null) return port();
        if (port == 0) port = Integer.getInteger("appserver.port", 0);
        routes = new Routes(this, catalog);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One thread: requests are handled in arrival order, so the account state needs no locking.
        pool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.setProperty("appserver.port", String.valueOf(port()));
        return port();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** The base URL the app's settings must name, e.g. http://127.0.0.1:8099/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Every request received so far, oldest first. */
    public List<Received> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests whose path (without the leading slash) starts with the given prefix. */
    public List<Received> requests(String pathPrefix) {
        String p = pathPrefix.startsWith("/") ? pathPrefix.substring(1) : pathPrefix;
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) if (r.path.startsWith(p)) out.add(r);
        }
        return out;
    }

    /** The requests the routes record as collector events (trackers, logs, SDK reports). */
    public List<Received> events() {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) if (routes != null && routes.isCollector(r.path)) out.add(r);
        }
        return out;
    }

    public void clearRequests() {
        received.clear();
    }

    /** The account state kept for a token ("" is the signed-out device user). */
    UserState user(String token) {
        String key = token == null ? "" : token;
        return users.computeIfAbsent(key, k -> {
            long uid = nextUid.getAndIncrement();
            return new UserState("u" + uid, uid, System.currentTimeMillis());
        });
    }

    /** Moves a device user's state under a new token (sign-in keeps the shelf and coins). */
    void rekey(String oldToken, String newToken) {
        UserState s = users.remove(oldToken == null ? "" : oldToken);
        if (s != null) users.put(newToken, s);
    }

    /** The state already kept for a token, or null (no new account is made). */
    UserState userByToken(String token) {
        return users.get(token == null ? "" : token);
    }

    /** Drops an account's state (account deletion). */
    void forget(String token) {
        users.remove(token == null ? "" : token);
    }

    UserState userById(String userId) {
        for (UserState s : users.values()) if (s.userId.equals(userId)) return s;
        return null;
    }

    /** The account whose signature of a media file id (md5 of "fileId-userId") this is, or null. */
    UserState userBySign(String fileId, String sign) {
        for (UserState s : users.values()) if (Catalog.md5(fileId + "-" + s.userId).equals(sign)) return s;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = parse(ex);
            received.add(new Received(System.currentTimeMillis(), req.method, req.path, req.query, req.body, req.token));
            resp = routes.route(req);
        } catch (Exception e) {
            resp = new Resp(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, resp.bytes.length == 0 ? -1 : resp.bytes.length);
            if (resp.bytes.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(resp.bytes);
                }
            }
        }
        ex.close();
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        while (path.startsWith("/")) path = path.substring(1);
        r.path = URLDecoder.decode(path, "UTF-8");
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                r.query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.toLowerCase().contains("gzip")) in = new GZIPInputStream(in);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        r.raw = bo.toByteArray();
        r.body = new String(r.raw, StandardCharsets.UTF_8);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct;
        try {
            JsonElement e = r.body.isEmpty() ? null : JsonParser.parseString(r.body);
            if (e != null && e.isJsonObject()) r.json = e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // not JSON: form, multipart or binary; the routes read raw/body
        }
        // The app's signed calls carry the token as a cookie (auth_token=...), the plain ones as _token.
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String t = c.trim();
                if (t.startsWith("auth_token=")) r.token = t.substring("auth_token=".length());
            }
        }
        if (r.token.isEmpty() && r.q("_token") != null) r.token = r.q("_token");
        if (r.token.isEmpty() && r.s("token_str") != null) r.token = r.s("token_str");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        r.clientIp = ex.getRemoteAddress().getAddress().getHostAddress();
        return r;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        AppServer s = new AppServer();
        s.start(port);
        System.out.println("app server on " + s.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
