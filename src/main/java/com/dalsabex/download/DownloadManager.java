/*
 * Keeps one process-wide registry of running download threads keyed by URL, and builds the local
 * .apk path a download should be written to.
 */
package com.dalsabex.download;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

public class DownloadManager {
    private static DownloadManager instance;

    private static final String downloadDir = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * A second start with the same URL replaces the entry, so cancel then reaches only the newest
     * task.
     */
    private HashMap<String, DownloadTask> tasks;

    private DownloadManager() {
        tasks = new HashMap<String, DownloadTask>();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void start(DownloadInfo info, DownloadListener listener) {
        DownloadTask task = new DownloadTask(info, listener);
        task.start();
        tasks.put(info.url, task);
    }

    /**
     * Cancel only raises the task's stop flag, which the thread checks at its next loop pass.
     */
    public void cancel(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            task.cancel();
            tasks.remove(url);
        }
    }

    public String getFilePath(String url){
        File dir = new File(downloadDir + "/dalsabex/download");
        if(!dir.exists()){
            dir.mkdirs();
        }

        // The name runs from the last slash up to a later '?', or to the end otherwise, keeping
        // the leading slash, which File resolves under dir. For example, .../game.apk?v=2 gives
        // game.apk, and .../get?id=5 gives get.apk.
        int slashIndex = url.lastIndexOf("/");
        int quesMark = url.indexOf("?");
        //without ?
        String fileName = "";
        if (quesMark != -1 && quesMark > slashIndex) {
            fileName = url.substring(slashIndex, quesMark);
        } else {
            fileName = url.substring(slashIndex);
        }

        File file;
        if (fileName.length() > 4 && fileName.endsWith(".apk")) {
            file = new File(dir, fileName);
        } else {
            file = new File(dir, fileName + ".apk");
        }

        return file.getAbsolutePath();
    }

}
