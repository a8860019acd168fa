/*
 * Runs DownloadManager against a JDK HttpServer on a random localhost port. The server picks its
 * behaviour from the request path: a 404, a body cut off after 10 bytes, a 206 ranged reply, a
 * chunked reply or a slowed reply used for cancelling. Each download waits up to 20 seconds on the
 * listener's latch, which onComplete or onError releases, then checks the file bytes or the error
 * code. Free space is set through ShadowStatFs, so a download can be made to fail for lack of
 * room.
 */
package com.dalsabex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** DownloadManager against a file server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * 20000 bytes holding i*7 cut to a byte, so an offset slip in a resumed or chunked copy shows
     * as a mismatch.
     */
    private static final byte[] APK = new byte[20000];
    private HttpServer server;
    private String base;
    /**
     * Written on the server thread and read on the test thread, hence volatile.
     */
    private volatile String lastRange;

    static {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) (i * 7);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // 50000 free blocks leave room for the 20000-byte file whatever the block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        lastRange = exchange.getRequestHeaders().getFirst("Range");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/short.apk")) {
                exchange.sendResponseHeaders(200, APK.length);
                out.write(APK, 0, 10);
                out.flush();
                // Sending 10 of the promised 20000 bytes and then throwing ends the exchange
                // early, so the client sees a truncated body.
                throw new IllegalStateException("the server drops the connection");
            } else if (lastRange != null && !path.equals("/norange.apk")) {
                // For the header bytes=5000- every non-digit is stripped, giving 5000, and the
                // reply is 206 with the remaining 15000 bytes.
                int from = Integer.parseInt(lastRange.replaceAll("\\D", ""));
                exchange.sendResponseHeaders(206, APK.length - from);
                out.write(APK, from, APK.length - from);
            } else {
                // A length of 0 makes HttpServer use chunked encoding, so /chunked.apk declares no
                // size.
                exchange.sendResponseHeaders(200, path.equals("/chunked.apk") ? 0 : APK.length);
                // 20 slices of 1000 bytes, each flushed, give repeated progress callbacks; with
                // the sleep, /slow.apk takes about two seconds.
                for (int i = 0; i < APK.length; i += 1000) {
                    out.write(APK, i, 1000);
                    out.flush();
                    if (path.equals("/slow.apk")) {
                        sleep(100);
                    }
                }
            }
        } catch (java.io.IOException e) {
            // the client went away
        }
    }

    @Test
    public void startDownloadsTheFileToItsPath() throws Exception {
        String url = base + "/files/game.apk?v=2";
        Listener listener = download(url, -1);
        // The saved file must match byte for byte, and the last reported total must equal the
        // declared length.
        assertArrayEquals(APK, Files.readAllBytes(new File(listener.completed).toPath()));
        assertEquals(APK.length, listener.lastTotal);

        listener = download(base + "/chunked.apk", -1);
        assertArrayEquals(APK, Files.readAllBytes(new File(listener.completed).toPath()));
    }

    @Test
    public void partialFileIsResumedWithARangeRequestOrReplacedByAFullReply() throws Exception {
        // /resume.apk answers 206 from offset 5000, while /norange.apk ignores Range and sends all
        // 20000 bytes with 200. That full reply must replace the 5000 partial bytes, not be
        // appended to them.
        for (String name : new String[] {"/resume.apk", "/norange.apk"}) {
            String url = base + name;
            File file = new File(DownloadManager.getInstance().getFilePath(url));
            file.delete();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(APK, 0, 5000);
            }
            // A known total stops the helper from deleting the partial file first.
            download(url, APK.length);
            assertEquals("bytes=5000-", lastRange);
            assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void cancelStopsTheTaskWithCode4() throws Exception {
        final String url = base + "/slow.apk";
        new File(DownloadManager.getInstance().getFilePath(url)).delete();
        Listener listener = new Listener() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Cancels from the first progress callback, while the slow body is still arriving.
                DownloadManager.getInstance().cancel(url);
            }
        };
        start(url, -1, listener);
        assertEquals(4, listener.error);
    }

    @Test
    public void errorCodesForStorageTruncatedBodyAndRefusedRequest() throws Exception {
        // Expected codes are 3 for the 404, 2 for the truncated body, and 1 once only a single
        // free block is left.
        assertEquals(3, download(base + "/missing", -1).error);
        assertEquals(2, download(base + "/short.apk", -1).error);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        assertEquals(1, download(base + "/big.apk", -1).error);
    }

    @Test
    public void filePathDropsTheQueryAndEndsInApk() {
        assertTrue(DownloadManager.getInstance().getFilePath("http://h/a/game.apk?x=1").endsWith("/dalsabex/download/game.apk"));
        assertTrue(DownloadManager.getInstance().getFilePath("http://h/a/file").endsWith("/dalsabex/download/file.apk"));
    }

    private Listener download(String url, long totalSize) throws Exception {
        // A negative total marks a fresh download, so any file left by an earlier test is removed
        // first.
        if (totalSize < 0) {
            new File(DownloadManager.getInstance().getFilePath(url)).delete();
        }
        return start(url, totalSize, new Listener());
    }

    private Listener start(String url, long totalSize, Listener listener) throws Exception {
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        info.filePath = DownloadManager.getInstance().getFilePath(url);
        info.totalSize = totalSize;
        DownloadManager.getInstance().start(info, listener);
        assertTrue(listener.done.await(20, TimeUnit.SECONDS));
        return listener;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fields are volatile because callbacks may run off the test thread; the latch opens on the
     * first completion or error.
     */
    static class Listener implements DownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String completed;
        volatile int error;
        volatile long lastTotal;

        @Override
        public void onProgress(long downloaded, long total) {
            lastTotal = total;
        }

        @Override
        public void onComplete(String filePath) {
            completed = filePath;
            done.countDown();
        }

        @Override
        public void onError(int code) {
            error = code;
            done.countDown();
        }
    }
}
