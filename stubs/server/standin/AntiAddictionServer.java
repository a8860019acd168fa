package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the anti-addiction server (https://antiaddictionsdk.example/), which can't be had:
 * a small working replacement. It answers api/init, api/submitReal, api/collection/preCharge,
 * api/collection/postCharge, api/collection/onLineTime and api/logout with {code, msg, data}.
 * Requests are the SDK's params as JSON in the FennemexCodec encoding (the stubs/native codec,
 * business type 1), signed with its digest; a wrong sign is refused. Per sourceUid it keeps the
 * identity (0 tourist; from a valid id number's birth date: 2 adult at 18 or more, else 1 minor),
 * minutes played and money charged, and decides from them: remaining minutes and verify against
 * the tourist and the daily minor limit, no charges for tourists, and per-charge and monthly caps
 * for minors. Its business config comes from a small settings file
 * (stubs/server/antiaddiction.properties) that a run or test may replace.
 */
public class AntiAddictionServer {
    private static final String[] COMMON_KEYS = {"businessId", "sourceUid", "userType", "channelId", "gameId",
            "gameVcode", "sdkVcode", "ss", "pf", "device", "osName", "osVersion", "udid", "local", "emu", "language"};
    private static final Map<String, String[]> SIGN_KEYS = new HashMap<>();

    static {
        SIGN_KEYS.put("api/init", new String[]{"realName", "certificateNo", "certificateType", "verifyStatus", "birthday", "age", "isAdult"});
        SIGN_KEYS.put("api/submitReal", new String[]{"realName", "certificateNo", "certificateType"});
        SIGN_KEYS.put("api/collection/preCharge", new String[]{"chargeAmount"});
        SIGN_KEYS.put("api/collection/postCharge", new String[]{"chargeAmount"});
        SIGN_KEYS.put("api/collection/onLineTime", new String[]{"onLineTimeMinutes"});
        SIGN_KEYS.put("api/logout", new String[0]);
    }

    private final Properties settings;
    private final HttpServer server;
    private final Map<String, Player> players = new HashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private static class Player {
        int identity;
        int age;
        int touristMinutes;
        int minutesToday;
        String day = "";
        double chargedThisMonth;
        String month = "";
    }

    public AntiAddictionServer(Properties settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public AntiAddictionServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The endpoints requested, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        received.add(path);
        JsonObject reply;
        try {
            String body = new String(PlatformServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject params = JsonParser.parseString(decode(body)).getAsJsonObject();
            if (!SIGN_KEYS.containsKey(path)) {
                reply = result(404, "not found", null);
            } else if (!sign(path, params).equals(value(params, "sign"))) {
                reply = result(401, "签名错误", null);
            } else {
                synchronized (players) {
                    reply = answer(path, params);
                }
            }
        } catch (Exception e) {
            reply = result(400, "bad request", null);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, JsonObject params) {
        String uid = value(params, "sourceUid");
        Player player = players.get(uid);
        if (player == null) {
            player = new Player();
            players.put(uid, player);
        }
        rollOver(player);
        switch (path) {
            case "api/init": {
                String certificateNo = value(params, "certificateNo");
                if (!certificateNo.isEmpty() && ageOf(certificateNo) >= 0) {
                    identify(player, certificateNo);
                }
                JsonObject data = new JsonObject();
                data.addProperty("uid", uid);
                data.addProperty("identityStatus", player.identity);
                data.add("businessConfig", businessConfig());
                data.add("onlineTimeResult", onlineTimeResult(player));
                JsonObject rule = new JsonObject();
                rule.addProperty("underageLimitTip", settings.getProperty("underageLimitTip", ""));
                data.add("globalRuleConfigTO", rule);
                return result(200, "success", data);
            }
            case "api/submitReal": {
                String certificateNo = value(params, "certificateNo");
                if (value(params, "realName").isEmpty() || ageOf(certificateNo) < 0) {
                    return result(402, "实名信息验证失败", null);
                }
                if (player.identity == 2) {
                    return result(425, "已实名认证为成年人", null);
                }
                identify(player, certificateNo);
                JsonObject online = onlineTimeResult(player);
                JsonObject data = new JsonObject();
                data.addProperty("identityStatus", player.identity);
                data.addProperty("verify", online.get("verify").getAsInt());
                data.addProperty("tip", online.get("tip").getAsString());
                return result(200, "success", data);
            }
            case "api/collection/preCharge":
                return result(200, "success", preCharge(player, Double.parseDouble(value(params, "chargeAmount"))));
            case "api/collection/postCharge":
                player.chargedThisMonth += Double.parseDouble(value(params, "chargeAmount"));
                return result(200, "success", new JsonObject());
            case "api/collection/onLineTime": {
                int minutes = Integer.parseInt(value(params, "onLineTimeMinutes"));
                if (player.identity == 0) {
                    player.touristMinutes += minutes;
                } else {
                    player.minutesToday += minutes;
                }
                return result(200, "success", onlineTimeResult(player));
            }
            default:
                return result(200, "success", null);
        }
    }

    private JsonObject preCharge(Player player, double amount) {
        String tip = "";
        if (player.identity == 0) {
            tip = "游客不可充值，请完成实名登记";
        } else if (player.identity == 1) {
            int single = player.age < 16 ? 50 : 100;
            int monthly = player.age < 16 ? 200 : 400;
            if (player.age < 8) {
                tip = "未满8周岁的用户不能充值";
            } else if (amount > single) {
                tip = "未成年人单次充值不能超过" + single + "元";
            } else if (player.chargedThisMonth + amount > monthly) {
                tip = "未成年人每月充值不能超过" + monthly + "元";
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("verify", tip.isEmpty() ? 1 : 0);
        data.addProperty("identityStatus", player.identity);
        data.addProperty("tip", tip);
        return data;
    }

    private JsonObject onlineTimeResult(Player player) {
        int remain = 0;
        String tip = "";
        if (player.identity == 0) {
            remain = intSetting("touristMinutes") - player.touristMinutes;
            tip = settings.getProperty("touristLimitTip", "");
        } else if (player.identity == 1) {
            remain = intSetting("minorMinutes") - player.minutesToday;
            tip = settings.getProperty("underageLimitTip", "");
        }
        boolean verify = player.identity == 2 || remain > 0;
        JsonObject result = new JsonObject();
        result.addProperty("verify", verify ? 1 : 0);
        result.addProperty("tip", verify ? "" : tip);
        result.addProperty("identityStatus", player.identity);
        result.addProperty("remainOnLineTimeMinutes", Math.max(remain, 0));
        return result;
    }

    private JsonObject businessConfig() {
        JsonObject config = new JsonObject();
        for (String key : new String[]{"realNameStatus", "touristLimitHandle", "enableGlobalTouristOnline",
                "enableGlobalTouristCharge", "enableGlobalUnderageOnline", "enableGlobalUnderageCharge",
                "enableUnderageOnlineTip", "enableTouristOnlineTip"}) {
            config.addProperty(key, intSetting(key));
        }
        config.addProperty("touristLimitTip", settings.getProperty("touristLimitTip", ""));
        return config;
    }

    private static void identify(Player player, String certificateNo) {
        player.age = ageOf(certificateNo);
        player.identity = player.age >= 18 ? 2 : 1;
    }

    /** Whole years since the birth date in the id number; -1 when it holds no real date. */
    static int ageOf(String id) {
        String birth;
        if (id.length() == 18) {
            birth = id.substring(6, 14);
        } else if (id.length() == 15) {
            birth = "19" + id.substring(6, 12);
        } else {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setLenient(false);
        Calendar born = Calendar.getInstance();
        try {
            born.setTime(format.parse(birth));
        } catch (Exception e) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        if (born.after(now)) {
            return -1;
        }
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        if (month < 0 || month == 0 && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    private static void rollOver(Player player) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        if (!day.equals(player.day)) {
            player.day = day;
            player.minutesToday = 0;
        }
        if (!day.substring(0, 6).equals(player.month)) {
            player.month = day.substring(0, 6);
            player.chargedThisMonth = 0;
        }
    }

    private int intSetting(String key) {
        return Integer.parseInt(settings.getProperty(key, "0").trim());
    }

    private static String value(JsonObject params, String key) {
        JsonElement element = params.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonObject result(int code, String msg, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("msg", msg);
        if (data != null) {
            result.add("data", data);
        }
        return result;
    }

    /** The signature the SDK computes: the codec's digest of the common values, then the endpoint's. */
    private static String sign(String path, JsonObject params) {
        long h = 0xcbf29ce484222325L ^ 1;
        String[] keys = SIGN_KEYS.get(path);
        String[] all = new String[COMMON_KEYS.length + keys.length];
        System.arraycopy(COMMON_KEYS, 0, all, 0, COMMON_KEYS.length);
        System.arraycopy(keys, 0, all, COMMON_KEYS.length, keys.length);
        for (int i = 0; i < all.length; i++) {
            String v = value(params, all[i]);
            if (i >= COMMON_KEYS.length && v.length() > 100) {
                v = v.substring(0, 100);
            }
            for (byte b : v.getBytes(StandardCharsets.UTF_8)) {
                h ^= b & 0xFF;
                h *= 0x100000001b3L;
            }
            h ^= 0x1F;
            h *= 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    /** Undoes the codec: hex digits, each byte XORed with the key stream of business type 1. */
    private static String decode(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int key = (i * 31 + 17 + 0x5A) & 0xFF;
            bytes[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) ^ key);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
