package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game platform's server (https://*.gamehub.example), a game's server that can't
 * be had. It speaks the TY SDK's protocol: /Xieshang/baseInfo and /Xieshang/clientNum hand out
 * the device credential; every other request carries the credential id ("cv") and the common
 * params plus the command arrays, AES-encrypted under the credential, and is answered by the
 * command in index 0 of the first array. Values come from the request; the game page address and
 * the newest app version come from a small settings file (stubs/server/platform.properties).
 * An unknown credential id gets an empty reply, which makes the client fetch a new credential.
 */
public class PlatformServer {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final SecureRandom random = new SecureRandom();
    private final Properties settings;
    private final HttpServer server;
    private final Map<String, String> credentialKeys = new ConcurrentHashMap<>();
    private final Map<String, String> deviceKeys = new ConcurrentHashMap<>();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> platformUsers = new ConcurrentHashMap<>();
    private final List<JsonArray> received = Collections.synchronizedList(new ArrayList<JsonArray>());
    private int credentialRequests;
    private int nextUserId = 10001;

    public PlatformServer(Properties settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static Properties loadSettings(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    public PlatformServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The command arrays received, in order (the first array of each request). */
    public List<JsonArray> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized int credentialRequests() {
        return credentialRequests;
    }

    /** Forgets every device credential, as after a restart of the platform. */
    public void forgetCredentials() {
        deviceKeys.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String reply;
        try {
            if (path.equals("/pay")) {
                reply = "<html><body>订单 " + exchange.getRequestURI().getQuery() + "</body></html>";
            } else if (path.startsWith("/Xieshang/")) {
                reply = credential(path, body);
            } else {
                reply = command(exchange, body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private String credential(String path, String body) throws Exception {
        String key = body.substring(0, 16);
        String iv = body.substring(16, 32);
        JsonArray request = JsonParser.parseString(decrypt(key, iv, body.substring(32))).getAsJsonArray();
        JsonArray reply = new JsonArray();
        if (path.equals("/Xieshang/baseInfo")) {
            synchronized (this) {
                credentialRequests++;
            }
            String id = "c" + randomString(8);
            String credentialKey = randomString(24);
            credentialKeys.put(id, credentialKey);
            reply.add(id);
            reply.add(credentialKey);
            reply.add(request.get(0).getAsString());
        } else {
            String credentialKey = credentialKeys.get(request.get(0).getAsString());
            if (credentialKey == null) {
                return "";
            }
            String cv = randomString(12);
            deviceKeys.put(cv, md5(credentialKey).substring(8, 24));
            reply.add("");
            reply.add(cv);
        }
        return encrypt(key, iv, reply.toString());
    }

    private String command(HttpExchange exchange, String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String key = form.get("cv") == null ? null : deviceKeys.get(form.get("cv"));
        String data = form.get("data");
        if (key == null || data == null || data.length() <= 16) {
            return "";
        }
        JsonArray all = JsonParser.parseString(decrypt(key, data.substring(0, 16), data.substring(16))).getAsJsonArray();
        JsonArray common = all.get(0).getAsJsonArray();
        JsonArray request = all.get(1).getAsJsonArray();
        received.add(request);
        JsonArray reply = answer(exchange, common, request, all.size() > 2 ? all.get(2).getAsJsonArray() : null);
        String iv = randomString(16);
        return iv + encrypt(key, iv, reply.toString());
    }

    private JsonArray answer(HttpExchange exchange, JsonArray common, JsonArray request, JsonArray extra) {
        String cmd = str(request, 0);
        switch (cmd) {
            case "ab":
            case "ar":
            case "as":
            case "bd":
                return array("", "1");
            case "ac":
                return array("", randomString(16), String.valueOf(System.currentTimeMillis() / 1000));
            case "ad":
                return update(str(common, 9));
            case "ae":
                return passwordLogin(request);
            case "af":
                return platformLogin(request, extra);
            case "bf":
                return antiIndulgence(request);
            case "bm":
                return productPayment(request);
            case "ea":
                String host = exchange.getRequestHeaders().getFirst("Host");
                return array("", "http://" + host + "/pay?trade_id=" + str(request, 1) + "&fee=" + str(request, 7));
            default:
                return array("-1", "unknown command " + cmd);
        }
    }

    private JsonArray update(String clientVersion) {
        String version = settings.getProperty("update_version", "");
        if (compareVersions(version, clientVersion) > 0) {
            return array("", settings.getProperty("update_force", "0"), settings.getProperty("update_url", ""),
                    settings.getProperty("update_content", ""), version);
        }
        return array("", "0", "", "", clientVersion);
    }

    private JsonArray passwordLogin(JsonArray request) {
        String user = str(request, 1);
        String password = str(request, 2);
        boolean register = "0".equals(str(request, 3));
        if (user.isEmpty() || password.isEmpty()) {
            return array("-1", "用户名或密码不能为空");
        }
        String[] account;
        synchronized (accounts) {
            account = accounts.get(user);
            if (register) {
                if (account != null) {
                    return array("-1", "用户名已存在");
                }
                account = new String[]{password, newUserId()};
                accounts.put(user, account);
            } else if (account == null || !account[0].equals(password)) {
                return array("-1", "用户名或密码错误");
            }
        }
        return loginReply(account[1], register, str(request, 4), "");
    }

    private JsonArray platformLogin(JsonArray request, JsonArray extra) {
        String openid = str(request, 1);
        if (openid.isEmpty() && extra != null && extra.size() > 0) {
            openid = extra.toString();
        }
        String source = str(request, 2);
        if (openid.isEmpty() || source.isEmpty()) {
            return array("-1", "登录参数错误");
        }
        boolean register;
        String userId;
        synchronized (platformUsers) {
            userId = platformUsers.get(source + "/" + openid);
            register = userId == null;
            if (register) {
                userId = newUserId();
                platformUsers.put(source + "/" + openid, userId);
            }
        }
        return loginReply(userId, register, source, str(request, 3));
    }

    private JsonArray loginReply(String userId, boolean register, String source, String unionid) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        JsonArray reply = array("", userId, md5(userId + time + settings.getProperty("game_secret", "")), time);
        reply.add(register);
        for (String value : new String[]{"", "0", "0", source, settings.getProperty("game_url", ""), unionid, "0"}) {
            reply.add(value);
        }
        return reply;
    }

    private JsonArray antiIndulgence(JsonArray request) {
        String type = str(request, 1);
        String msg;
        if ("1".equals(type)) {
            msg = "您今日的游戏时间已用完，请注意休息";
        } else if ("2".equals(type)) {
            msg = "当前为未成年人禁止游戏时段，请注意休息";
        } else {
            msg = "请合理安排游戏时间，适度游戏益脑，沉迷游戏伤身";
        }
        return array("", msg, "防沉迷提示", type);
    }

    private JsonArray productPayment(JsonArray request) {
        String productId = str(request, 12);
        if (productId.isEmpty()) {
            return array("", "10", "网页支付");
        }
        double price;
        try {
            price = Double.parseDouble(str(request, 7));
        } catch (NumberFormatException e) {
            return array("", "11", "金额错误");
        }
        JsonArray slots = array(str(request, 5), str(request, 5), str(request, 3), str(request, 3), str(request, 4),
                "0", "0", "", str(request, 1), str(request, 6));
        slots.add(1);
        slots.add((int) price);
        slots.add(productId);
        slots.add(str(request, 6));
        slots.add(price);
        slots.add(str(request, 10));
        slots.add(String.valueOf(System.currentTimeMillis() / 1000));
        JsonArray reply = array("", "11");
        reply.add(slots);
        return reply;
    }

    private synchronized String newUserId() {
        return String.valueOf(nextUserId++);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0;
            int q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonArray array, int index) {
        return array != null && index < array.size() && !array.get(index).isJsonNull() ? array.get(index).getAsString() : "";
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    private static String encrypt(String key, String iv, String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String key, String iv, String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
