/*
 * Downloads one URL to info.filePath on its own thread, resuming from an existing partial file
 * with an HTTP Range request when it can. The listener receives onProgress after each chunk, then
 * either onComplete with the path or onError with a code chosen by the failing branch. cancel()
 * only sets a flag that the read loop checks between chunks.
 */
package com.dalsabex.download;

import android.os.Environment;

import com.dalsabex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends Thread
{
    private String storageDir;
    private HttpURLConnection connection;
    private long downloadedBytes = 0;
    private FileOutputStream outputStream;

    private DownloadInfo info;
    private DownloadListener listener;

    /**
     * Volatile because cancel() writes it from another thread while run() polls it.
     */
    public volatile boolean stopped = false;

    public DownloadTask(DownloadInfo info, DownloadListener listener)
    {
        this.info = info;
        this.listener = listener;
        downloadedBytes = 0;
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public void run()
    {
        try
        {
            URL url = new URL(info.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);

            File file = new File(info.filePath);
            if(file.exists()) {
                long fileSize = file.length();
                // An empty file, or one larger than the size in info, is deleted and fetched from
                // scratch. Because totalSize defaults to 0, a nonempty file with totalSize still 0
                // also meets this test, so resuming needs a positive or negative totalSize.
                if(fileSize==0L || (info.totalSize>=0 && fileSize > info.totalSize)) {
                    downloadedBytes = 0;
                    info.resumable = false;
                    file.delete();
                } else {
                    info.resumable = true;
                    downloadedBytes = file.length();
                }
            }
            // The file is already complete, for example 1000 of 1000 bytes on disk, so onComplete
            // is reported without sending a request.
            if(info.totalSize>0 && downloadedBytes==info.totalSize){
                if(this.listener != null) {
                    this.listener.onComplete(info.filePath);
                }
                return;
            }

            if(info.resumable && downloadedBytes!=0)
            {
                connection.addRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            }

            int code = connection.getResponseCode();
            // A 206 is accepted only while info.resumable is set. A 200 means the whole body is
            // coming, so the offset drops to 0 and the file is overwritten rather than appended.
            if (code == HttpURLConnection.HTTP_OK ||
                    (code == HttpURLConnection.HTTP_PARTIAL && info.resumable)) {
                if (code == HttpURLConnection.HTTP_OK) {
                    info.resumable = false;
                    downloadedBytes = 0;
                }
                long totalBytes = connection.getContentLength();
                if(info.resumable) {
                    // Here the content length covers only the rest: 400 bytes on disk plus a 206
                    // of 600 gives a totalSize of 1000.
                    info.totalSize = downloadedBytes + totalBytes;
                } else {
                    info.totalSize = totalBytes;
                }

                // Free space is checked against the bytes still to come; a shortage reports error
                // 1 before the file is opened.
                if(!Utils.hasAvailableStorage(storageDir, totalBytes)){
                    if(this.listener != null) {
                        this.listener.onError(1);
                    }
                    return;
                }

                outputStream = new FileOutputStream(info.filePath, info.resumable);
                InputStream inputStream = connection.getInputStream();
                int readBytes;
                byte[] buff = new byte[4096];
                while (!stopped) {
                    readBytes = inputStream.read(buff);
                    if(readBytes==-1) {
                        if(this.listener != null)
                        {
                            //Downloaded apk file size is equal to content size, or the size is unknown, means the download has been finished
                            if(downloadedBytes==info.totalSize || totalBytes < 0) {
                                listener.onComplete(info.filePath);
                                return;
                            }
                            // A stream that ends short of a known total, for example at 700 of
                            // 1000 bytes, reports error 2.
                            listener.onError(2);
                        }
                        return;
                    }
                    outputStream.write(buff, 0, readBytes);
                    downloadedBytes += readBytes;
                    if(this.listener != null) {
                        this.listener.onProgress(downloadedBytes, info.totalSize);
                    }
                }
                if(this.listener != null) {
                    listener.onError(4);
                }
            } else {
                if(listener != null) {
                    // Any status other than 200, or a 206 while resumable is false, reports 3.
                    listener.onError(3);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (this.listener != null)
            {
                this.listener.onError(2);
            }
        } finally {
            // Runs on every exit path, including the early returns, so the file is flushed and
            // closed and the connection released.
            if(outputStream!=null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream  = null;
            }
            if(connection!=null) {
                connection.disconnect();
            }
        }
    }

    public void cancel() {
        stopped = true;
    }

}
