package com.dalsabex.download;

/**
 * Progress and outcome of one download. onError codes: 1 not enough storage, 2 network or
 * incomplete download, 3 the server refused the request, 4 cancelled.
 */
public interface DownloadListener {
    /**
     * Reported while the download runs; the listener is given the downloaded count next to the
     * total.
     */
    void onProgress(long downloaded, long total);

    void onComplete(String filePath);

    /**
     * The code takes one of the four values listed above.
     */
    void onError(int code);
}
