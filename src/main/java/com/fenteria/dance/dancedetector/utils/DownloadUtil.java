/*
 * A lazily created singleton. download starts a new thread for each call and saves the URL's file
 * in the public download folder, named after the URL's last path segment. It streams into a part
 * file for that thread, reports progress only when the whole percent changes, and then puts the
 * part file in place of the target. getSaveImageDir and cleanImageFile handle a separate
 * app-specific images folder.
 */
package com.fenteria.dance.dancedetector.utils;

import android.os.Environment;
import android.util.Log;

import com.fenteria.dance.dancedetector.app.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches files into the download folder, where every screen looks for a dance's json and video.
 */
public class DownloadUtil {
    private static final String TAG = "dance_DownloadUtil";
    private static DownloadUtil instance;

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    /**
     * synchronized stops two threads that call at the same time from each creating their own
     * instance.
     */
    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public File getSaveDir() {
        File dir = Environment.getExternalStoragePublicDirectory("/download/");
        // The result of mkdirs is ignored because it returns false when the folder already exists,
        // which is the usual case.
        dir.mkdirs();
        return dir;
    }

    /**
     * The photos of the current game.
     */
    public File getSaveImageDir() {
        // Depends on MyApplication.onCreate having run, because getInstance returns null before
        // that.
        File dir = MyApplication.getInstance().getExternalFilesDir("images");
        dir.mkdirs();
        return dir;
    }

    public void cleanImageFile() {
        // Only plain files are removed: delete fails on a subfolder that isn't empty, and that
        // subfolder stays. listFiles gives null when the folder can't be listed.
        File[] files = getSaveImageDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public String getNameFromUrl(String url) {
        // Returns everything after the last slash, including any query string. A path ending in
        // /a/b.apk gives b.apk, and a string with no slash is returned whole because lastIndexOf
        // gives -1.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Fetches url into getSaveDir() under its last path segment, replacing an older copy. The
     * listener is called on the download thread; a failed download leaves nothing under that name
     * but an older copy.
     */
    public void download(final String url, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(getSaveDir(), getNameFromUrl(url));
                // Each download has its own part file, so two downloads of one url don't clash.
                File part = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        // -1 when the server sends no length.
                        long total = connection.getContentLengthLong();
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            long sum = 0;
                            int lastProgress = 0;
                            int n;
                            // Reported once before any data arrives, so a listener gets a first
                            // value even when the length is unknown and the percent never changes.
                            listener.onDownloading(0);
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                                sum += n;
                                // The multiplication is done in long, so large files can't
                                // overflow: 3 of 4 MB read gives 75. With an unknown length the
                                // percent stays at 0, and no further progress calls are made.
                                int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                                // Each whole percent is reported once, not once per 8 KB read.
                                if (progress != lastProgress) {
                                    lastProgress = progress;
                                    listener.onDownloading(progress);
                                }
                            }
                        }
                    } finally {
                        // Runs whether the status check or the copy succeeds or fails.
                        connection.disconnect();
                    }
                    // An older copy is deleted before the rename. If either step fails, the result
                    // is turned into an IOException, so the part file is removed below and the
                    // download is reported as failed.
                    if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                        throw new IOException("can't write " + target);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download: " + url, e);
                    // The target is left as it was, unless the older copy was already deleted
                    // above.
                    part.delete();
                    listener.onDownloadFailed();
                    return;
                }
                // Called outside the try and skipped after the return, so onDownloadFailed and
                // onDownloadSuccess are never both called for one download.
                listener.onDownloadSuccess();
            }
        }).start();
    }
}
