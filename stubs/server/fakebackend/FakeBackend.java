package fakebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The fake backend: one HTTPS server on 127.0.0.1:443 (or -Dfakebackend.port) answering for every host in
 * stubs/server/hosts with target/server.jks (or -Dfakebackend.keystore). Its state is a map of collections seeded
 * from data.json; each endpoint computes its reply from the request and that state. OTP codes and mails are printed
 * to the console; /_pos/&lt;action&gt; does what the person at the other end does. Image paths get a plain PNG.
 */
public class FakeBackend {
    private static final String TAG = "[fake-backend]";
    private static final char[] PASS = "changeit".toCharArray();

    /** One endpoint: takes the request fields (query and body) and returns the reply object. */
    public interface Endpoint {
        Map<String, Object> handle(Map<String, Object> req);
    }

    private static FakeBackend running;

    private final HttpsServer server;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Map<String, Endpoint> posActions = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private final byte[] png = placeholderPng(64, 64);
    final Random random = new Random();
    private Map<String, List<Map<String, Object>>> data;

    /** Starts the server once; later calls return the running one. */
    public static synchronized FakeBackend start() {
        if (running == null) {
            try {
                running = new FakeBackend(Integer.getInteger("fakebackend.port", 443),
                        System.getProperty("fakebackend.keystore", "target/server.jks"));
            } catch (Exception e) {
                throw new IllegalStateException("fake backend did not start: " + e, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
            log("stopped");
        }
    }

    private FakeBackend(int port, String keystore) throws Exception {
        reset();
        MemberApi.register(this);
        ContentApi.register(this);
        PayApi.register(this);
        CardApi.register(this);
        FcmApi.register(this);
        GiftApi.register(this);
        EpayApi.register(this);

        KeyStore ks = KeyStore.getInstance(new File(keystore), PASS);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // the address the hosts file gives the app's hosts (127.0.0.1 in stubs/server/hosts)
        server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("www.shop.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        log("listening on https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Reseeds the state from data.json and forgets sent codes and mails. */
    public synchronized void reset() {
        data = new HashMap<>();
        for (Map.Entry<String, Object> e : Json.parseObject(readData()).entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object o : (List<?>) e.getValue()) rows.add(copy(o));
            data.put(e.getKey(), rows);
        }
        otps.clear();
        mails.clear();
    }

    /** A collection of the state (created empty when missing). */
    public synchronized List<Map<String, Object>> rows(String collection) {
        return data.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    /** The first row of a collection whose field equals the value, or null. */
    public synchronized Map<String, Object> find(String collection, String field, String value) {
        for (Map<String, Object> row : rows(collection)) {
            if (value != null && value.equals(str(row, field))) return row;
        }
        return null;
    }

    /** Registers the endpoint for a path ("/TinTinAppServlet/...") or for host + path. */
    public void route(String path, Endpoint endpoint) {
        routes.put(path, endpoint);
    }

    /** Registers what a person at the other end does, reached as /_pos/&lt;name&gt; or through pos(). */
    public void posAction(String name, Endpoint endpoint) {
        posActions.put(name, endpoint);
    }

    /** Runs a /_pos action with the given arguments and returns its reply as JSON text. */
    public synchronized String pos(String action, Map<String, Object> args) {
        Endpoint e = posActions.get(action);
        return Json.write(e == null ? reply("404", "沒有這個動作: " + action) : e.handle(args));
    }

    /** The last OTP code sent for the key (member number or phone), or null. */
    public synchronized String lastOtp(String key) {
        return otps.get(key);
    }

    /** Every mail sent so far, as printed. */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    /** Makes a 6-digit code, keeps it under each key and prints it as the SMS the phone gets. */
    synchronized String sendOtp(String tel, String... keys) {
        String code = String.format("%06d", random.nextInt(1000000));
        otps.put(tel, code);
        for (String k : keys) otps.put(k, code);
        log("SMS to " + tel + ": 您的驗證碼為 " + code);
        return code;
    }

    synchronized void sendMail(String to, String subject, String body) {
        String mail = "To: " + to + "\nSubject: " + subject + "\n\n" + body;
        mails.add(mail);
        log("MAIL\n" + mail);
    }

    // ---- helpers for the endpoints ----

    public static Map<String, Object> reply(String error, String description) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", error);
        r.put("description", description);
        return r;
    }

    public static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Object row) {
        return new LinkedHashMap<>((Map<String, Object>) row);
    }

    static void log(String msg) {
        System.out.println(TAG + " " + msg);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
                send(ex, 200, "image/png", png);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> req = parseRequest(ex.getRequestURI().getRawQuery(), body);
            Map<String, Object> rep;
            synchronized (this) {
                Endpoint e = path.startsWith("/_pos/") ? posActions.get(path.substring(6))
                        : routes.getOrDefault(host + path, routes.get(path));
                if (e == null) {
                    log("no endpoint for " + ex.getRequestMethod() + " " + host + path);
                    send(ex, 404, "text/plain; charset=UTF-8", "no endpoint".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                try {
                    rep = e.handle(req);
                } catch (RuntimeException x) {
                    x.printStackTrace();
                    rep = reply("500", x.toString());
                    rep.put("exception", "Exception");
                }
            }
            String json = Json.write(rep);
            log(host + path + " " + body + " -> " + json);
            send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Query parameters, then the body: a JSON object, or URL-encoded name=value pairs as a form post sends them. */
    private static Map<String, Object> parseRequest(String query, String body) {
        Map<String, Object> req = new LinkedHashMap<>();
        if (query != null) {
            for (String p : query.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) req.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String b = body.trim();
        if (b.startsWith("{")) {
            req.putAll(Json.parseObject(b));
        } else if (!b.isEmpty()) {
            for (String p : b.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) req.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return req;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String readData() {
        try (InputStream in = FakeBackend.class.getResourceAsStream("/data.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("data.json not readable: " + e, e);
        }
    }

    /** A plain grey RGB PNG of the given size. */
    private static byte[] placeholderPng(int w, int h) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w * 3; x++) raw.write(0xCC);
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = body.length;
        out.writeBytes(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
