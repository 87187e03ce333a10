/*
 * Shows the list of dance games in a leanback grid. onCreate downloads the list JSON while a
 * loading bar is shown. On success, downloadListFinished reads danceList.json from the save folder
 * and parses it with Gson into a DanceListBean that feeds GameListAdapter. checkDownload then
 * caches each entry's JSON, and checkLocalMp4 follows the video URL inside each JSON to download
 * the video as well. A click opens DanceGamePlayActivity only once that entry's JSON file exists.
 * The screen also shows a start-up ad overlay with a three-second countdown, starts an ad-image
 * refresh, and shows a download progress dialog driven by EventBus messages received between
 * onStart and onStop. Pressing back twice quickly exits.
 */
package com.fenteria.dance.dancedetector.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.widget.VerticalGridView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dyhdyh.widget.loadingbar.LoadingBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenteria.dance.dancedetector.R;
import com.fenteria.dance.dancedetector.bean.DanceListBean;
import com.fenteria.dance.dancedetector.bean.DetectorInfoBean;
import com.fenteria.dance.dancedetector.utils.DisplayUtil;
import com.fenteria.dance.dancedetector.utils.DownloadUtil;
import com.fenteria.dance.dancedetector.utils.LoadDataUtils;
import com.fenteria.dance.dancedetector.utils.update.AdvertiseImageManager;
import com.fenteria.dance.dancedetector.utils.update.UpdateAdImageTask;
import com.fenteria.dance.dancedetector.utils.update.UpdateChecker;
import com.fenteria.dance.dancedetector.utils.update.UpdateMessageEvent;
import com.fenteria.dance.dancedetector.view.GameListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameListActivity extends Activity implements GameListAdapter.OnItemClickListener {

    private static final String TAG = "dance_LaunchActivity";
    private DanceListBean infoBean;
    private GameListAdapter gameListAdapter;

    private VerticalGridView mVGridView;
    /**
     * Position of the last clicked grid item.
     */
    private int mSelectedJson = 0;
    private FrameLayout mLoadingFl;
    private Handler handler = new Handler();

    Timer timer = new Timer();

    private RelativeLayout advertiseView;
    private TextView adTextView;
    private ImageView imageView;
    /**
     * Seconds left on the ad overlay; the timer task counts it down.
     */
    private int timeCount = 3;
    /**
     * Timer tasks run on the timer's own thread, so view changes are posted to the UI thread.
     * Started with a 1000 ms delay and 1000 ms period: 3 becomes 2 at 1 s and 1 at 2 s; at 3 s it
     * reaches 0, the overlay is hidden and the timer is cancelled.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeCount--;
                    if (timeCount <= 0) {
                        timer.cancel();
                        advertiseView.setVisibility(View.GONE);
                    }
                    adTextView.setText(timeCount + " 秒后进入");
                }
            });
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);
        mVGridView = findViewById(R.id.vg_gridView);
        mVGridView.addItemDecoration(new SimpleDividerDecoration(this));
        mLoadingFl = findViewById(R.id.fl_loading);
        downloadList();
        UpdateChecker.checkForDialog(this);

        advertiseView = findViewById(R.id.advertisement);
        adTextView = findViewById(R.id.advertisement_text);
        imageView = findViewById(R.id.advertisement_image);
        showNewAdImageFromServer();
        timer.schedule(task, 1000, 1000);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start infoBean is still null because the list is fetched asynchronously, so
        // this does nothing. Later starts retry any JSON or video that is still missing.
        checkDownload();
        testSize();
        // Registration lasts only until onStop, so update events arriving while the screen is
        // hidden are not delivered here.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateMessageEvent event) {
        // "start" replaces any open dialog with a new 0–100 horizontal bar, "update" moves the
        // bar, and any other message closes it.
        if (event.message.equals("start")) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(GameListActivity.this);
            //设置进度条样式为水平
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("正在下载apk");
            //设置进度条不明确模式
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.show();
        } else if (event.message.equals("update")) {
            if (progressDialog != null) {
                progressDialog.setProgress(event.progress);
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private ProgressDialog progressDialog;

    private void testSize() {
        Log.d(TAG, "testSize: getScreenHeight:" + DisplayUtil.getScreenHeight(this));
        Log.d(TAG, "testSize: getScreenWidth:" + DisplayUtil.getScreenWidth(this));
        Log.d(TAG, "testSize: getDisplayDensity:" + DisplayUtil.getDisplayDensity(this));
        Log.d(TAG, "testSize: dp2px100:" + DisplayUtil.dp2px(this, 100));
        Log.d(TAG, "testSize: px2dp100:" + DisplayUtil.px2dp(this, 100));
        Log.d(TAG, "testSize: px2sp100:" + DisplayUtil.px2sp(this, 100));
        Log.d(TAG, "testSize: sp2px100:" + DisplayUtil.sp2px(this, 100));
    }

    /**
     * Each call shows the loading bar again, including retries from the failure dialog.
     */
    private void downloadList() {
        String downloadUrl = "https://dance.example/list/danceList.json";
        LoadingBar.show(mLoadingFl);
        mLoadingFl.setVisibility(View.VISIBLE);
        DownloadUtil.getInstance().download(downloadUrl, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                try {
                    // Waits 2 s on the thread that calls the listener before the list is shown on
                    // the UI thread.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "onDownloadSuccess: ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadListFinished(true);
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                Log.d(TAG, "onDownloading: ");
            }

            @Override
            public void onDownloadFailed() {
                Log.d(TAG, "onDownloadFailed: ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadListFinished(false);
                    }
                });
            }
        });
    }

    private void downloadListFinished(boolean isSuccess) {
        mLoadingFl.setVisibility(View.GONE);
        LoadingBar.cancel(mLoadingFl);
        // On failure, the retry button calls downloadList again, which restarts the whole fetch.
        if (!isSuccess) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                    .setTitle("下载失败")
                    .setMessage("请稍候重试")
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            downloadList();
                        }
                    }).setCancelable(true);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            // Reads back the downloaded list under this fixed name in DownloadUtil's save folder.
            String fileName = "danceList.json";

            File filePath = new File(DownloadUtil.getInstance().getSaveDir(), fileName);
            String infoStr = null;
            try {
                BufferedReader br = new BufferedReader(new FileReader(filePath));
                StringBuffer sb = new StringBuffer();
                String readline;
                // readLine drops line breaks. JSON allows them only as whitespace between tokens,
                // so joining the lines keeps the content parseable.
                while ((readline = br.readLine()) != null) {
                    sb.append(readline);
                }
                br.close();
                infoStr = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "downloadListFinished: " + infoStr);

            Gson gson = new Gson();
            // If reading failed, infoStr is null and Gson returns null; content that is not JSON,
            // such as an error page, counts the same. The grid then stays empty and no retry
            // dialog appears.
            try {
                infoBean = gson.fromJson(infoStr, DanceListBean.class);
            } catch (JsonSyntaxException e) {
                infoBean = null;
            }

            if (infoBean != null) {
                Log.d(TAG, "parseData: " + infoBean.toString());
                // The grid rows come from getList, while clicks and downloads index getPathList at
                // the same position, so both arrays must line up.
                gameListAdapter = new GameListAdapter(this, infoBean.getList());
                gameListAdapter.setOnItemClickListener(this);
                mVGridView.setAdapter(gameListAdapter);
                checkDownload();
            }
        }
    }

    /**
     * 从网络读取：json和视频文件进行下载
     */
    private void checkDownload() {
        if (infoBean != null) {
            String[] pathList = infoBean.getPathList();
            // Each listed JSON URL is either downloaded or, if already saved, checked for its
            // video.
            for (String path : pathList) {
                downloadJson(path);
            }
        }
    }

    /**
     * json数据本地化
     *
     * @param downloadUrl
     */
    private void downloadJson(final String downloadUrl) {
        Log.d(TAG, "downloadJson: " + downloadUrl);
        // The local file is named by DownloadUtil.getNameFromUrl. If it already exists, the
        // download is skipped and the video check runs directly.
        final String fileName = DownloadUtil.getInstance().getNameFromUrl(downloadUrl);
        File filePath = new File(DownloadUtil.getInstance().getSaveDir(), fileName);
        if (filePath.exists()) {
            checkLocalMp4(downloadUrl);
        } else {
            DownloadUtil.getInstance().download(downloadUrl, new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess() {
                    //下载完成判断是否视频文件存在，不存在进行下载
                    checkLocalMp4(downloadUrl);
                }

                @Override
                public void onDownloading(int progress) {

                }

                // Failures are dropped here. The next onStart retries through checkDownload.
                @Override
                public void onDownloadFailed() {

                }
            });
        }
    }

    /**
     * 打开或者本地更新任何json后，对 json中视频文件检测和下载
     *
     * @param downloadUrl json在网络中的名字
     */
    private void checkLocalMp4(String downloadUrl) {
        // Only files ending in "json" are parsed. When the video URL inside one is missing
        // locally, downloadJson is reused to fetch the video. When that finishes, this method runs
        // on the video's name, which does not end in "json", so the chain stops there.
        String fileName = DownloadUtil.getInstance().getNameFromUrl(downloadUrl);

        File filePath = new File(DownloadUtil.getInstance().getSaveDir(), fileName);
        if (filePath.exists()) {
            Log.d(TAG, "downloadJson: 文件存在" + filePath.getAbsolutePath());
            if (fileName.endsWith("json")) {
                DetectorInfoBean mInfoBean = LoadDataUtils.loadDetectorInfo(this, filePath);
                if (mInfoBean != null && mInfoBean.getInfo().getName().startsWith("http")) {
                    //名字为mp4的http路径时，本地没有该视频则下载
                    String mp4Path = mInfoBean.getInfo().getName();
                    // Example: a video name of "a/b/song.mp4" is looked up as "song.mp4" in the
                    // save folder.
                    mp4Path = mp4Path.substring(mp4Path.lastIndexOf("/") + 1);
                    File vPath = new File(DownloadUtil.getInstance().getSaveDir(), mp4Path);
                    if (!vPath.exists()) {
                        downloadJson(mInfoBean.getInfo().getName());
                    }
                }
            }


        }
    }

    /**
     * gridView item单击事件
     *
     * @param view
     * @param position
     */
    @Override
    public void onItemClick(View view, int position) {
        mSelectedJson = position;
        // This numeric name is used only for a negative position; otherwise the last segment of
        // the listed path replaces it.
        String fileName = mSelectedJson + "";
        if (mSelectedJson >= 0) {
            String[] pathList = infoBean.getPathList();
            String path = pathList[mSelectedJson];
            Log.d(TAG, "onClick: " + path);
            // Example: "list/x/song1.json" gives "song1.json", the name DanceGamePlayActivity then
            // resolves in the same save folder.
            fileName = path.substring(path.lastIndexOf("/") + 1);
        }
        File filePath = new File(DownloadUtil.getInstance().getSaveDir(), fileName);
        Log.d(TAG, "onItemClick: json" + filePath.getAbsolutePath());
        // An entry whose JSON is still downloading shows a toast instead of opening the player.
        if (filePath.exists()) {
            //进入播放界面
            Intent intent = new Intent(this, DanceGamePlayActivity.class);
            intent.putExtra("json", fileName);
            intent.putExtra("cover", infoBean.getList().get(position).getCovorPath());
            startActivity(intent);
        } else {
            Toast.makeText(GameListActivity.this, "正在下载，请稍候！", Toast.LENGTH_LONG).show();
        }
    }


    private boolean existsCamera() {
        Camera tmpCamera;
        try {
            tmpCamera = Camera.open(0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Camera.Parameters parameters = tmpCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        tmpCamera.release();
        if (supportedPreviewSizes == null) {
            return false;
        } else {
            for (Camera.Size size : supportedPreviewSizes) {
                Log.d(TAG, "existsCamera: Size:" + size.width + "*" + size.height);
            }
            return true;
        }
    }


    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * hint.
     */
    long firstTime = 0;//记录第一次按下时间

    /**
     * 2秒内按两次返回键退出程序
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: event:" + event);
        Log.d(TAG, "onKeyDown:getAction:" + event.getAction());
        Log.d(TAG, "onKeyDown:getDeviceId:" + event.getDeviceId());

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            long secondTime = System.currentTimeMillis();
            // Example: a press at 10000 stores 10000; a second press at 11500 (1500 ms later)
            // finishes and exits the process. A second press at 12500 only shows the hint again
            // and restarts the window.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = System.currentTimeMillis();
                return true;
            } else {
                finish();
                System.exit(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    //显示启动广告图片，并从服务器更新广告图片
    public void showNewAdImageFromServer() {
        // Shows the stored ad bitmap if there is one, otherwise the bundled drawable.
        Bitmap imageBitmap = AdvertiseImageManager.getAdvertiseImageBitmap();
        if (imageBitmap != null) {
            imageView.setImageBitmap(imageBitmap);
        } else {
            imageView.setBackgroundResource(R.drawable.advertisement);
        }

        UpdateAdImageTask task = new UpdateAdImageTask(this, false, new UpdateAdImageTask.GetImageSuccessCallBack() {
            @Override
            public void getAdImageUrl(int error, String imageUrl) {
                // Only an error code of 0 starts fetching the image at the returned URL. Nothing
                // in this method puts the fetched image on the screen.
                if (error == 0) {
                    AdvertiseImageManager.AdvertiseImageTask mTask = new AdvertiseImageManager.AdvertiseImageTask(imageUrl);
                    mTask.execute();
                }

            }
        });
        task.execute();

    }

}
