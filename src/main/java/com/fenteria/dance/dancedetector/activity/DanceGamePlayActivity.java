/*
 * Plays one dance video on a TextureView. initData picks the detector-info JSON named by the
 * "json" intent extra from the download save folder, or uses the one-argument
 * LoadDataUtils.loadDetectorInfo when that extra or file is missing. Once the view's
 * SurfaceTexture is available, initPlayer sets up a MediaPlayer that plays the saved copy of the
 * video if it exists and streams a URL if not. Playback starts when the player is prepared;
 * completion, a playback error, a load failure or the back key finish the screen. onStop and the
 * isStopped flag close the screen after the user leaves, and onDestroy releases the player.
 */
package com.fenteria.dance.dancedetector.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.fenteria.dance.dancedetector.R;
import com.fenteria.dance.dancedetector.bean.DetectorInfoBean;
import com.fenteria.dance.dancedetector.utils.DownloadUtil;
import com.fenteria.dance.dancedetector.utils.LoadDataUtils;
import com.fenteria.dance.dancedetector.utils.loadingbar.LoadingUtil;

import java.io.File;
import java.io.IOException;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * 简介：
 * 1.针对某个游戏的开始页面
 * 2.用来播放视频
 */
public class DanceGamePlayActivity extends Activity {

    private String videoPath = "chongerfei.mp4";
    /**
     * Fallback stream address, used only when the info name does not start with "http".
     */
    private String videoUri = "http://media.example/chongerfei912-new.mp4";
    private TextureView mPlayView;
    private MediaPlayer mMediaPlayer;
    private SurfaceTexture mTexture;
    private Surface mSurface;

    private DetectorInfoBean mInfoBean;
    private Dialog loadingDialog;

    public FrameLayout fl_video;
    /**
     * Holds a start time in milliseconds until completion, when it is replaced by the elapsed play
     * time.
     */
    private long startPlayTime = 0l;
    /**
     * True from onStop to the next onStart.
     */
    private boolean isStopped;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance_game_play);
        initLoadingView();
        initData();
        initViews();
    }

    public void initViews() {
        fl_video = findViewById(R.id.fl_video1);
        mPlayView = findViewById(R.id.vv_playView1);
        mPlayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "onSurfaceTextureAvailable: ");
                // The player is configured only from here, so it is created only after the view
                // has a texture to draw into.
                mSurface = new Surface(surface);
                initPlayer();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                // The player is released by then. Returning true lets the TextureView release
                // the SurfaceTexture.
                mSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        RoundedCornersTransformation transformation = new RoundedCornersTransformation(28, 0, RoundedCornersTransformation.CornerType.TOP);
        MultiTransformation<Bitmap> multiTransform = new MultiTransformation<>(new CenterCrop(), transformation);
        RequestOptions options = new RequestOptions();
        options.transform(multiTransform);
        options.diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    private void preparePlayView() {
        mPlayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "onSurfaceTextureAvailable: ");
                mSurface = new Surface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    final String TAG = "DanceGamePlayActivity:";

    private void initData() {
        String json = getIntent().getStringExtra("json");
        Log.d(TAG, "initData: json:" + json);
        if (json != null) {
            // The extra is a bare file name, resolved in the same save folder that
            // GameListActivity downloads into.
            File filePath = new File(DownloadUtil.getInstance().getSaveDir(), json);
            Log.d(TAG, "initData: json" + filePath.getAbsolutePath());
            if (filePath.exists()) {
                Log.d(TAG, "initData: 文件存在" + filePath.getAbsolutePath());
                mInfoBean = LoadDataUtils.loadDetectorInfo(this, filePath);
                videoPath = mInfoBean.getInfo().getName();
            } else {
                mInfoBean = LoadDataUtils.loadDetectorInfo(this);

            }
        } else {
            mInfoBean = LoadDataUtils.loadDetectorInfo(this);
        }
    }

    public void initPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            //判断视频文件是否存在,此处简单用文件名字进行判断
            String mp4Path = mInfoBean.getInfo().getName();
            // Keeps only the last path segment, so "a/b/dance.mp4" becomes "dance.mp4". A name
            // with no "/" is kept whole, because lastIndexOf gives -1 and substring(0) returns the
            // full string.
            mp4Path = mp4Path.substring(mp4Path.lastIndexOf("/") + 1);
            File filePath = new File(DownloadUtil.getInstance().getSaveDir(), mp4Path);

            // The player may be reused if the surface becomes available again. reset returns it to
            // the idle state, which setDataSource requires.
            mMediaPlayer.reset();
            if (filePath.exists()) {
                //播放本地视频
                Log.d(TAG, "playWithSurface: 播放本地视频");
                mMediaPlayer.setDataSource(filePath.getAbsolutePath());
            } else {
                Log.d(TAG, "playWithSurface: 播放网络视频:" + mInfoBean.getInfo().getName());
                if (mInfoBean.getInfo().getName().startsWith("http")) {
                    videoUri = mInfoBean.getInfo().getName();
                }
                Log.d(TAG, "playWithSurface: videoUri:" + videoUri);
                mMediaPlayer.setDataSource(this, Uri.parse(videoUri));
            }

            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //设置准备监听器
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    Log.d(TAG, "onPrepared: 开始播放");
                    // Prepared after the screen was left: it closes, as onStop closes a playing one.
                    if (isStopped) {
                        finish();
                        return;
                    }
                    // KEYCODE_1 is neither key that this class's onKeyDown handles, so the call
                    // only logs it and passes it to Activity.onKeyDown.
                    onKeyDown(KeyEvent.KEYCODE_1, null);
                    startPlayTime = System.currentTimeMillis();
                    mMediaPlayer.start();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Toast.makeText(DanceGamePlayActivity.this, "内容加载中，请返回重试", Toast.LENGTH_LONG).show();
                    startPlayTime = System.currentTimeMillis();
                    // Returning false makes MediaPlayer call the completion listener next, so an
                    // error shows the toast and then finishes the screen.
                    return false;
                }
            });
            startPlayTime = System.currentTimeMillis();
            //开始准备
            mMediaPlayer.prepareAsync();

            //设置播放完成后的监听
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Example: a start time of 1000 and completion at 61000 leave 60000 ms of
                    // play.
                    startPlayTime = System.currentTimeMillis() - startPlayTime;
                    finish();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            // As after a playback error: the message, then the screen closes.
            Toast.makeText(DanceGamePlayActivity.this, "内容加载中，请返回重试", Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs as soon as preparation is queued or has failed, not when the video is ready, so the
        // dialog does not cover buffering.
        LoadingUtil.closeDialog(loadingDialog);
    }

    /**
     * ##############################################################
     * ####################### 播放器基础######################
     * ##############################################################
     **/

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        // Only a playing video is paused and the activity finished. A video still preparing
        // closes the activity once prepared, unless it is shown again by then.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: " + keyCode);
        // The centre key toggles pause and play and is consumed only when a player exists;
        // otherwise it goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                } else {
                    mMediaPlayer.start();
                }
                return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAll();
        Log.d(TAG, "onDestroy: 销毁");
    }

    public void initLoadingView() {
        loadingDialog = LoadingUtil.createLoadingDialog(this, "加载中...");
    }

    /**
     * 释放播放器
     */
    private void destroyAll() {
        if (mMediaPlayer != null) {
            // The listener is cleared first, so no completion callback can call finish during
            // teardown.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // A later initPlayer sees null and builds a new player.
            mMediaPlayer = null;
        }
    }
}
