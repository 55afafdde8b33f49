package fakebackend;

import static fakebackend.FakeBackend.str;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The storage-ticket result socket: wss on port 7443 (or -Dfakebackend.wsport) at /TinTinAppServlet/websocket, with
 * the fake backend's certificate. A screen sends its member number and RSA public key ("rsakey", with the checksum of
 * its fields); the server answers a new AES key and IV, each encrypted with that key ("aeskey"). What the cashier then
 * does for the member (pay, pickup) goes to the member's open sockets as AES/CBC text.
 */
final class EcdtSocket extends WebSocketServer {
    private static final String PATH = "/TinTinAppServlet/websocket";
    private static final char[] PASS = "changeit".toCharArray();

    private static EcdtSocket running;
    private static FakeBackend backend;
    private final SecureRandom random = new SecureRandom();

    /** What the server knows of one socket once the keys are exchanged. */
    private static final class Session {
        String mberno;
        byte[] key;
        byte[] iv;
    }

    private EcdtSocket(InetSocketAddress address) {
        super(address);
    }

    /** Starts the socket server once, on the address the app's hosts have; it serves the given backend's members. */
    static synchronized void start(FakeBackend fb) {
        backend = fb;
        if (running != null) return;
        try {
            KeyStore ks = KeyStore.getInstance(new File(System.getProperty("fakebackend.keystore", "target/server.jks")), PASS);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            running = new EcdtSocket(new InetSocketAddress(InetAddress.getByName("app-server.example"),
                    Integer.getInteger("fakebackend.wsport", 7443)));
            running.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
            running.setReuseAddr(true);
            running.setDaemon(true);
            running.start();
        } catch (Exception e) {
            throw new IllegalStateException("socket did not start: " + e, e);
        }
    }

    /** Sends {"error":"200","type":type,"data":data} to each of the member's sockets that has its keys. */
    static void push(String mberno, String type, Map<String, Object> data) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("error", "200");
        msg.put("type", type);
        msg.put("data", data);
        String text = Json.write(msg);
        int sent = 0;
        if (running != null) {
            for (WebSocket ws : running.getConnections()) {
                Session s = ws.getAttachment();
                if (s == null || s.key == null || !s.mberno.equals(mberno)) continue;
                try {
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(s.key, "AES"), new IvParameterSpec(s.iv));
                    ws.send(Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8))));
                    sent++;
                } catch (Exception e) {
                    FakeBackend.log("socket: " + e);
                }
            }
        }
        FakeBackend.log("socket to " + mberno + " (" + sent + " open): " + text);
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        if (!PATH.equals(handshake.getResourceDescriptor())) ws.close(1008, "no such socket");
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        try {
            Map<String, Object> req = Json.parseObject(text);
            if (!"rsakey".equals(str(req, "request"))) {
                ws.send(Json.write(FakeBackend.reply("400", "不明的request")));
                return;
            }
            // the checksum as the app makes it: SHA-256 of the values in key order, "data" as org.json writes it
            @SuppressWarnings("unchecked")
            String key = str((Map<String, Object>) req.get("data"), "key");
            Map<String, Object> fields = new TreeMap<>(req);
            fields.remove("checksum");
            fields.put("data", "{\"key\":\"" + key.replace("/", "\\/") + "\"}");
            StringBuilder sb = new StringBuilder();
            for (Object v : fields.values()) sb.append(v);
            StringBuilder sum = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8)))
                sum.append(String.format("%02x", b));
            String mberno = str(req, "mberno");
            if (!sum.toString().equals(str(req, "checksum")) || backend.find("members", "mberno", mberno) == null) {
                ws.send(Json.write(FakeBackend.reply("401", "驗證失敗")));
                return;
            }
            Session s = new Session();
            s.mberno = mberno;
            s.key = new byte[16];
            s.iv = new byte[16];
            random.nextBytes(s.key);
            random.nextBytes(s.iv);
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, pub);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("aeskey", Base64.getEncoder().encodeToString(rsa.doFinal(s.key)));
            data.put("iv", Base64.getEncoder().encodeToString(rsa.doFinal(s.iv)));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("request", "aeskey");
            reply.put("data", data);
            ws.setAttachment(s);
            ws.send(Json.write(reply));
            FakeBackend.log("socket: keys for " + mberno);
        } catch (Exception e) {
            FakeBackend.log("socket: " + e);
            ws.send(Json.write(FakeBackend.reply("400", "格式錯誤")));
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        FakeBackend.log("socket: " + e);
    }

    @Override
    public void onStart() {
        FakeBackend.log("socket listening on wss://" + getAddress().getAddress().getHostAddress() + ":" + getPort() + PATH);
    }
}
