/*
 * Replacement for the mail servers (stand-in, runs on this machine): one small HTTP server on loopback that answers
 * every call the app makes to its own servers (sign-in, cgi-bin mail API, api/v1 API, registration, tokens, avatars,
 * attachments, push settings) from an in-memory mailbox seeded from mailserver-data.json; also the ad showcase (sections
 * from showcase-data.json, statistics kept) and the install tracker (events kept).
 */
package ru.pelraro.stub.mailserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every request on one loopback HTTP server run by four daemon threads. handle turns each
 * exchange into a Req, route picks a handler by path (attachment mode, cgi-bin, api/v1, a provider
 * host prefix, fixed paths, the tracker, the showcase, else a public file), and the returned Res
 * is written back, with 404 for null and 500 for a RuntimeException. caller finds the account from
 * the Mpop cookie, then token, then access_token, then the Authorization header. reset swaps the
 * whole MailStore, so code that needs it reads the field into a local first. On a busy port, start
 * asks a server with the same pid to let go, then retries every 50 ms up to 20 times.
 */
public class MailServer {

    public static final int DEFAULT_PORT = 18089;
    static final String DATA_PATH = "stubs/ru/pelraro/stub/mailserver/mailserver-data.json";
    static final String SHOWCASE_PATH = "stubs/ru/pelraro/stub/mailserver/showcase-data.json";
    /** Asked by a start() of another class loader of the same JVM (pid must match): this server stops. */
    private static final String RELEASE = "/mailserver-release";

    private static MailServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private volatile MailStore store;
    private final LegacyApi legacy = new LegacyApi(this);
    private final TornadoApi tornado = new TornadoApi(this);
    final ProviderApi providers = new ProviderApi(this);

    private MailServer(int port) throws IOException {
        store = loadStore();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "mailserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /**
     * Starts the server once (port from -Dmailserver.port, default 18089) and returns it; later calls return the same.
     * Robolectric loads this class again in its own class loader: when the port is held by the server of another class
     * loader of this same JVM, that server is asked to let go and this one takes over (a server of another process is
     * left alone, and start fails).
     */
    public static synchronized MailServer start() {
        if (running == null) {
            int port = Integer.getInteger("mailserver.port", DEFAULT_PORT);
            for (int attempt = 0; running == null; attempt++) {
                try {
                    running = new MailServer(port);
                } catch (IOException e) {
                    if (attempt >= 20 || (attempt == 0 && !askToRelease(port))) {
                        throw new IllegalStateException("mail server cannot start on port " + port + " (in use by another process?)", e);
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return running;
    }

    /** Asks the server on the port to stop if it belongs to this JVM; true when it did. */
    private static boolean askToRelease(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + RELEASE + "?pid=" + ProcessHandle.current().pid()).openConnection();
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    private void shutdown() {
        http.stop(0);
        executor.shutdown();
    }

    /** The running server, or null. */
    public static synchronized MailServer get() {
        return running;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public MailStore store() {
        return store;
    }

    /**
     * The account a request speaks for: the Mpop cookie, an mpop token ({@code token=}) or an OAuth access token
     * ({@code access_token=} or an Authorization header). Null when none of them is valid.
     */
    MailStore.Account caller(Req req) {
        MailStore s = store;
        MailStore.Account account = s.bySession(req.cookies.get("Mpop"));
        if (account == null) {
            account = s.byMpopToken(req.param("token"));
        }
        if (account == null) {
            account = s.byAccessToken(req.param("access_token"));
        }
        String authorization = req.header("Authorization");
        if (account == null && authorization != null && authorization.indexOf(' ') > 0) {
            account = s.byAccessToken(authorization.substring(authorization.indexOf(' ') + 1).trim());
        }
        return account;
    }

    /** Drops all changes and sessions: the mailboxes are as in the data file again. */
    public void reset() {
        store = loadStore();
    }

    private static MailStore loadStore() {
        String path = System.getProperty("mailserver.data");
        File file = dataFile(path != null ? path : DATA_PATH);
        try {
            return new MailStore(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("mail server data " + file + " cannot be read", e);
        }
    }

    private static File dataFile(String path) {
        File file = new File(path);
        return !file.isAbsolute() && !file.exists() ? new File(System.getProperty("user.dir"), file.getPath()) : file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (RELEASE.equals(exchange.getRequestURI().getPath())) {
            boolean same = ("pid=" + ProcessHandle.current().pid()).equals(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(same ? 200 : 403, -1);
            exchange.close();
            if (same) {
                synchronized (MailServer.class) {
                    if (running == this) {
                        running = null;
                    }
                }
                shutdown();
            }
            return;
        }
        try {
            Req req = new Req(exchange);
            Res res;
            try {
                res = route(req);
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = Res.text(500, "server error: " + e);
            }
            if (res == null) {
                res = Res.text(404, "not found: " + req.path);
            }
            for (Map.Entry<String, List<String>> h : res.headers.entrySet()) {
                for (String v : h.getValue()) {
                    exchange.getResponseHeaders().add(h.getKey(), v);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", res.type);
            boolean noBody = "HEAD".equals(req.method) || res.status == 204 || res.status == 304;
            exchange.sendResponseHeaders(res.status, noBody || res.body.length == 0 ? -1 : res.body.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(res.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Res route(Req req) throws IOException {
        String p = req.path;
        if ("attachment".equals(req.param("mode")) && req.param("id") != null) {
            return legacy.attachment(req);
        }
        if (p.startsWith("/cgi-bin/")) {
            return legacy.handle(req, p.substring("/cgi-bin/".length()));
        }
        if (p.startsWith("/api/v1/")) {
            return tornado.handle(req, p.substring("/api/v1/".length()));
        }
        int hostEnd = p.indexOf('/', 1);
        Res provider = hostEnd < 0 ? null : providers.handle(req, p.substring(1, hostEnd), p.substring(hostEnd));
        if (provider != null) {
            return provider;
        }
        switch (p) {
            case "/token":
                return tornado.oauthToken(req);
            case "/pic":
                return tornado.avatar(req);
            case "/mail_filter":
            case "/mail_filter/":
                return tornado.pushIds(req);
            case "/legal/terms":
                return Res.html("<html><body><p>Terms of use of the Mail service.</p></body></html>");
            case "/legal/privacy":
                return Res.html("<html><body><p>Privacy policy of the Mail service.</p></body></html>");
            case "/oauth2_google_token":
            case "/oauth2_outlook_token":
                return legacy.externalToken(req);
            default:
                if (p.startsWith("/mytracker/")) {
                    // the install tracker's endpoint (its host string points here): keeps the event
                    Map<String, String> event = new LinkedHashMap<>();
                    req.params.forEach((name, values) -> event.put(name, values.get(0)));
                    MailStore s = store;
                    synchronized (s) {
                        s.trackerEvents.add(event);
                    }
                    return new Res(204, new byte[0], "text/plain");
                }
                if (p.startsWith("/mobile/")) {
                    return showcase(req, p.substring("/mobile/".length()));
                }
                return legacy.publicFile(p);
        }
    }

    /**
     * The ad showcase (its host string points here): mobile/<slot> answers the sections of showcase-data.json;
     * mobile/icon/<file> an icon; mobile/click/<banner id> redirects to the app's store page; mobile/stat/<kind>/<banner
     * id> keeps a show or click statistic.
     */
    private Res showcase(Req req, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts[0].equals("icon") && parts.length == 2 && parts[1].matches("showcase-[a-z]+\\.png")) {
            return Res.bytes(Files.readAllBytes(dataFile(DATA_PATH).toPath().resolveSibling(parts[1])), "image/png");
        }
        if (parts[0].equals("stat") && parts.length == 3) {
            MailStore s = store;
            synchronized (s) {
                s.showcaseStatistics.add(parts[1] + "/" + parts[2]);
            }
            return new Res(204, new byte[0], "text/plain");
        }
        String sections = new String(Files.readAllBytes(dataFile(SHOWCASE_PATH).toPath()), StandardCharsets.UTF_8).replace("{host}", req.host);
        if (parts[0].equals("click") && parts.length == 2) {
            try {
                JSONArray banners = new JSONObject(sections).getJSONObject("showcase_apps").getJSONArray("banners");
                for (int i = 0; i < banners.length(); i++) {
                    if (banners.getJSONObject(i).getString("bannerID").equals(parts[1])) {
                        return Res.redirect("https://play.google.com/store/apps/details?id=" + banners.getJSONObject(i).getString("bundle_id"));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return null;
        }
        return Res.bytes(sections.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    // ---------------------------------------------------------------- request

    /** One request: path, query and form parameters (repeatable), multipart files, cookies, headers. */
    static class Req {
        final String method;
        final String path;
        final String host;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "localhost:" + exchange.getLocalAddress().getPort();
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = header("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                parseMultipart(body, type);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
            for (String line : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : line.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) {
                        cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                    }
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The first value of a query or form parameter, or null. */
        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String param(String name, String fallback) {
            String v = param(name);
            return v == null ? fallback : v;
        }

        List<String> params(String name) {
            return params.getOrDefault(name, List.of());
        }

        long longParam(String name, long fallback) {
            try {
                return Long.parseLong(param(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        private void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                add(decode(name), decode(value));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(byte[] body, String type) {
            int b = type.indexOf("boundary=");
            if (b < 0) {
                return;
            }
            String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd > 0 && headerEnd < next) {
                    String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                    int dataStart = headerEnd + 4;
                    int dataEnd = next - 2; // CRLF before the delimiter
                    byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
                    String name = attribute(headers, "name");
                    String fileName = attribute(headers, "filename");
                    if (name != null && fileName != null) {
                        Part part = new Part();
                        part.fileName = fileName;
                        part.data = data;
                        for (String line : headers.split("\r\n")) {
                            if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                                part.contentType = line.substring(13).trim();
                            }
                        }
                        files.put(name, part);
                    } else if (name != null) {
                        add(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String name) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                    continue;
                }
                for (String piece : line.split(";")) {
                    String t = piece.trim();
                    if (t.startsWith(name + "=")) {
                        return t.substring(name.length() + 1).replace("\"", "");
                    }
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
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
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static class Part {
        String fileName;
        String contentType = "application/octet-stream";
        byte[] data;
    }

    // ---------------------------------------------------------------- response

    static class Res {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Res json(Object json) {
            return new Res(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Res text(int status, String text) {
            return new Res(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        static Res html(String html) {
            return new Res(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }

        static Res bytes(byte[] data, String type) {
            return new Res(200, data, type);
        }

        static Res redirect(String location) {
            return new Res(302, new byte[0], "text/plain").header("Location", location);
        }

        Res header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }
}
