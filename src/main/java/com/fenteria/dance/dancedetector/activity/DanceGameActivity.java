/*
 * Runs one round of a camera-scored dance game: a 12-second countdown, a check that the player
 * stands where the choreography data expects, then video playback during which timed motion checks
 * are scored. Camera frames arrive in onPreviewFrame. Every third frame goes through the motion
 * detector and is drawn with the requests in flight, and every sixth is copied for a background
 * handler thread that finds faces and takes photos. A polling thread reads the video position
 * every 500 ms and turns each due action from the loaded DetectorInfoBean into a
 * MotionDetectRequest. The detector's detectionFinished callback either scores that request or,
 * for the people grid request, decides whether to start the video or to check again. Scores build
 * up in a ScoreInfoBean and go, with the saved photo names, to ScoreGameActivity when a video
 * longer than 10 s completes.
 */
package com.fenteria.dance.dancedetector.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenteria.dance.dancedetector.R;
import com.fenteria.dance.dancedetector.bean.ScoreInfoBean;
import com.fenteria.dance.dancedetector.view.WaveView;
import com.mellabex.cv.cvlib.ScreenRectConvTool;

import java.util.ArrayList;

/**
 * Serves as camera listener, library-init callback and motion-detector listener for itself, so
 * frames, initialization and detection results all arrive in this one class.
 */
public class DanceGameActivity extends Activity implements com.mellabex.cv.cvlib.CameraManagerListener, com.mellabex.cv.cvlib.PSCVLibraryCallback, com.mellabex.cv.cvlib.MotionDetectorListener {
    private static final java.lang.String TAG = "dance_DanceGameActivity";
    private com.mellabex.cv.cvlib.CameraManager cameraManager;
    private android.widget.FrameLayout fl_camera;
    private android.widget.FrameLayout fl_control;
    private android.widget.FrameLayout fl_game;
    private android.widget.FrameLayout fl_test;
    private android.widget.FrameLayout fl_video;
    private com.fenteria.dance.dancedetector.view.TestSurfaceView cvView;
    /**
     * Camera capture size; getDataBitmap, getFaceBitmap and the Mat sizes in the people checks all
     * assume preview frames are NV21 buffers of exactly this size.
     */
    private int cameraVideoHeight = 720;
    private int cameraVideoWidth = 1280;
    private android.os.CountDownTimer countDownTimer;
    private com.fenteria.dance.dancedetector.view.DanceGameFragment gameFragment;
    private boolean detectionFinished;
    private com.mellabex.cv.cvlib.MotionDetector detector;
    private android.media.MediaPlayer mMediaPlayer;
    android.os.Handler mCheckMsgHandler;
    android.os.HandlerThread mCheckMsgThread;
    private android.widget.ImageView mCountTimeIv;
    private android.view.Surface mSurface;
    private android.graphics.Bitmap mCacheBitmap;
    private android.widget.TextView mHistoryTv;
    private com.fenteria.dance.dancedetector.bean.DetectorInfoBean mInfoBean;
    private android.media.MediaPlayer mp3Player;
    private org.opencv.core.Rect mPeopleDetectedRect;
    private java.util.List<org.opencv.core.Rect> mPeopleRectList = new ArrayList<>();
    private android.widget.ImageView mPersonIv;
    private android.view.TextureView mPlayView;
    private com.fenteria.dance.dancedetector.bean.ScoreInfoBean mScoreBean;
    private android.widget.ImageView mScoreTipIv;
    private android.widget.TextView mScoreTv;
    private android.widget.TextView mTimeTv;
    private android.view.SurfaceView previewView;
    /**
     * Size of the small pane used for the camera under keys 1 to 4 and for the video under key 6.
     */
    private int previewWidth = 320;
    private int previewHeight = 180;
    private com.mellabex.cv.cvlib.ScreenRectConvTool convTool;
    private java.lang.String videoPath = "chongerfei.mp4";
    private java.lang.String videoUri = "http://courseware.example/chongerfei912-new.mp4";
    /**
     * Face box in screen coordinates, filled by checkFaceData; it stays zero-sized until a face is
     * found, and widths of 10 or less count as no face in adjustDetectionRect and
     * detectionFinished.
     */
    private android.graphics.Rect faceRect = new android.graphics.Rect(0, 0, 0, 0);
    private android.view.animation.RotateAnimation rotateAnimation;
    private android.widget.ImageView mToDanceIv;
    private int toDanceCount = 0;
    private boolean isDetecting;
    private boolean isPrepareToDance = false;
    private int screenWidth;
    private int screenHeight;
    private android.widget.ImageView mCountTipIv;
    /**
     * Detector working size: 1280 / 6 = 213 and 720 / 6 = 120, so grid cells, action areas and the
     * cached bitmap all live in a 213 by 120 space.
     */
    private int cvVideoWidth = cameraVideoWidth / 6;
    private int cvVideoHeight = cameraVideoHeight / 6;
    private int itemIndexId = 0;
    /**
     * Splits request and item ids: action requests use the action time as id and are treated as
     * below this value, while grid requests and grid item ids are made larger than it.
     */
    private final int kRequestId = 9999;
    /**
     * Incremented before each use, so the first grid request gets id 10000 and no request ever
     * equals kRequestId.
     */
    private int peopleRequestId = kRequestId;
    /**
     * Set by key 5; detectionItemTip then shifts tip positions left by a quarter of the detector
     * width to match the cropped right-hand camera pane.
     */
    private boolean isSplitScreen = false;
    /**
     * Re-entry guard shared by checkSkinData and checkpeopleData.
     */
    private boolean isCheckingPeople;
    /**
     * Requests in flight, handed to the drawing view with each frame; added by the polling thread
     * and prepareToDance, removed 1200 ms after detectionFinished, and guarded by locking on the
     * list itself.
     */
    private java.util.List<com.mellabex.cv.cvlib.MotionDetectRequest> inRequestList = new ArrayList<>();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance_game);
        // Data must be loaded before setupView, which reads the person area from mInfoBean and the
        // screen size for its layouts.
        initData();
        setupView();
        // Starts in the key 6 layout, camera large in the center and video small; the null event
        // is fine because only keys this method doesn't handle pass it on to super.
        onKeyDown(KeyEvent.KEYCODE_6, null);
        beginTime();
    }

    private void beginTime() {
        // The level of this level-list drawable selects the number shown; it starts at 12 and each
        // tick lowers it by one.
        final android.graphics.drawable.LevelListDrawable levelListDrawable = (android.graphics.drawable.LevelListDrawable) mCountTimeIv.getDrawable();
        levelListDrawable.setLevel(12);
        // Runs 12 seconds with one tick per second; onFinish moves on to prepareToDance.
        countDownTimer = new android.os.CountDownTimer(12000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int count = levelListDrawable.getLevel();
                count--;
                levelListDrawable.setLevel(count);
            }

            @Override
            public void onFinish() {
                prepareToDance();
            }
        };
        countDownTimer.start();
    }

    /**
     * Ends the countdown: swaps the countdown images for the dance cue, sets isPrepareToDance so
     * face checks and grid results are acted on, and starts the person figure's tilt.
     */
    private void prepareToDance() {
        mCountTimeIv.setVisibility(View.GONE);
        mCountTipIv.setVisibility(View.GONE);
        mToDanceIv.setVisibility(View.VISIBLE);
        isPrepareToDance = true;
        // Tilts from 0 to -6 degrees around a point at half the width and 90 percent of the
        // height, so the figure rocks on its feet; fill-after holds the -6 pose for shakePeople to
        // continue from.
        android.view.animation.RotateAnimation ra = new android.view.animation.RotateAnimation(0, -6, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.9f);
        android.view.animation.LinearInterpolator lin = new android.view.animation.LinearInterpolator();
        ra.setInterpolator(lin);
        ra.setDuration(600);//设置动画持续时间
        ra.setFillAfter(true);//设置动画结束后保持当前的位置（即不返回到动画开始前的位置）
        ra.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {

            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                shakePeople();
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {

            }
        });
        mPersonIv.setAnimation(ra);
        // With a configured person area the player must first stand in place, which the grid
        // request checks; without one, playback starts directly.
        if (mInfoBean.getInfo().getPersonArea() != null) {
            // Locked because the polling thread and detectionFinished also change inRequestList.
            synchronized (inRequestList) {
                addPeopleRequest();
            }
        } else {
            playWithSurface();
        }
    }

    /**
     * Swings the figure between -6 and 6 degrees, 1.2 s per sweep, reversing on each repeat; the
     * animation is built on the first call and reused afterwards.
     */
    private void shakePeople() {
        if (rotateAnimation == null) {
            rotateAnimation = new android.view.animation.RotateAnimation(-6, 6, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.9f);
            android.view.animation.LinearInterpolator lin = new android.view.animation.LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
            rotateAnimation.setDuration(1200);//设置动画持续时间
            rotateAnimation.setRepeatCount(1000);//设置重复次数
            rotateAnimation.setRepeatMode(android.view.animation.Animation.REVERSE);
            rotateAnimation.setFillAfter(false);
            rotateAnimation.setStartOffset(0);//执行前的等待时间
        }
        mPersonIv.setAnimation(rotateAnimation);
    }

    /**
     * Added to inRequestList before the detector gets it, so the grid is drawn and the request can
     * be found when it finishes; both callers hold the list lock.
     */
    private void addPeopleRequest() {
        com.mellabex.cv.cvlib.MotionDetectRequest request = createPeopleRequest();
        inRequestList.add(request);
        detector.requestDetection(request);
    }

    /**
     * Builds a 20 by 24 grid of cells over the middle three fifths of the detector frame. With a
     * 213 by 120 frame, itemX = 42, cell width = 213 * 3 / 5 / 20 = 6 and cell height = 120 / 24 =
     * 5, so 480 cells cover x 42 to 162 and y 0 to 120.
     */
    private com.mellabex.cv.cvlib.MotionDetectRequest createPeopleRequest() {
        peopleRequestId++;
        com.mellabex.cv.cvlib.MotionDetectRequest request = new com.mellabex.cv.cvlib.MotionDetectRequest(com.mellabex.cv.cvlib.MotionDetectRequest.GROUP_TYPE_NONE);
        request.setRequestId(peopleRequestId);
        int col = 20;
        int row = 24;
        int itemX = cvVideoWidth / 5;
        int itemY = 0;

        int itemW = cvVideoWidth * 3 / 5 / col;
        int itemH = cvVideoHeight / row;

        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                org.opencv.core.Rect area = new org.opencv.core.Rect(j * itemW + itemX, i * itemH + itemY, itemW, itemH);
                itemIndexId++;
                // Grid item ids are offset by kRequestId so they exceed it. detectionItem(item)
                // then draws no tip for any of the 480 grid cells.
                com.mellabex.cv.cvlib.MotionDetectItem item = new com.mellabex.cv.cvlib.MotionDetectItem(itemIndexId + kRequestId, area);
                request.addItem(item);
            }
        }
        // The grid watches for motion for 3 seconds before detectionFinished judges where the
        // player stands.
        request.setDetectDuration(3000);
        return request;
    }

    private void initData() {
        // Screen size in pixels, used for layout margins and by the coordinate converter.
        android.view.WindowManager manager = getWindowManager();
        android.util.DisplayMetrics outMetrics = new android.util.DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        mScoreBean = new ScoreInfoBean();
        // The json extra names a file in the download directory; when the extra is absent or the
        // file is missing, LoadDataUtils supplies the default data instead.
        String str = getIntent().getStringExtra("json");
        android.util.Log.d(TAG, "initData: json:" + str);
        if (str != null) {
            java.io.File file = new java.io.File(com.fenteria.dance.dancedetector.utils.DownloadUtil.getInstance().getSaveDir(), str);
            android.util.Log.d(TAG, "initData: json" + file.getAbsolutePath());
            if (file.exists()) {
                android.util.Log.d(TAG, "initData: 文件存在" + file.getAbsolutePath());
                mInfoBean = com.fenteria.dance.dancedetector.utils.LoadDataUtils.loadDetectorInfo(this, file);
                videoPath = mInfoBean.getInfo().getName();
            } else {
                mInfoBean = com.fenteria.dance.dancedetector.utils.LoadDataUtils.loadDetectorInfo(this);
            }
        } else {
            mInfoBean = com.fenteria.dance.dancedetector.utils.LoadDataUtils.loadDetectorInfo(this);
        }
        // Each message, sent by onPreviewFrame after it copies a frame, runs checkPhoto and then
        // checkFaceData on this thread rather than on the main thread.
        mCheckMsgThread = new android.os.HandlerThread("check-message-coming");
        mCheckMsgThread.start();
        mCheckMsgHandler = new android.os.Handler(mCheckMsgThread.getLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                checkPhoto();
                checkFaceData();
            }
        };
    }

    private void checkPhoto() {
        // isNeedTakePhoto is raised by the polling thread when an action starts; clearing it at
        // once yields one photo per action.
        if (isNeedTakePhoto) {
            isNeedTakePhoto = false;
            // Created on the check thread, so takePhoto also runs there 1100 ms later, using
            // whatever frame was copied most recently by then.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    takePhoto();
                }
            }, 1100);
        }
    }

    /**
     * Saves the latest camera frame as a JPEG in the image directory and records its file name for
     * the score screen.
     */
    private void takePhoto() {
        android.util.Log.d(TAG, "takePhoto: " + Thread.currentThread().getName());
        android.graphics.Bitmap bm = getDataBitmap();
        // Names carry the day of month and the time to the second, so two photos in the same
        // second share a name and the older file is deleted first.
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd_HH_mm_ss");//设置日期格式
        java.util.Date curDate = new java.util.Date(System.currentTimeMillis());
        String curStr = df.format(curDate);
        curStr = "image_" + curStr + ".jpg";

        java.io.File imageFile = new java.io.File(com.fenteria.dance.dancedetector.utils.DownloadUtil.getInstance().getSaveImageDir(), curStr);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(imageFile);
            bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            android.util.Log.d(TAG, "takePhoto_已经保存" + imageFile.exists() + imageFile.getAbsolutePath());
            // Only names of files that exist after writing are listed; on a write failure the
            // stack trace is printed and the photo is left out.
            if (imageFile.exists()) {
                imagePathList.add(curStr);
            }
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Latest NV21 preview frame, copied in onPreviewFrame on every sixth frame and read on the
     * check thread.
     */
    byte[] faceImageData;

    /**
     * Turns the NV21 frame into a full-colour bitmap by compressing all 1280 by 720 pixels to JPEG
     * at quality 100 and decoding the result as ARGB_8888.
     */
    private android.graphics.Bitmap getDataBitmap() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.YuvImage yuvimage = new android.graphics.YuvImage(
                faceImageData,
                ImageFormat.NV21,
                cameraVideoWidth,
                cameraVideoHeight,
                null);
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, cameraVideoWidth, cameraVideoHeight), 100, baos);// JPG图片的质量[0-100],100最高
        byte[] rawImage = baos.toByteArray();
        android.graphics.BitmapFactory.Options options2 = new android.graphics.BitmapFactory.Options();
        options2.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        android.graphics.Bitmap bm = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options2);
        return bm;
    }


    /**
     * Same conversion as getDataBitmap, but decoded as RGB_565, the bitmap format
     * android.media.FaceDetector requires.
     */
    private android.graphics.Bitmap getFaceBitmap() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.YuvImage yuvimage = new android.graphics.YuvImage(
                faceImageData,
                ImageFormat.NV21,
                cameraVideoWidth,
                cameraVideoHeight,
                null);
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, cameraVideoWidth, cameraVideoHeight), 100, baos);// JPG图片的质量[0-100],100最高
        byte[] rawImage = baos.toByteArray();
        android.graphics.BitmapFactory.Options options2 = new android.graphics.BitmapFactory.Options();
        options2.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
        android.graphics.Bitmap bm = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options2);
        return bm;
    }


    private void addGameView() {
    }

    private void preparePlayView() {
        // The video draws into a Surface built from the TextureView's texture once that texture
        // exists; playWithSurface hands mSurface to the player.
        mPlayView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                android.util.Log.d(TAG, "onSurfaceTextureAvailable: ");
                mSurface = new Surface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                // The player is released by then. Returning true lets the TextureView release
                // the SurfaceTexture.
                mSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {

            }
        });
    }

    /**
     * Starts or restarts the dance video. resetCheckedInfo runs first so every action can fire
     * again and the score starts from zero. A downloaded copy named by the last path segment of
     * the info name is preferred; otherwise the name is used as the address when it starts with
     * http, and the videoUri field is used when it doesn't.
     */
    private void playWithSurface() {
        resetCheckedInfo();
        if (mMediaPlayer == null) {
            mMediaPlayer = new android.media.MediaPlayer();
        }
        try {
            String mp4Path = mInfoBean.getInfo().getName();
            // Example: a/b/song.mp4 becomes song.mp4; a name without a slash stays whole, since
            // lastIndexOf then returns -1.
            mp4Path = mp4Path.substring(mp4Path.lastIndexOf("/") + 1);
            java.io.File vPath = new java.io.File(com.fenteria.dance.dancedetector.utils.DownloadUtil.getInstance().getSaveDir(), mp4Path);
            // Reset puts a reused player back to the idle state so a new data source can be set.
            mMediaPlayer.reset();
            if (vPath.exists()) {
                android.util.Log.d(TAG, "playWithSurface: 播放本地视频");
                mMediaPlayer.setDataSource(vPath.getAbsolutePath());
            } else {
                android.util.Log.d(TAG, "playWithSurface: 播放网络视频:" + mInfoBean.getInfo().getName());
                if (mInfoBean.getInfo().getName().startsWith("http"))
                    videoUri = mInfoBean.getInfo().getName();
                android.util.Log.d(TAG, "playWithSurface: videoUri:" + videoUri);
                mMediaPlayer.setDataSource(DanceGameActivity.this, android.net.Uri.parse(videoUri));
            }
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    android.util.Log.d(TAG, "onPrepared: 开始播放");
                    // Once ready, switches to the key 1 layout, with the video full screen and the
                    // camera in the top-left corner.
                    onKeyDown(KeyEvent.KEYCODE_1, null);
                    startPlayTime = System.currentTimeMillis();
                    mMediaPlayer.start();
                }
            });
            mMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(android.media.MediaPlayer mediaPlayer, int i, int i1) {
                    android.widget.Toast.makeText(DanceGameActivity.this, "内容加载中，请返回重试", android.widget.Toast.LENGTH_LONG).show();
                    // Returning false makes MediaPlayer call the completion listener next;
                    // restarting the clock here keeps that call under the 10 s limit, so an error
                    // doesn't end the game.
                    startPlayTime = System.currentTimeMillis();
                    return false;
                }
            });
            // startPlayTime is set here and again when playback starts, then turned into elapsed
            // milliseconds in onCompletion.
            startPlayTime = System.currentTimeMillis();
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    // startPlayTime now holds the elapsed time; only playback longer than 10 s
                    // counts as finishing the dance.
                    startPlayTime = System.currentTimeMillis() - startPlayTime;
                    if (startPlayTime > 10000) {
                        android.util.Log.d(TAG, "onCompletion: " + Thread.currentThread().getName());
                        // The last video frame is added at index 0, behind the other controls, so
                        // the screen keeps a picture while the player and camera are torn down.
                        android.graphics.Bitmap bm = mPlayView.getBitmap();
                        android.widget.ImageView bgImageView = new android.widget.ImageView(DanceGameActivity.this);
                        bgImageView.setImageBitmap(bm);
                        fl_control.addView(bgImageView, 0, new android.widget.FrameLayout.LayoutParams(-1, -1));
                        // destroyAll clears this completion listener and releases the player; the
                        // score screen opens 500 ms later.
                        destroyAll();
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mediaPlayEnd();
                            }
                        }, 500);
                    }
                }
            });
        } catch (java.io.IOException e) {
            e.printStackTrace();
            android.widget.Toast.makeText(DanceGameActivity.this, "内容加载中，请返回重试", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void mediaPlayEnd() {
        // Percentage of items hit: 30 right and 10 wrong give 30 / 40 * 100 = 75. With no items
        // counted, 0.0 / 0 is NaN and the int cast yields 0.
        int score = (int) (mScoreBean.getRightCount() * 1.0 / (mScoreBean.getRightCount() + mScoreBean.getWrongCount()) * 100);
        android.content.Intent intent = new Intent(DanceGameActivity.this, ScoreGameActivity.class);
        intent.putExtra("score", score);
        // The same json name and the saved photo names go to the score screen, then this activity
        // closes.
        String str = getIntent().getStringExtra("json");
        intent.putExtra("json", str);
        intent.putExtra("imageList", imagePathList);
        startActivity(intent);
        finish();
    }

    /**
     * Called only from onKeyDown after it has checked that mMediaPlayer is not null; mediaResume
     * is used the same way.
     */
    private void mediaPause() {
        mMediaPlayer.pause();
    }

    private void mediaResume() {
        mMediaPlayer.start();
    }

    /**
     * Looks up the views, then sets up the camera, detector and coordinate converter, the person
     * outline and the video surface, in that order.
     */
    private void setupView() {
        com.mellabex.cv.cvlib.PSCVLibrary.getInstance();
        mTimeTv = findViewById(R.id.tv_time);
        mScoreTv = findViewById(R.id.tv_score);
        mHistoryTv = findViewById(R.id.tv_history);
        previewView = findViewById(R.id.sv_camera);
        cvView = findViewById(R.id.sv_test);
        mScoreTipIv = findViewById(R.id.iv_score);
        mPersonIv = findViewById(R.id.iv_person);
        mPlayView = findViewById(R.id.vv_playView);
        mCountTimeIv = findViewById(R.id.iv_countTime);
        fl_camera = findViewById(R.id.fl_camera);
        fl_video = findViewById(R.id.fl_video);
        fl_test = findViewById(R.id.fl_test);
        fl_game = findViewById(R.id.fl_game);
        fl_control = findViewById(R.id.fl_control);
        mCountTipIv = findViewById(R.id.iv_countTip);
        mToDanceIv = findViewById(R.id.iv_toDance);
        prepareCamera();
        // preparePersonRect uses convTool, which prepareCamera creates, so this order is required.
        preparePersonRect();
        preparePlayView();
    }

    /**
     * The detector takes full 1280 by 720 frames and works at 213 by 120; convTool converts
     * rectangles between the data's video size, the screen and the detector space, so it must
     * exist before any rectangle is converted.
     */
    private void prepareCamera() {
        cameraManager = new com.mellabex.cv.cvlib.CameraManager(previewView);
        cameraManager.setCameraResolution(cameraVideoWidth, cameraVideoHeight);
        cameraManager.setCameraManagerListener(this);

        detector = new com.mellabex.cv.cvlib.OpenCVMotionDetector(cameraVideoWidth, cameraVideoHeight, cvVideoWidth, cvVideoHeight, true);
        detector.setMotionDetectorListener(this);
        convTool = new ScreenRectConvTool(screenWidth, screenHeight, cvVideoWidth, cvVideoHeight);
    }

    /**
     * Places the person outline image over where the choreography data expects the player. The
     * area comes from the data, or from createAreaInfo when none is set, and is scaled from the
     * data's video size to screen pixels.
     */
    private void preparePersonRect() {
        com.fenteria.dance.dancedetector.bean.DetectorInfoBean.AreaInfo personArea = mInfoBean.getInfo().getPersonArea();
        if (personArea == null) {
            personArea = mInfoBean.createAreaInfo();
        }
        org.opencv.core.Rect pRect = new org.opencv.core.Rect(personArea.getX(), personArea.getY(), personArea.getW(), personArea.getH());
        org.opencv.core.Size size = new org.opencv.core.Size(mInfoBean.getInfo().getWidth(), mInfoBean.getInfo().getHeight());
        android.util.Log.d(TAG, "setupView: " + pRect);
        convTool.videoRectToScreenRect(pRect, size);
        android.util.Log.d(TAG, "setupView: " + pRect);
        // The test view draws this screen-space person box.
        cvView.personArea = new android.graphics.Rect(pRect.x, pRect.y, pRect.x + pRect.width, pRect.y + pRect.height);
        // Larger boxes get a square image of height + 80 centered on the box, with margins
        // measured from the screen center. A box at x 800, y 200, 200 by 500 on a 1920 by 1080
        // screen has its center at 900, 450, giving left -60, top -90 and a 580 pixel image.
        if (pRect.height > 100) {
            android.widget.FrameLayout.LayoutParams personLp = (android.widget.FrameLayout.LayoutParams) mPersonIv.getLayoutParams();
            personLp.width = pRect.height + 80;
            personLp.height = pRect.height + 80;
            int centerX = pRect.x + pRect.width / 2;
            int centerY = pRect.y + pRect.height / 2;
            personLp.topMargin = centerY - screenHeight / 2;
            personLp.leftMargin = centerX - screenWidth / 2;
            android.util.Log.d(TAG, "setupView: center:" + centerX + "*" + centerY + "mar:" + personLp.topMargin + "*" + personLp.leftMargin);
            mPersonIv.setLayoutParams(personLp);
            android.widget.FrameLayout.LayoutParams timeLp = (android.widget.FrameLayout.LayoutParams) mCountTimeIv.getLayoutParams();
            // Lines the countdown image up horizontally with the figure.
            timeLp.leftMargin = personLp.leftMargin;
            mCountTimeIv.setLayoutParams(timeLp);
        } else {
            // Boxes 100 pixels tall or less fall back to a square three quarters of the screen
            // height, 810 on a 1080 screen, placed 45 pixels from the top.
            android.widget.FrameLayout.LayoutParams personLp = (android.widget.FrameLayout.LayoutParams) mPersonIv.getLayoutParams();
            personLp.width = (int) (screenHeight * 0.75);
            personLp.height = (int) (screenHeight * 0.75);
            personLp.topMargin = 45;
            mPersonIv.setLayoutParams(personLp);
        }
    }

    private void onEventMainThread() {

    }

    private void resetCheckedInfo() {
        // Clears state left from a previous round before playback starts.
        toDanceCount = 0;
        isPrepareToDance = false;
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
        mPersonIv.clearAnimation();
        mPersonIv.setVisibility(android.view.View.GONE);
        mToDanceIv.setVisibility(android.view.View.GONE);
        // A score text longer than 50 characters is appended to the history view with a separator
        // line, so earlier rounds stay visible.
        String lastScore = mScoreTv.getText().toString();
        if (lastScore.length() > 50) {
            lastScore = lastScore + "\n------------------------------------";
            String historyStr = mHistoryTv.getText().toString();
            mHistoryTv.setText(historyStr + "\n" + lastScore);
        }
        // Unchecking every action lets the polling thread trigger them again from the start of the
        // video.
        for (com.fenteria.dance.dancedetector.bean.DetectorInfoBean.ActionInfo aInfo : mInfoBean.getActionList()) {
            aInfo.setChecked(false);
        }
        mScoreBean = new ScoreInfoBean();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyAll may already have run after playback completed; its null checks let it run a
        // second time.
        destroyAll();
        android.util.Log.d(TAG, "onDestroy: 销毁");
    }

    private void destroyAll() {
        // Stops the camera, releases both media players and shuts down the check thread.
        cameraManager.stopPreview();
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
        }
        // Locked, as the detection thread polls the player under this lock.
        synchronized (this) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        if (mCheckMsgThread != null) {
            // Pending check messages are dropped and the handler is nulled, so onPreviewFrame
            // stops posting once it sees null.
            mCheckMsgHandler.removeMessages(100);
            mCheckMsgHandler = null;
            mCheckMsgThread.getLooper().quit();
            mCheckMsgThread.quit();
            mCheckMsgThread = null;
        }
        // Releases the sound player of the last score tip, if one is left.
        if (mp3Player != null) {
            mp3Player.stop();
            mp3Player.release();
            mp3Player = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start clears old photos and reinitializes the CV library, whose callback then
        // starts the camera.
        com.fenteria.dance.dancedetector.utils.DownloadUtil.getInstance().cleanImageFile();
        // Set before the polling thread starts, since its loop runs only while this is true.
        isDetecting = true;
        com.mellabex.cv.cvlib.PSCVLibrary.getInstance().initLibrary(this, this);
        // Reused for every drawn frame; matToBitmap writes into it at detector size.
        mCacheBitmap = android.graphics.Bitmap.createBitmap(cvVideoWidth, cvVideoHeight, android.graphics.Bitmap.Config.ARGB_8888);
        startDetectRequest();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing this ends the polling thread after its current pass, within about 500 ms.
        isDetecting = false;
        cameraManager.stopPreview();
        // onRestart starts an unfinished countdown again.
        countDownTimer.cancel();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // prepareToDance hides the countdown image, so a visible one had not finished.
        if (mCountTimeIv.getVisibility() == View.VISIBLE) {
            beginTime();
        }
    }

    /**
     * Toggled by the down key; detectionPeople acts only while it is true.
     */
    private boolean detectionFace = false;
    private int frameCount = 0;

    /**
     * Frames are split by count: frames 0, 3, 6 and so on go through the detector and are drawn,
     * and frames 2, 8, 14 and so on are copied for the check thread. Over frames 0 to 8, detection
     * runs on 0, 3 and 6 and copies are made on 2 and 8.
     */
    @Override
    public void onPreviewFrame(byte[] data) {
        if ((frameCount % 3 == 0)) {
            org.opencv.core.Mat mat = detector.performDetection(data);
            deliverAndDrawFrame(mat);
        }
        if ((frameCount % 6 == 2)) {
            // Copied so the check thread reads its own snapshot rather than the array handed to
            // this callback.
            faceImageData = java.util.Arrays.copyOfRange(data, 0, data.length);
            // The handler is null once destroyAll has run.
            if (mCheckMsgHandler != null) {
                mCheckMsgHandler.sendEmptyMessage(100);
            }
        }
        frameCount++;
    }

    /**
     * 肤色检测算法 待优化
     */
    private void checkSkinData() {
        if (!isCheckingPeople) {
            isCheckingPeople = true;
            android.util.Log.d(TAG, "checkpeopleData:peopleRectList ----start");
            // The frame is viewed as one 8-bit channel of 1080 rows, 720 luma rows plus 360 chroma
            // rows, by 1280 columns, matching the NV21 layout.
            org.opencv.core.Mat frame = new org.opencv.core.Mat(cameraVideoHeight + cameraVideoHeight / 2, cameraVideoWidth, org.opencv.core.CvType.CV_8UC1);
            frame.put(0, 0, faceImageData);
            org.opencv.core.Mat tmp = frame.clone();
            org.opencv.imgproc.Imgproc.cvtColor(tmp, tmp, org.opencv.imgproc.Imgproc.COLOR_BGR2YCrCb);
            java.util.List<org.opencv.core.Mat> channels = new java.util.ArrayList<>();
            org.opencv.core.Core.split(tmp, channels);
            org.opencv.core.Mat Y = channels.get(0);
            org.opencv.core.Mat Cr = channels.get(1);
            org.opencv.core.Mat Cb = channels.get(2);
            org.opencv.core.Mat result = new org.opencv.core.Mat(frame.rows(), frame.cols(), org.opencv.core.CvType.CV_8UC1);
            // Interior pixels, skipping a one-pixel border, are marked 255 when Cr is strictly
            // between 137 and 175 and Cb strictly between 100 and 118, and 0 otherwise.
            for (int j = 1; j < Y.rows() - 1; j++) {
                for (int i = 1; i < Y.cols() - 1; i++) {
                    double[] cCr = Cr.get(j, i);
                    double[] cCb = Cb.get(j, i);
                    if (cCr[0] > 137 && cCr[0] < 175 && cCb[0] > 100 && cCb[0] < 118) {
                        result.put(j, i, 255);
                    } else {
                        result.put(j, i, 0);
                    }
                }
            }
            isCheckingPeople = false;
        }
    }

    /**
     * Opencv 检测算法
     */
    private void checkpeopleData() {
        if (!isCheckingPeople) {
            isCheckingPeople = true;
            android.util.Log.d(TAG, "checkpeopleData:peopleRectList ----start");
            // Same 1080 by 1280 single-channel view of the NV21 frame, whose top 720 rows are the
            // grey image.
            org.opencv.core.Mat resMat = new org.opencv.core.Mat(cameraVideoHeight + cameraVideoHeight / 2, cameraVideoWidth, org.opencv.core.CvType.CV_8UC1);
            resMat.put(0, 0, faceImageData);
            // OpenCV's built-in HOG people detector.
            org.opencv.objdetect.HOGDescriptor hog = new org.opencv.objdetect.HOGDescriptor();
            org.opencv.core.MatOfFloat matOfFloat = org.opencv.objdetect.HOGDescriptor.getDefaultPeopleDetector();
            hog.setSVMDetector(matOfFloat);
            org.opencv.core.MatOfDouble matOfDouble = new org.opencv.core.MatOfDouble();
            org.opencv.core.MatOfRect matOfRect = new org.opencv.core.MatOfRect();
            // Hit threshold 0, window stride 4 by 4, padding 8 by 8, scale step 1.05 between
            // pyramid levels, grouping threshold 2, and no mean-shift grouping.
            hog.detectMultiScale(resMat, matOfRect, matOfDouble, 0, new org.opencv.core.Size(4, 4), new org.opencv.core.Size(8, 8), 1.05, 2, false);
            java.util.List<org.opencv.core.Rect> rectList = matOfRect.toList();
            if (rectList.size() > 0) {
                android.util.Log.d(TAG, "checkpeopleData:rectList " + rectList);
                org.opencv.core.Rect firstRect = rectList.get(0);
                // mPeopleRectList is replaced only when the first box passes the height check;
                // otherwise the previous boxes stay.
                if (firstRect.height < cameraVideoHeight * 100 && firstRect.height > 0) {
                    mPeopleRectList.clear();
                    for (org.opencv.core.Rect rc : rectList) {
                        android.util.Log.d(TAG, "checkpeopleData: " + rc);
                        mPeopleRectList.add(rc.clone());
                    }
                }
            }
            android.util.Log.d(TAG, "checkpeopleData:peopleRectList " + mPeopleRectList);
            isCheckingPeople = false;
        }
    }

    private void checkFaceData() {
        // Runs only after the countdown. Searches the top half of the frame's middle, from x 320
        // and 640 by 360 in size, for at most two faces, and turns the first one into a square as
        // wide as the eye distance.
        if (isPrepareToDance) {
            android.graphics.Bitmap faceMap = getFaceBitmap();
            faceMap = android.graphics.Bitmap.createBitmap(faceMap, cameraVideoWidth / 4, 0, cameraVideoWidth / 2, cameraVideoHeight / 2);
            FaceDetector.Face[] faces = new FaceDetector.Face[2];
            FaceDetector fd = new FaceDetector(cameraVideoWidth / 2, cameraVideoHeight / 2, 2);
            int count = fd.findFaces(faceMap, faces);
            PointF midpoint = new PointF();
            if (count > 0) {
                android.util.Log.d(TAG, "checkFaceData: 有");
                FaceDetector.Face face = faces[0];
                face.getMidPoint(midpoint);
                float eyesDistance = face.eyesDistance();
                // 在截取的半宽图像内水平镜像
                midpoint.x = cameraVideoWidth / 2 - midpoint.x;
                // Adding a quarter of the frame width puts the box back in full-frame x. Example:
                // a midpoint at 200, 100 with eye distance 60 mirrors to 440 and gives a box at x
                // 440 - 30 + 320 = 730, y 70, 60 by 60, before targetRectToScreenRect converts it.
                org.opencv.core.Rect fRect = new org.opencv.core.Rect((int) (midpoint.x - eyesDistance * 0.5 + cameraVideoWidth / 4), (int) (midpoint.y - eyesDistance * 0.5), (int) eyesDistance, (int) eyesDistance);
                convTool.targetRectToScreenRect(fRect);
                // faceRect is updated in place; the test view draws it and adjustDetectionRect and
                // detectionFinished check its width.
                faceRect.set(fRect.x, fRect.y, fRect.x + fRect.width, fRect.y + fRect.height);
                Toast.makeText(this, "检测到人脸" + fRect.x, Toast.LENGTH_LONG);
            } else {
                android.util.Log.d(TAG, "checkFaceData: 没有");
            }
        }
    }

    /**
     * Counts detectionFinished calls, used only in log lines.
     */
    private int detectionIndex;

    /**
     * Copies the detector's output Mat into the shared bitmap and has the test view draw it with
     * the requests in flight, the face box and the people boxes.
     */
    protected void deliverAndDrawFrame(org.opencv.core.Mat modified) {
        com.mellabex.cv.cvlib.PSCVLibrary.matToBitmap(modified, mCacheBitmap);
        cvView.drawCanvas(mCacheBitmap, detectionFinished, inRequestList, convTool, faceRect, mPeopleRectList);
    }

    @Override
    public void onCVLibraryInitialized(boolean successful) {
        // The camera preview starts only after the library reports success; on failure no frames
        // arrive.
        if (successful) {
            cameraManager.startPreview(com.mellabex.cv.cvlib.CameraManager.BACK_CAMERA);
        }
    }

    /**
     * 检测函数
     */
    private void startDetectRequest() {
        // Polls every 500 ms while isDetecting: shows the play time and score, and when the video
        // reaches an action's time, submits a detection request for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isDetecting) {
                    try {
                        // Stays -1 while nothing is playing, so no action at a non-negative time
                        // matches.
                        int curTime = -1;
                        // destroyAll releases the player on the main thread under the same lock.
                        synchronized (DanceGameActivity.this) {
                            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                                // Position in whole seconds: 12,400 ms rounds to 12 and 12,600 ms
                                // to 13.
                                curTime = (int) Math.round(mMediaPlayer.getCurrentPosition() * 0.001);
                                final int allTime = (int) Math.round(mMediaPlayer.getDuration() * 0.001);
                                final int showTime = curTime;
                                // Views may only be changed on the main thread, so the text update
                                // is posted there.
                                mTimeTv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String scoreStr = getScoreStr();
                                        mScoreTv.setText(scoreStr);
                                        mTimeTv.setText("时间：" + showTime + "秒\n时长：" + allTime + "秒");
                                    }
                                });

                            }
                        }
                        com.fenteria.dance.dancedetector.bean.DetectorInfoBean.ActionInfo curActionInfo = null;
                        for (com.fenteria.dance.dancedetector.bean.DetectorInfoBean.ActionInfo aInfo : mInfoBean.getActionList()) {
                            // With two polls per second, an action's second is seen twice; the
                            // checked flag stops a second request. Only the first due action is
                            // taken in each pass.
                            if (!aInfo.isChecked() && Math.abs(curTime - aInfo.getTime()) < 1) {
                                aInfo.setChecked(true);
                                curActionInfo = aInfo;
                                android.util.Log.d(TAG, "run: addTime:" + aInfo.getTime());
                                // Asks the check thread for a photo on its next message.
                                isNeedTakePhoto = true;
                                break;
                            }
                        }
                        if (curActionInfo != null) {
                            // Added and submitted under the list lock so detectionFinished, which
                            // searches the list under the same lock, sees the request.
                            synchronized (inRequestList) {
                                com.mellabex.cv.cvlib.MotionDetectRequest request = createActionRequest(curActionInfo);
                                inRequestList.add(request);
                                detector.requestDetection(request);
                            }
                        }
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the request for one action: its id is the action time, each area is scaled from the
     * data's video size to the screen and then to detector space, and each item gets a fresh id
     * from itemIndexId.
     */
    private com.mellabex.cv.cvlib.MotionDetectRequest createActionRequest(com.fenteria.dance.dancedetector.bean.DetectorInfoBean.ActionInfo aInfo) {
        com.mellabex.cv.cvlib.MotionDetectRequest request = new com.mellabex.cv.cvlib.MotionDetectRequest(aInfo.getType());
        request.setRequestId(aInfo.getTime());
        for (com.fenteria.dance.dancedetector.bean.DetectorInfoBean.AreaInfo areaInfo : aInfo.getAreaList()) {
            org.opencv.core.Rect area = new org.opencv.core.Rect(areaInfo.getX(), areaInfo.getY(), areaInfo.getW(), areaInfo.getH());
            org.opencv.core.Size size = new org.opencv.core.Size(mInfoBean.getInfo().getWidth(), mInfoBean.getInfo().getHeight());
            convTool.videoRectToScreenRect(area, size);
            convTool.screenRectToTargetRect(area, false);
            itemIndexId++;
            final com.mellabex.cv.cvlib.MotionDetectItem item = new com.mellabex.cv.cvlib.MotionDetectItem(itemIndexId, area);
            // The data gives durations in seconds; 2 becomes 2000 ms for both the pending tip and
            // the detect window.
            final long duration = aInfo.getDuration() * 1000;
            // Called from the polling thread, so the orange pending tip is posted to the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    detectionItemTip(item, false, duration);
                }
            });
            request.addItem(item);
        }

        request.setDetectDuration(aInfo.getDuration() * 1000);
        return request;
    }

    /**
     * Per-item callback from the detector; grid cells are ignored, and other items get a 3 s
     * result tip.
     */
    @Override
    public void detectionItem(com.mellabex.cv.cvlib.MotionDetectItem item) {
        if (item.itemId > kRequestId) return;
        detectionItemTip(item, true, 3000);
    }

    /**
     * Used by detectionFinished to show a result tip for each item still active when an action's
     * window ended.
     */
    public void detectionItem(com.mellabex.cv.cvlib.MotionDetectItem item, long duration) {
        detectionItemTip(item, true, duration);
    }

    /**
     * Acts only when the detector marks the result valid and face use has been switched on with
     * the down key. The list then holds peopleRect first and the detector's boxes after it.
     */
    @Override
    public void detectionPeople(java.util.List<org.opencv.core.Rect> peopleRectList, org.opencv.core.Rect peopleRect, float peopleRatio, boolean isValid) {
        if (isValid && detectionFace) {
            mPeopleDetectedRect = peopleRect.clone();
            android.util.Log.d(TAG, "detectionPeople: peopleRectList" + peopleRectList);
            // Copied before clearing so the boxes survive even if the detector passed
            // mPeopleRectList itself.
            java.util.List<org.opencv.core.Rect> mList = new ArrayList<>();
            mList.addAll(peopleRectList);
            mPeopleRectList.clear();
            mPeopleRectList.add(peopleRect);
            mPeopleRectList.addAll(mList);
            android.util.Log.d(TAG, "detectionPeople:m " + mPeopleRectList);
            adjustDetectionRect();
        }
    }

    /**
     * Shows a 200 by 200 pulsing circle centered on an item: orange while pending, then green or
     * red once finished, depending on item.detected.
     */
    private void detectionItemTip(final com.mellabex.cv.cvlib.MotionDetectItem item, boolean isFinished, long duration) {
        final com.fenteria.dance.dancedetector.view.WaveView wv = new com.fenteria.dance.dancedetector.view.WaveView(this);
        wv.itemViewId = item.itemId;
        wv.setDuration(3000);
        wv.setStyle(android.graphics.Paint.Style.FILL);
        if (isFinished) {
            if (item.detected) {
                wv.setColor(android.graphics.Color.GREEN);
            } else {
                wv.setColor(android.graphics.Color.RED);
            }
        } else {
            wv.setColor(android.graphics.Color.rgb(255, 165, 0));
        }
        wv.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
        wv.start();
        // Cloned so converting to screen space leaves item.area unchanged.
        org.opencv.core.Rect wvRect = item.area.clone();

        convTool.resetTargetRect(wvRect);
        if (isSplitScreen) {
            // In split screen the camera pane shows a cropped part of the frame, so x moves left
            // by 213 / 4 = 53 detector pixels.
            wvRect.x = wvRect.x - cvVideoWidth / 4;
        }
        convTool.targetRectToScreenRect(wvRect);
        android.widget.FrameLayout.LayoutParams wvLp = new android.widget.FrameLayout.LayoutParams(200, 200);
        // Centers the tip on the box: a box at x 500 and 100 wide gives leftMargin = 500 + (100 -
        // 200) / 2 = 450.
        wvLp.leftMargin = wvRect.x + (wvRect.width - 200) / 2;
        wvLp.topMargin = wvRect.y + (wvRect.height - 200) / 2;
        long delayTime = duration;
        // A result first removes the pending tip with the same item id and then stays for 800 ms;
        // a pending tip stays for the whole detect duration.
        if (isFinished) {
            delayTime = 800;
            for (int i = 0; i < fl_control.getChildCount(); i++) {
                android.view.View childView = fl_control.getChildAt(i);
                if (childView instanceof WaveView) {
                    WaveView tWv = (WaveView) childView;
                    if (tWv.itemViewId == item.itemId) {
                        tWv.stopImmediately();
                        fl_control.removeView(childView);
                        break;
                    }
                }
            }
        }
        fl_control.addView(wv, wvLp);

        wv.postDelayed(new Runnable() {
            @Override
            public void run() {
                wv.stopImmediately();
                fl_control.removeView(wv);
            }
        }, delayTime);
    }

    /**
     * The person rectangle is fitted to the detected body box only when a face was found, that is
     * when faceRect is wider than 10 pixels.
     */
    private void adjustDetectionRect() {
        if (faceRect.width() > 10) {
            convTool.adjustPeopleRect(mInfoBean.getPersonRect(), mPeopleDetectedRect);
        }
    }

    /**
     * Set by the polling thread and cleared by checkPhoto on the check thread.
     */
    private boolean isNeedTakePhoto;
    /**
     * File names of saved photos, sent to the score screen.
     */
    private java.util.ArrayList<String> imagePathList = new ArrayList<>();

    /**
     * Adds one action's result to the running score: detected items count as right, items still
     * active at the end as wrong, and the group counts as right only when nothing is wrong.
     * Example: 3 detected and 1 active add 3 right, 1 wrong and one wrong group, and show the tip
     * for 3 of 4.
     */
    private void calculateScore(com.mellabex.cv.cvlib.MotionDetectRequest request) {
        int rightCount = request.getDetectedItems().size();
        int wrongCount = request.getActiveItems().size();
        mScoreBean.setRightCount(mScoreBean.getRightCount() + rightCount);
        mScoreBean.setWrongCount(mScoreBean.getWrongCount() + wrongCount);
        if (wrongCount > 0) {
            mScoreBean.setWrongGroupCount(mScoreBean.getWrongGroupCount() + 1);
        } else {
            mScoreBean.setRightGroupCount(mScoreBean.getRightGroupCount() + 1);
        }
        // Per-group record keyed by the request id, which is the action time; getScoreStr lists
        // these records.
        com.fenteria.dance.dancedetector.bean.ScoreInfoBean.GroupScore groupScore = mScoreBean.new GroupScore(request.getRequestId(), rightCount + wrongCount, rightCount, request.getGroupType());
        mScoreBean.getScoreList().add(groupScore);
        showScoreAnimation(rightCount + wrongCount, rightCount);
        android.util.Log.w(TAG, detectionIndex + "$$$detectionFinished--One:" + request.getRequestId());
    }

    /**
     * Time of the last back press, used by the press-twice-to-exit check.
     */
    long firstTime = 0;
    /**
     * Holds the play start time, then in onCompletion the elapsed time.
     */
    private long startPlayTime = 0;

    /**
     * Picks a tip level from the hits: all hit gives 3 and none gives 0. Partial rates from 0.5 up
     * to, but not including, 0.75 give 1, and other partial rates give 2; 2 of 4 gives 1 and 3 of
     * 4 gives 2. Levels 1 and 2 share the same image and sound, and level 0 has no sound.
     */
    private void showScoreAnimation(int count, int rightCount) {
        int scoreLevel;
        if (count == rightCount) {
            scoreLevel = 3;
        } else if (rightCount == 0) {
            scoreLevel = 0;
        } else {
            double hitRate = rightCount * 1.0 / count;
            if (hitRate >= 0.5 && hitRate < 0.75) {
                scoreLevel = 1;
            } else {
                scoreLevel = 2;
            }
        }
        android.content.res.Resources resources = getResources();
        // The previous move's sound player is released before a new one is made.
        if (mp3Player != null) {
            mp3Player.release();
            mp3Player = null;
        }
        if (scoreLevel == 3) {
            mScoreTipIv.setImageDrawable(resources.getDrawable(R.drawable.ic_game_unbelievable));
            mp3Player = android.media.MediaPlayer.create(this, R.raw.unbelievable);
            mp3Player.setLooping(false);
            mp3Player.start();
        }
        if (scoreLevel == 2) {
            mScoreTipIv.setImageDrawable(resources.getDrawable(R.drawable.ic_game_great));
            mp3Player = android.media.MediaPlayer.create(this, R.raw.great);
            mp3Player.setLooping(false);
            mp3Player.start();
        }
        if (scoreLevel == 1) {
            mScoreTipIv.setImageDrawable(resources.getDrawable(R.drawable.ic_game_great));
            mp3Player = android.media.MediaPlayer.create(this, R.raw.great);
            mp3Player.setLooping(false);
            mp3Player.start();
        }
        if (scoreLevel == 0) {
            mScoreTipIv.setImageDrawable(resources.getDrawable(R.drawable.ic_game_miss));
        }
        // The tip grows from 10 percent scale and opacity to full and is hidden after 3 s.
        mScoreTipIv.setVisibility(android.view.View.VISIBLE);
        mScoreTipIv.setAlpha(0.1f);
        mScoreTipIv.setScaleX(0.1f);
        mScoreTipIv.setScaleY(0.1f);
        mScoreTipIv.animate().alpha(1f).scaleX(1.0f).scaleY(1.0f).start();
        mScoreTipIv.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScoreTipIv.setVisibility(android.view.View.GONE);
            }
        }, 3000);
    }

    /**
     * A totals line followed by one line per scored group; the polling thread shows it in the
     * score text view.
     */
    private String getScoreStr() {
        String sc = "命中个数：" + mScoreBean.getRightCount() + "个，失败个数：" + mScoreBean.getWrongCount() +
                "个，命中组数：" + mScoreBean.getRightGroupCount() + "组，失败组数：" + mScoreBean.getWrongGroupCount() + "组";
        StringBuilder sb = new StringBuilder();
        for (com.fenteria.dance.dancedetector.bean.ScoreInfoBean.GroupScore groupScore : mScoreBean.getScoreList()) {
            sb.append("time:" + groupScore.getTime() + "--count:" + groupScore.getCount() + "--rightCount:" + groupScore.getRightCount() + "--type:" + groupScore.getType());
            sb.append("\n");
        }
        String str = sb.toString();
        return sc + "\n" + str;
    }

    /**
     * Called when a request's detect window ends. Action requests are scored, while grid requests
     * decide whether the player stands in place. Both kinds are removed from inRequestList 1200 ms
     * later, so their final state is still drawn briefly.
     */
    @Override
    public void detectionFinished(com.mellabex.cv.cvlib.MotionDetectRequest request) {
        detectionIndex++;
        boolean allFinished = true;
        synchronized (inRequestList) {
            // Action ids are action times and grid ids start above kRequestId, so this test splits
            // the two kinds.
            if (request.getRequestId() < kRequestId) {
                for (com.mellabex.cv.cvlib.MotionDetectRequest req : inRequestList) {
                    // The identity check finds the submitted request in the list of requests in
                    // flight.
                    if (req == request) {
                        java.util.List<com.mellabex.cv.cvlib.MotionDetectItem> activeItems = req.getActiveItems();
                        for (com.mellabex.cv.cvlib.MotionDetectItem item : activeItems) {
                            android.util.Log.w(TAG, detectionIndex + "$$$ReqId:" + req.getRequestId() + ", Percent: " + item.hitPercentage + ", X:" + item.forceX + ", Y:" + item.forceY);
                            detectionItem(item, request.getDetectDuration());
                        }
                    }
                }
                calculateScore(request);
            } else {
                boolean isInRect = true;

                // The box comes from the top-left corners of cells that saw motion. The bounds
                // start at 213, 120, 0, 0 and stay that way when no cell was detected.
                java.util.List<com.mellabex.cv.cvlib.MotionDetectItem> activeItems = request.getDetectedItems();
                int left = cvVideoWidth, top = cvVideoHeight, right = 0, bottom = 0;
                for (com.mellabex.cv.cvlib.MotionDetectItem item : activeItems) {
                    android.util.Log.w(TAG, detectionIndex + "$$$ItemID:" + item.itemId + ", X:" + item.area.x + ", Y:" + item.area.y);
                    left = Math.min(left, item.area.x);
                    top = Math.min(top, item.area.y);
                    bottom = Math.max(bottom, item.area.y);
                    right = Math.max(right, item.area.x);
                }
                android.util.Log.d(TAG, "detectionFinished: 边界：" + left + "*" + top + "*" + (right - left) + "*" + (bottom - top));
                // The expected person box is brought into detector space, then narrowed to a width
                // of height / 4 around its center. Example: x 80, width 40, height 100 gives width
                // 25 and x = 80 - (25 - 40) / 2 = 87.
                org.opencv.core.Rect pRect = mInfoBean.getPersonRect();
                org.opencv.core.Size size = new org.opencv.core.Size(mInfoBean.getInfo().getWidth(), mInfoBean.getInfo().getHeight());
                convTool.videoRectToScreenRect(pRect, size);
                convTool.screenRectToTargetRect(pRect, false);
                pRect.x = pRect.x - ((pRect.height / 4 - pRect.width) / 2);
                pRect.width = pRect.height / 4;//矫正
                android.util.Log.d(TAG, "detectionFinished: 人形" + pRect);
                // The player fails the check when the top of the motion is more than an eighth of
                // the box height below the box top, or when motion reaches further left than 1.3
                // box widths before x or further right than 2.3 widths after it.
                if ((top - pRect.y) > (pRect.height / 8)) {
                    android.util.Log.d(TAG, "detectionFinished: 头太下");
                    isInRect = false;
                }
                if (left < pRect.x - (pRect.width * 1.3)) {
                    android.util.Log.d(TAG, "detectionFinished: 左边");
                    isInRect = false;
                }
                if (right > pRect.x + (pRect.width * 2.3)) {
                    android.util.Log.d(TAG, "detectionFinished: 右边");
                    isInRect = false;
                }
                // Grid results count only while waiting to dance; playWithSurface clears this
                // flag, so results that arrive late are ignored.
                if (isPrepareToDance) {
                    // Out of place with no face found means another 3 s grid; otherwise the motion
                    // box becomes the player box and the video starts.
                    if (!isInRect && faceRect.width() <= 10) {
                        addPeopleRequest();
                    } else {
                        // Height is the span of the motion and width a quarter of it, centered:
                        // left 50, top 10, right 110 and bottom 100 give a 22 by 90 box at x = 50
                        // + (60 - 22) / 2 = 69.
                        int peopleH = bottom - top;
                        int peopleW = peopleH / 4;
                        int peopleX = left + (right - left - peopleW) / 2;
                        int peopleY = top;
                        mPeopleDetectedRect = new org.opencv.core.Rect(peopleX, peopleY, peopleW, peopleH);

                        mPeopleRectList.clear();
                        mPeopleRectList.add(mPeopleDetectedRect.clone());

                        adjustDetectionRect();
                        playWithSurface();

                    }
                }

            }
            // Runs later on a new Runnable, so the list is locked again for the removal.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (inRequestList) {
                        inRequestList.remove(request);
                    }
                }
            }, 1200);
        }
        if (allFinished) android.util.Log.w(TAG, detectionIndex + "$$$allFinished");
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean isRetVal = true;
        android.util.Log.d(TAG, "onKeyDown: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // While waiting to dance, center starts the video at once, without the position check.
            if (isPrepareToDance) {
                playWithSurface();
                return isRetVal;
            }
            // With no player yet, center falls through, isn't handled below and goes to the
            // default handler.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mediaPause();
                } else {
                    mediaResume();
                }
                return isRetVal;
            }
        }

        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_6) {

            // Keys 1 to 4 make the video pane fill the screen.
            if (keyCode < KeyEvent.KEYCODE_5) {
                android.widget.FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) fl_video.getLayoutParams();
                llp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                llp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                fl_video.setLayoutParams(llp);
            }
            // Every layout except 5 resets the camera and video views to full width with no
            // offset, undoing an earlier split screen.
            if (keyCode != KeyEvent.KEYCODE_5) {
                android.widget.FrameLayout.LayoutParams previewLp = (android.widget.FrameLayout.LayoutParams) this.previewView.getLayoutParams();
                previewLp.leftMargin = 0;
                previewLp.width = -1;
                previewView.setLayoutParams(previewLp);
                android.widget.FrameLayout.LayoutParams pLp = (android.widget.FrameLayout.LayoutParams) mPlayView.getLayoutParams();
                pLp.leftMargin = 0;
                pLp.width = -1;
                mPlayView.setLayoutParams(pLp);
                isSplitScreen = false;
            } else {
                isSplitScreen = true;
            }
            // The pane brought forward last is on top, so fl_control with its tips is always
            // topmost; key 6 puts the video pane above the camera, while the other keys put the
            // camera above the video.
            if (keyCode == KeyEvent.KEYCODE_6) {
                fl_video.bringToFront();
                fl_test.bringToFront();
                fl_control.bringToFront();
            } else {
                fl_camera.bringToFront();
                fl_test.bringToFront();
                fl_control.bringToFront();
            }
            switch (keyCode) {
                // Keys 1 to 4 put a 320 by 180 camera pane in the top-left, top-right, bottom-left
                // or bottom-right corner.
                case KeyEvent.KEYCODE_1: {
                    android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fl_camera.getLayoutParams();
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    lp.width = this.previewWidth;
                    lp.height = this.previewHeight;
                    fl_camera.setLayoutParams(lp);
                }
                break;
                case KeyEvent.KEYCODE_2: {
                    android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fl_camera.getLayoutParams();
                    lp.gravity = Gravity.RIGHT | Gravity.TOP;
                    lp.width = this.previewWidth;
                    lp.height = this.previewHeight;
                    fl_camera.setLayoutParams(lp);
                }
                break;
                case KeyEvent.KEYCODE_3: {
                    android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fl_camera.getLayoutParams();
                    lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    lp.width = this.previewWidth;
                    lp.height = this.previewHeight;
                    fl_camera.setLayoutParams(lp);
                }
                break;
                case KeyEvent.KEYCODE_4: {
                    android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fl_camera.getLayoutParams();
                    lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    lp.width = this.previewWidth;
                    lp.height = this.previewHeight;
                    fl_camera.setLayoutParams(lp);
                }
                break;
                // Split screen: video on the left half, camera on the right. On a 1920 by 1080
                // screen the preview is 1080 * 1280 / 720 = 1920 wide with leftMargin -(1920 -
                // 960) / 2 = -480, so its middle half shows in the 960 pane; the video view is
                // likewise 1920 wide and shifted -480.
                case KeyEvent.KEYCODE_5: {
                    android.widget.FrameLayout.LayoutParams previewLp = (android.widget.FrameLayout.LayoutParams) this.previewView.getLayoutParams();
                    previewLp.width = screenHeight * cameraVideoWidth / cameraVideoHeight;
                    previewLp.leftMargin = -(previewLp.width - screenWidth / 2) / 2;
                    previewView.setLayoutParams(previewLp);
                    android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fl_camera.getLayoutParams();
                    lp.gravity = Gravity.RIGHT;
                    lp.width = screenWidth / 2;
                    lp.height = screenHeight;
                    fl_camera.setLayoutParams(lp);

                    android.widget.FrameLayout.LayoutParams pLp = (android.widget.FrameLayout.LayoutParams) mPlayView.getLayoutParams();
                    pLp.width = screenWidth;
                    pLp.leftMargin = -screenWidth / 4;
                    mPlayView.setLayoutParams(pLp);
                    android.widget.FrameLayout.LayoutParams playLp = (FrameLayout.LayoutParams) fl_video.getLayoutParams();
                    playLp.width = screenWidth / 2;
                    playLp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    fl_video.setLayoutParams(playLp);

                }
                break;
                // Camera centered at full height and 16:9 width, with the video in a 320 by 180
                // pane.
                case KeyEvent.KEYCODE_6: {
                    android.widget.FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fl_camera.getLayoutParams();
                    lp.gravity = Gravity.CENTER;
                    lp.width = screenHeight * cameraVideoWidth / cameraVideoHeight;
                    lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    fl_camera.setLayoutParams(lp);
                    android.widget.FrameLayout.LayoutParams playLp = (FrameLayout.LayoutParams) fl_video.getLayoutParams();
                    playLp.width = previewWidth;
                    playLp.height = previewHeight;
                    fl_video.setLayoutParams(playLp);
                }
                break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            if (mTimeTv.getVisibility() == View.INVISIBLE) {
                mTimeTv.setVisibility(View.VISIBLE);
            } else {
                mTimeTv.setVisibility(View.INVISIBLE);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Toggles use of the people and face boxes; switching it off clears them so nothing
            // stale is drawn or used.
            detectionFace = !detectionFace;
            if (!detectionFace) {
                mPeopleRectList.clear();
                mPeopleDetectedRect = null;
                faceRect = new android.graphics.Rect(0, 0, 0, 0);
            }
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            cvView.isPause = !cvView.isPause;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first press shows a hint; a second press within 2 s closes the activity.
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {
                Toast.makeText(DanceGameActivity.this, "再按一次返回", Toast.LENGTH_SHORT).show();
                firstTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else {
            isRetVal = super.onKeyDown(keyCode, event);
        }

        return isRetVal;
    }
}
