/*
 * Single enum instance that builds, encrypts and sends the platform's requests with OkHttp. Every
 * request variant goes through buildRequest, which routes the url, makes sure a device credential
 * exists, puts the common params first and encrypts the whole array with AesUtil; the async
 * variants do this on the cached pool and then enqueue. The LoginCallback variant decrypts the
 * reply under the same credential and hands the outcome to the main thread. SdkCache holds the
 * shared state: ids, secret, credential and cached common params.
 */
package com.melrolor.group.callback;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.callback.cipher.AesUtil;
import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.crypto.AppUtil;
import com.melrolor.group.crypto.SdkLog;
import com.melrolor.group.listener.LoginCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's HTTP client. A request posts the common params and the given arrays as one JSON
 * array, AES-encrypted under the device credential ("dev_ck"), with its id ("dev_cv") beside it.
 * An expired credential is fetched again first, off the main thread.
 * The system property "gamehub.server" (such as http://127.0.0.1:8080) replaces the scheme, host
 * and port of the addresses the code names.
 */
public enum ApiClient {
    /**
     * Sole enum constant, giving one shared client, pool and handler.
     */
    API;

    public static final String SERVER_PROPERTY = "gamehub.server";
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Game id, channel id and signing secret all come from SdkCache.getOrLoad by key.
     */
    public String getGameId() {
        return SdkCache.CACHE.getOrLoad("game_id");
    }

    public String getChannelId() {
        return SdkCache.CACHE.getOrLoad("channel_id");
    }

    public String getSignKey() {
        return SdkCache.CACHE.getOrLoad("game_secret");
    }

    /**
     * md5 of the key=value pairs sorted by key, joined with '&', followed by the secret.
     */
    public String sign(JSONObject params, String secret) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(params.optString(key));
        }
        sb.append(secret == null ? "" : secret);
        // For params {b:2, a:1} and secret s the hashed string is a=1&b=2s; a null secret adds
        // nothing, and nested values enter as their JSON text.
        return AppUtil.md5(sb.toString());
    }

    /**
     * The common params that SdkCache.buildUrlParameter cached, or null before it ran.
     */
    public JSONArray getURLParameter() {
        // Parsed afresh on every call; a malformed cached value is logged and treated as absent.
        String value = SdkCache.CACHE.get("url_parameter");
        if (!TextUtils.isEmpty(value)) {
            try {
                return new JSONArray(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONArray getCommonParams() {
        JSONArray params = getURLParameter();
        if (params == null) {
            // Falls back to SdkCache.buildUrlParameter with the initializer's context when nothing
            // is cached or the cached text fails to parse.
            params = SdkCache.CACHE.buildUrlParameter(SdkInitializer.getInstance.getContext());
        }
        return params;
    }

    public Response post(String url, String body) throws IOException {
        // Sends the body as is, without credential, encryption or common params, but still through
        // route.
        Request request = new Request.Builder().url(route(url)).post(RequestBody.create(TEXT, body)).build();
        return client.newCall(request).execute();
    }

    /**
     * Synchronous; must not run on the main thread.
     */
    public Response request(String url, JSONArray... arrays) throws IOException {
        return client.newCall(buildRequest(url, arrays)).execute();
    }

    public void request(final String url, final Callback callback, final JSONArray... arrays) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Request request;
                try {
                    // Building runs on the pool because it may refresh the credential through
                    // PlatformApi.verifyClientNum.
                    request = buildRequest(url, arrays);
                } catch (Exception e) {
                    // Build errors reach onFailure on a pool thread with a null Call, so callbacks
                    // must not rely on the Call.
                    callback.onFailure(null, e instanceof IOException ? (IOException) e : new IOException(e));
                    return;
                }
                // OkHttp runs the callback on its own threads, not the main thread.
                client.newCall(request).enqueue(callback);
            }
        });
    }

    /**
     * Index 1 of a successful reply goes to onLogin, on the main thread; anything else to onError.
     */
    public void request(String url, final LoginCallback callback, JSONArray... arrays) {
        request(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String text = response.body() != null ? response.body().string() : null;
                    // A reply that can't be decrypted gives null, which JSONArray can't parse, so
                    // the catch reports it through onError.
                    final JSONArray result = new JSONArray(AesUtil.decrypt(text));
                    // Success needs element 0 to be an empty string; optString gives empty for a
                    // missing index, so an empty array also counts as success and onLogin gets an
                    // empty string.
                    if ("".equals(result.optString(0))) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLogin(result.optString(1));
                            }
                        });
                    } else {
                        deliverError(callback, result.optString(1));
                    }
                } catch (Exception e) {
                    deliverError(callback, e.getMessage());
                }
            }
        }, arrays);
    }

    private void deliverError(final LoginCallback callback, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every failure reaches onError with code -1 on the main thread, carrying the
                // exception's or server's message.
                callback.onError(-1, message);
            }
        });
    }

    private Request buildRequest(String url, JSONArray... arrays) throws IOException {
        HttpUrl target = route(url);
        // route returns null only for a url OkHttp can't parse.
        if (target == null) {
            throw new IOException("bad url: " + url);
        }
        // Runs before the key is read, so an expired or missing credential is replaced first; if
        // none results, the request fails with IOException.
        ensureCredentials();
        String key = SdkCache.CACHE.get("dev_ck");
        if (TextUtils.isEmpty(key)) {
            throw new IOException("no device credential");
        }
        JSONArray all = new JSONArray();
        // The common params always come first, then each given array in order; for arrays a and b
        // the payload is [common, a, b].
        all.put(getCommonParams());
        if (arrays != null) {
            for (JSONArray array : arrays) {
                all.put(array);
            }
        }
        String data;
        try {
            // AesUtil.encrypt reads dev_ck itself and prefixes a random 16-character IV to the
            // Base64 text.
            data = AesUtil.encrypt(all.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
        RequestBody body = new FormBody.Builder()
                .add("cv", SdkCache.CACHE.get("dev_cv"))
                .add("data", data)
                .build();
        return new Request.Builder().url(target).post(body).build();
    }

    /**
     * Synchronized on the enum, so concurrent requests refresh one at a time and a waiting thread
     * re-checks the cache after the holder finishes.
     */
    private synchronized void ensureCredentials() {
        if (SdkCache.CACHE.isDevTimeExpired() || TextUtils.isEmpty(SdkCache.CACHE.get("dev_ck"))) {
            SdkLog.logDebug("device credential expired");
            PlatformApi.verifyClientNum();
        }
    }

    private static HttpUrl route(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (parsed == null || TextUtils.isEmpty(server)) {
            return parsed;
        }
        HttpUrl base = HttpUrl.parse(server);
        if (base == null) {
            return parsed;
        }
        return parsed.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }
}
