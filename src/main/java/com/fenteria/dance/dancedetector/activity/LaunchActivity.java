/*
 * Launcher screen that downloads a dance list with the system DownloadManager, fills a spinner
 * with the dance names, and opens the game or playback screen for the chosen dance. onCreate wires
 * the buttons and spinner and starts the list download. The broadcast receiver waits for that one
 * task, checkDownloadStatus confirms it succeeded, and downloadListFinished parses the file with
 * Gson into infoBean, fills the spinner and calls downloadJson for every path. downloadJson
 * enqueues any file not yet in the public download directory. For a json file already there, it
 * also fetches the file its info name points to when that name is an http URL. infoBean and
 * mSelectedJson are shared by the spinner listener and startWithSelectedJson.
 */
package com.fenteria.dance.dancedetector.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenteria.dance.dancedetector.R;
import com.fenteria.dance.dancedetector.bean.DanceListBean;
import com.fenteria.dance.dancedetector.bean.DetectorInfoBean;
import com.fenteria.dance.dancedetector.utils.LoadDataUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LaunchActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "dance_" + LaunchActivity.class.getSimpleName();

    /**
     * Set in downloadList; checkDownloadStatus uses it, so downloadList must have run before any
     * completion broadcast is handled.
     */
    private DownloadManager downloadManager;
    /**
     * Id of the latest list download; each downloadList call replaces it, and the receiver reacts
     * only to this id.
     */
    private long mTaskId;
    private EditText mEt_json;
    private Spinner spinner1;
    /**
     * Null until the list file parses. The spinner shows getNameList() as is, but position p uses
     * getPathList()[p - 1], so position 2 maps to path index 1.
     */
    private DanceListBean infoBean;

    /**
     * Spinner position; 0 means no downloaded dance is chosen.
     */
    private int mSelectedJson = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        findViewById(R.id.btn_startGame).setOnClickListener(this);
        findViewById(R.id.btn_playVideo).setOnClickListener(this);
        findViewById(R.id.btn_cvTest).setOnClickListener(this);
        findViewById(R.id.btn_ballGame).setOnClickListener(this);
        findViewById(R.id.btn_loadData).setOnClickListener(this);
        findViewById(R.id.btn_lizi).setOnClickListener(this);
        findViewById(R.id.btn_lizigame).setOnClickListener(this);
        mEt_json = findViewById(R.id.et_video);

        spinner1 = findViewById(R.id.spinner1);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedJson = position;
                // Position 0, or a list not yet loaded, downloads nothing. Otherwise downloadJson
                // only enqueues when the file is missing, so reselecting an item is cheap.
                if (infoBean != null && position > 0) {
                    String[] pathList = infoBean.getPathList();
                    String path = pathList[mSelectedJson - 1];
                    Log.d(TAG, "setOnItemSelectedListener: " + path);
                    downloadJson(path);
                }
                Log.d(TAG, "onItemSelected: " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The list is fetched again on every launch of this screen.
        downloadList();

    }

    /**
     * Fires for every completed-download broadcast, including the per-path downloads; only the
     * list task's own completion is checked.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Completions of the per-path downloads carry other ids and are ignored here.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mTaskId) {
                checkDownloadStatus();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * A stale local copy is deleted first so that the file downloadListFinished reads is the fresh
     * one. The receiver is registered after the task is enqueued.
     */
    private void downloadList() {
        String downloadUrl = "https://files.example/dance/danceList.json";
        String fileName = "danceList.json";

        File file = Environment.getExternalStoragePublicDirectory("/download/");
        File filePath = new File(file, fileName);
        if (filePath.exists()) {
            filePath.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setDestinationInExternalPublicDir("/download/", fileName);

        downloadManager =  (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);//系统下载服务
        mTaskId = downloadManager.enqueue(request);
        this.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void checkDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);
        // Looks up only the row for mTaskId; only STATUS_SUCCESSFUL goes on to parse the list, and
        // every other status just logs.
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Log.d(TAG, "checkDownloadStatus: 下载暂停");
                case DownloadManager.STATUS_PENDING:
                    Log.d(TAG, "checkDownloadStatus: 下载延迟");
                case DownloadManager.STATUS_RUNNING:
                    Log.d(TAG, "checkDownloadStatus: 正在下载");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.d(TAG, "checkDownloadStatus: 下载完成");
                    downloadListFinished();
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.d(TAG, "checkDownloadStatus: 下载失败");
                    break;
                default:
                    break;
            }
        }
        // The cursor is closed whether or not a row was found.
        c.close();
    }

    /**
     * Reads the whole list file line by line and joins the lines without separators, which is
     * harmless for JSON. If reading fails, infoStr stays null.
     */
    private void downloadListFinished() {
        String fileName = "danceList.json";
        File file = Environment.getExternalStoragePublicDirectory("/download/");
        File filePath = new File(file, fileName);

        String infoStr = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String readline = "";
            StringBuffer sb = new StringBuffer();
            while ((readline = br.readLine()) != null) {
                sb.append(readline);
            }
            br.close();
            infoStr = sb.toString();
            System.out.println("读取成功：" + infoStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "downloadListFinished: " + infoStr);
        Gson gson = new Gson();
        // An unreadable file, or content that is not JSON, leaves nothing to show.
        try {
            infoBean = gson.fromJson(infoStr, DanceListBean.class);
        } catch (JsonSyntaxException e) {
            infoBean = null;
        }
        if (infoBean == null) {
            return;
        }
        Log.d(TAG, "parseData: " + infoBean.toString());
        // The spinner is filled only after a successful parse, so until then onItemSelected sees
        // infoBean as null.
        String[] mItems = infoBean.getNameList();
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
                mItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);

        String[] pathList = infoBean.getPathList();
        // Every listed dance is fetched up front; files already present are not fetched again, but
        // their referenced files are checked.
        for (String downloadUrl : pathList) {
            downloadJson(downloadUrl);
        }
    }

    /**
     * The local file name is the text after the last '/', so ".../dance/a.json" is saved as
     * "a.json" in the public download directory.
     */
    private void downloadJson(String downloadUrl) {
        Log.d(TAG, "downloadJson: " + downloadUrl);
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        File file = Environment.getExternalStoragePublicDirectory("/download/");
        File filePath = new File(file, fileName);
        if (filePath.exists()) {
            if (fileName.endsWith("json")) {
                DetectorInfoBean mInfoBean = LoadDataUtils.loadDetectorInfo(this, filePath);
                if (mInfoBean != null) {
                    // When the detector info names an http URL, that file is stored under its own
                    // last path segment. The recursive call runs only when that file is missing,
                    // so it always reaches the enqueue branch below.
                    if (mInfoBean.getInfo().getName().startsWith("http")) {
                        String mp4Path = mInfoBean.getInfo().getName();
                        mp4Path = mp4Path.substring(mp4Path.lastIndexOf("/") + 1);
                        File vPath = new File(file, mp4Path);
                        if (!vPath.exists()) {
                            downloadJson(mInfoBean.getInfo().getName());
                        }
                    }
                }
            }
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setDestinationInExternalPublicDir("/download/", fileName);

        // The returned id is discarded, so this download never triggers checkDownloadStatus.
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);//系统下载服务
        downloadManager.enqueue(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_startGame:
                startWithSelectedJson(DanceGameActivity.class);
                break;
            case R.id.btn_playVideo:
                startWithSelectedJson(DanceGamePlayActivity.class);
                break;
            case R.id.btn_loadData:
                downloadList();
                break;
        }
    }

    /**
     * Opens the screen with the chosen dance's json file name, as GameListActivity does; position
     * 0 passes none, so the bundled default dance plays.
     */
    private void startWithSelectedJson(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        if (infoBean != null && mSelectedJson > 0) {
            String path = infoBean.getPathList()[mSelectedJson - 1];
            // Only the file name is passed on, so the path ".../b.json" becomes the extra
            // "b.json".
            intent.putExtra("json", path.substring(path.lastIndexOf("/") + 1));
        }
        startActivity(intent);
    }
}
