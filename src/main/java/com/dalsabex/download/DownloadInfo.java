/*
 * Describes one download; DownloadTask rewrites resumable and totalSize while running.
 */
package com.dalsabex.download;

public class DownloadInfo {
    public String url;
    public String filePath;
    public boolean resumable;
    public long totalSize;
}
