/*
 * Runs as an AsyncTask. onPreExecute may show a loading dialog, doInBackground GETs the version
 * JSON relative to Constants.UPDATE_URL, and onPostExecute compares its version code with the
 * build's. A newer version is offered either as a notification whose tap opens GameListActivity,
 * or as a dialog whose button calls downloadApk. The APK is saved through DownloadUtil, progress
 * is posted on the default EventBus as UpdateMessageEvent, and a finished file is opened with a
 * FileProvider URI. fetch and resolve are also used by the ad-image classes in this package.
 */
package com.fenteria.dance.dancedetector.utils.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.fenteria.dance.dancedetector.BuildConfig;
import com.fenteria.dance.dancedetector.activity.GameListActivity;
import com.fenteria.dance.dancedetector.utils.DownloadUtil;
import com.fenteria.dance.dancedetector.utils.loadingbar.LoadingUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the version info from the update server; a newer version is offered with a dialog or a
 * notification, and its APK is downloaded and handed to the package installer.
 */
class CheckUpdateTask extends AsyncTask<Void, Void, String> {
    /**
     * A relative path, so resolve places it under Constants.UPDATE_URL.
     */
    static final String VERSION_PATH = "update/version.json";
    private static final String CHANNEL_ID = "update";

    /**
     * Set only when mShowProgressDialog is true. Otherwise it stays null, which closeDialog
     * ignores.
     */
    private Dialog dialog;
    private Context mContext;
    /**
     * Compared with Constants.TYPE_NOTIFICATION; any other value shows the dialog.
     */
    private int mType;
    private boolean mShowProgressDialog;

    CheckUpdateTask(Context context, int type, boolean showProgressDialog) {
        this.mContext = context;
        this.mType = type;
        this.mShowProgressDialog = showProgressDialog;
    }

    /**
     * GETs url, which may be given relative to Constants.UPDATE_URL.
     */
    static byte[] fetch(String url) throws IOException {
        // An absolute url is used as given, and a relative one is joined to UPDATE_URL.
        HttpURLConnection connection = (HttpURLConnection) resolve(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The whole body is held in memory. The APK is downloaded through DownloadUtil
            // instead, which streams it to disk.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    static URL resolve(String url) throws IOException {
        return new URL(new URL(Constants.UPDATE_URL), url);
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgressDialog) {
            dialog = LoadingUtil.createLoadingDialog(mContext, "正在检查新版本");
        }
    }

    @Override
    protected String doInBackground(Void... args) {
        try {
            // Any network error becomes null, so onPostExecute does nothing apart from closing the
            // dialog.
            return new String(fetch(VERSION_PATH), "UTF-8");
        } catch (IOException e) {
            Log.e(Constants.TAG, "check update: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog is closed first, so it goes away on every outcome, including a failed check.
        LoadingUtil.closeDialog(dialog);
        if (result == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(result);
            // getInt throws when the key is missing, which ends in the catch below. An equal or
            // lower code means there is no update.
            if (obj.getInt(Constants.APK_VERSION_CODE) <= BuildConfig.VERSION_CODE) {
                return;
            }
            // optString gives an empty string when the text is missing, but getString on the next
            // line throws when there is no download URL.
            String content = obj.optString(Constants.APK_UPDATE_CONTENT);
            String apkUrl = obj.getString(Constants.APK_DOWNLOAD_URL);
            // The URL is read before this branch, so a reply without it shows nothing on either
            // path, even though the notification doesn't use it.
            if (mType == Constants.TYPE_NOTIFICATION) {
                showNotification(content);
            } else {
                // The APK URL is resolved against UPDATE_URL here, so the version JSON may give it
                // as a relative path.
                showDialog(content, resolve(apkUrl).toString(), obj.optBoolean(Constants.APK_FORCE_UPDATE));
            }
        } catch (Exception e) {
            Log.e(Constants.TAG, "parse version info: " + e);
        }
    }

    private void showDialog(String content, final String apkUrl, boolean forceUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle("发现新版本")
                .setMessage(content)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        downloadApk(apkUrl);
                    }
                });
        // A forced update has no second button and can't be cancelled with back or a tap outside.
        // Pressing the positive button still closes it.
        if (forceUpdate) {
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * Its tap opens the list screen, which checks again with the dialog.
     */
    private void showNotification(String content) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). Creating a channel again
        // with the same id only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "更新", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(mContext, GameListActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("发现新版本")
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // With a fixed id of 0, a later notice replaces the earlier one instead of adding another.
        manager.notify(0, notification);
    }

    /**
     * Posts "start", then "update" with the percent, then "finish" or "failed"; a finished APK
     * opens in the package installer.
     */
    private void downloadApk(String apkUrl) {
        final EventBus bus = EventBus.getDefault();
        // Built the same way DownloadUtil names its target, so it points at the file the download
        // will produce.
        final File apkFile = new File(DownloadUtil.getInstance().getSaveDir(), DownloadUtil.getInstance().getNameFromUrl(apkUrl));
        // Posted before the download thread starts, so start always comes before any update.
        bus.post(new UpdateMessageEvent("start", 0));
        DownloadUtil.getInstance().download(apkUrl, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                // The listener runs on the download thread, and EventBus delivers there unless a
                // subscriber's thread mode says otherwise. The installer is started on the main
                // thread through a Handler.
                bus.post(new UpdateMessageEvent("finish", 100));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        installApk(apkFile);
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                bus.post(new UpdateMessageEvent("update", progress));
            }

            @Override
            public void onDownloadFailed() {
                bus.post(new UpdateMessageEvent("failed", 0));
            }
        });
    }

    private void installApk(File apkFile) {
        // The authority must match a FileProvider declared for the package name plus
        // .fileprovider, with paths that cover the download folder; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a context that isn't an activity, and the read grant lets
        // the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }
}
