/*
 * Runs anti-addiction POSTs on a cached thread pool and delivers each outcome to a
 * GsonHttpCallback on the main looper. submit snapshots the current IHttpExecutor, whose post
 * returns the body text or throws; a body goes to onResponse for parsing, and any exception
 * becomes onFailure with ERROR_NETWORK. The default executor uses HttpURLConnection and applies
 * route to every address, while a replacement set through setHttpExecutor receives the unrouted
 * url.
 */
package com.dorrevik.antiaddiction.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorrevik.antiaddiction.net.GsonHttpCallback;
import com.dorrevik.antiaddiction.net.IHttpExecutor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>请求在后台线程执行，结果回到主线程（回调会弹出对话框）。</p>
 * The system property "antiaddiction.server" (such as http://127.0.0.1:8081) replaces the scheme,
 * host and port of the address the SDK names.
 */
public class HttpHelper {
    public static final String SERVER_PROPERTY = "antiaddiction.server";

    /**
     * Eagerly created singleton; all callers share its pool, handler and current executor.
     */
    private static final HttpHelper INSTANCE = new HttpHelper();

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by setHttpExecutor; a null argument leaves the current one in place.
     */
    private IHttpExecutor httpExecutor = new UrlConnectionExecutor();

    public static HttpHelper getInstance() {
        return INSTANCE;
    }

    public void setHttpExecutor(IHttpExecutor executor) {
        if (executor != null) {
            httpExecutor = executor;
        }
    }

    public void submit(final String url, final Map<String, String> headers, final String params, final GsonHttpCallback<?> callback) {
        // Captured before queuing, so a later setHttpExecutor affects only requests submitted
        // after it.
        final IHttpExecutor executor = httpExecutor;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null params string makes the default executor throw on getBytes, which
                    // reaches the callback as ERROR_NETWORK.
                    final String body = executor.post(url, headers, params);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                } catch (final Exception e) {
                    LogUtil.d("HttpHelper", "request failed " + url + " " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Non-200 statuses also land here because post throws for them, so
                            // ERROR_NETWORK covers both transport and HTTP status failures; the
                            // message may be null.
                            callback.onFailure(GsonHttpCallback.ERROR_NETWORK, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    static String route(String url) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        URL origin = new URL(url);
        URL base = new URL(server);
        return new URL(base.getProtocol(), base.getHost(), base.getPort(), origin.getFile()).toString();
    }

    private static class UrlConnectionExecutor implements IHttpExecutor {
        @Override
        public String post(String url, Map<String, String> headers, String body) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(route(url)).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Set before the caller's headers, so a Content-Type entry in the map replaces
                // this one.
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new Exception("http " + code);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                return bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }
}
