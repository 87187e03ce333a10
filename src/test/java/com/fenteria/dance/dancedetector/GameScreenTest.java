/*
 * Robolectric tests that drive DanceGameActivity end to end. Each test saves a dance JSON and a
 * small video file in the download folder, opens the activity with that json name and creates the
 * camera preview surface by hand. It then feeds synthetic frames through the shadow camera's
 * preview callback. Frames are dark except for bright rectangles in the luma plane, and the tests
 * show such rectangles between dark frames where a move should be detected. idle advances the main
 * looper, waitUntil polls for work done on the game's other threads, and private state is read
 * through the field helper.
 */
package com.fenteria.dance.dancedetector;

import static com.fenteria.dance.dancedetector.TestSupport.dance;
import static com.fenteria.dance.dancedetector.TestSupport.field;
import static com.fenteria.dance.dancedetector.TestSupport.saved;
import static com.fenteria.dance.dancedetector.TestSupport.waitUntil;
import static com.fenteria.dance.dancedetector.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenteria.dance.dancedetector.activity.DanceGameActivity;
import com.fenteria.dance.dancedetector.activity.ScoreGameActivity;
import com.fenteria.dance.dancedetector.bean.ScoreInfoBean;
import com.fenteria.dance.dancedetector.utils.DownloadUtil;
import com.mellabex.cv.cvlib.MotionDetectRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * The camera frame size that all synthetic frames are built for.
     */
    private static final int W = 1280, H = 720;
    /**
     * DARK is luma 16 everywhere; BRIGHT sets the whole luma plane to 220.
     */
    private static final byte[] DARK = frame(), BRIGHT = frame(new int[]{0, 0, W, H});
    /**
     * Five blobs in a column at the middle: a person at detection size (213x120, mirrored).
     */
    private static final byte[] PERSON = blobs(600, 0);
    /**
     * Five blobs spread wider than half the frame.
     */
    private static final byte[] WIDE = blobs(260, 150);

    private ActivityController<DanceGameActivity> controller;
    private DanceGameActivity game;
    private Camera camera;

    private static byte[] frame(int[]... brightRects) {
        // W*H luma bytes followed by half as many chroma bytes: 1280x720 gives 1,382,400. The fill
        // of 16 also covers the chroma half, and bright rectangles change only rows of the luma
        // plane.
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 16);
        for (int[] r : brightRects) {
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                // Each row of a rectangle is one contiguous run starting at y * W + x in the luma
                // plane.
                Arrays.fill(data, y * W + r[0], y * W + r[0] + r[2], (byte) 220);
            }
        }
        return data;
    }

    private static byte[] blobs(int x, int stepX) {
        int[][] rects = new int[5][];
        for (int i = 0; i < 5; i++) {
            // Blob i is 80x60 at x + i * stepX, y 60 + 120 * i. With stepX 0 the blobs stack at x
            // 600 over rows 60 to 600; with stepX 150 they span x 260 to 940.
            rects[i] = new int[]{x + i * stepX, 60 + i * 120, 80, 60};
        }
        return frame(rects);
    }

    @Before
    public void openGame() throws Exception {
        TestSupport.mediaPlays(5000);
        // Registers camera 0 with Robolectric's camera shadow, so there is a camera for the
        // activity to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Move 1 at 1 s over the screen's left half, move 2 at 2 s over its right half, 1 s each.
        open(dance("game.mp4", new int[]{1, 1, 0, 0, 640, 720}, new int[]{2, 1, 640, 0, 640, 720}));
    }

    private void open(String json) throws Exception {
        write(saved("game.json"), json);
        write(saved("game.mp4"), "video");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanceGameActivity.class).putExtra("json", "game.json");
        // setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(DanceGameActivity.class, intent).setup();
        game = controller.get();
        SurfaceView preview = game.findViewById(R.id.sv_camera);
        // Robolectric doesn't create the surface itself, so surfaceCreated is called by hand on
        // each registered callback; the camera field is read only after this.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera held by the activity's camera manager, read by reflection; shadowOf(camera)
        // feeds frames into its preview callback.
        camera = field(field(game, "cameraManager"), "mCamera");
        // The detector tests requests only after its first 21 frames.
        for (int i = 0; i < 21; i++) {
            show(DARK);
        }
    }

    @After
    public void closeGame() {
        // The resolution test calls this itself before it opens a second dance.
        controller.pause().stop().destroy();
    }

    /**
     * Three camera frames: the game detects on every third.
     */
    private void show(byte[] frame) {
        for (int i = 0; i < 3; i++) {
            // Hands the same buffer to the preview callback on the test thread each time.
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    private void press(int keyCode) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitForRequest(int id) throws Exception {
        // Another thread adds to this list, so the check below reads it while holding the list's
        // monitor.
        List<MotionDetectRequest> requests = field(game, "inRequestList");
        waitUntil(() -> {
            synchronized (requests) {
                return requests.stream().anyMatch(r -> r.getRequestId() == id);
            }
        });
    }

    @Test
    public void playsTheDanceAndScoresAHitAndAMiss() throws Exception {
        // The countdown ends after 12 s, and without a person area the video starts at once.
        waitUntil(() -> {
            idle(100);
            return playing();
        });
        // Wall-clock time when playback started, used below to wait for real time to pass.
        long started = System.currentTimeMillis();

        // Moves the main looper on to move 1's time of 1 s.
        idle(1000);
        waitForRequest(1);
        show(DARK);
        // The full-screen bright frame covers move 1's left-half area.
        show(BRIGHT);
        show(DARK);
        show(DARK);

        idle(1000);
        waitForRequest(2);
        // Move 2 sees no bright frame, so it is missed in the end.
        showUntilAMiss(DARK);
        assertEquals(1, score().getRightCount());
        // The check thread takes a move's photo 1100 ms after it sees the move.
        idle(1200);
        List<String> taken = field(game, "imagePathList");
        waitUntil(() -> !taken.isEmpty());

        // A completion under 10 s after the start doesn't end the round.
        Thread.sleep(Math.max(0, 10_500 - (System.currentTimeMillis() - started)));
        idle(5000);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(ScoreGameActivity.class.getName(), next.getComponent().getClassName());
        // One hit out of two moves gives 50.
        assertEquals(50, next.getIntExtra("score", -1));
        assertEquals("game.json", next.getStringExtra("json"));
        List<String> photos = next.getStringArrayListExtra("imageList");
        assertFalse(photos.isEmpty());
        for (String photo : photos) {
            // The extras list bare file names, which are looked up here in the images folder.
            assertTrue(photo, new File(DownloadUtil.getInstance().getSaveImageDir(), photo).isFile());
        }
    }

    @Test
    public void eachHitSoundReleasesTheOneBefore() throws Exception {
        waitUntil(() -> {
            idle(100);
            return playing();
        });
        idle(1000);
        waitForRequest(1);
        show(DARK);
        show(BRIGHT);
        // The hit-sound player created for move 1. Move 2's hit must have released it, which puts
        // it in END.
        MediaPlayer first = field(game, "mp3Player");
        idle(1000);
        waitForRequest(2);
        show(DARK);
        show(BRIGHT);
        assertEquals(2, score().getRightCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void leavingDuringTheCountdownStartsItAgainOnReturn() throws Exception {
        // The activity is paused and stopped 5 s into the countdown and kept away for 10 s, then
        // restarted. After that the test only requires that playback begins once a full
        // countdown's worth of time has been idled.
        idle(5000);
        controller.pause().stop();
        idle(10_000);
        controller.restart().resume();
        idle(12_100);
        waitUntil(() -> {
            idle(100);
            return playing();
        });
    }

    private boolean playing() {
        try {
            MediaPlayer player = field(game, "mMediaPlayer");
            return player != null && player.isPlaying();
        } catch (Exception e) {
            // Reflection errors become AssertionError, so lambdas passed to waitUntil don't have
            // to declare them.
            throw new AssertionError(e);
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void areasOfA1280x720DanceFollowTheVideoOnA1920x1080Screen() throws Exception {
        // Closes the activity opened in openGame, which used a different dance.
        closeGame();
        // In the 213x120 detection frame the person stands at x 133-159, y 10-110, and move 1 at
        // (160, 16, 37, 37); move 2 is at the top left.
        open(dance("game.mp4", new int[]{1, 1, 960, 96, 224, 224}, new int[]{2, 1, 96, 96, 224, 224})
                .replace("\"height\":720", "\"height\":720,\"personArea\":{\"x\":800,\"y\":60,\"w\":160,\"h\":600}"));
        // Camera frames are mirrored: the person's and move 1's places seen by the camera.
        byte[] dancer = frame(new int[]{330, 60, 144, 600});
        // Mirroring maps x to 1280 - x. The dancer's 330 to 474 becomes 806 to 950, inside the
        // person area's 800 to 960, and this rectangle's 110 to 290 becomes 990 to 1170, inside
        // move 1's 960 to 1184.
        byte[] atMove1 = frame(new int[]{110, 110, 180, 180});

        // A dancer moving at the person area passes the positioning check, and the video starts.
        waitUntil(() -> {
            idle(100);
            show(dancer);
            show(DARK);
            return playing();
        });

        idle(1000);
        waitForRequest(1);
        show(atMove1);
        show(DARK);
        idle(1000);
        waitForRequest(2);
        // Move 2's top-left area, 96 to 320 in the video, mirrors to camera x 960 to 1184, where
        // nothing bright is shown, so move 2 is missed while move 1's place keeps changing.
        showUntilAMiss(atMove1);
        assertEquals(1, score().getRightCount());
    }

    private ScoreInfoBean score() throws Exception {
        return field(game, "mScoreBean");
    }

    /**
     * Shows frame and then a dark one until a move is missed.
     */
    private void showUntilAMiss(byte[] frame) throws Exception {
        waitUntil(() -> {
            show(frame);
            show(DARK);
            try {
                return score().getWrongCount() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void key8DrawsEachFrameThroughTheOverlay() throws Exception {
        // bitmaps and rects are counts taken from the canvases posted to this overlay's holder;
        // last reads the most recent one.
        SurfaceView overlay = game.findViewById(R.id.sv_test);
        ShadowDrawingSurfaceView.Holder holder = ((ShadowDrawingSurfaceView) Shadow.extract(overlay)).getFakeSurfaceHolder();
        show(DARK);
        // Before key 8 is pressed, no bitmap reaches the overlay.
        assertEquals(0, last(holder).bitmaps);

        press(KeyEvent.KEYCODE_8);
        show(BRIGHT);
        assertEquals(1, last(holder).bitmaps);
        assertTrue(last(holder).rects >= 2);
        Bitmap mask = field(game, "mCacheBitmap");
        assertEquals(Color.WHITE, mask.getPixel(100, 60));
    }

    private static ShadowDrawingSurfaceView.CountingCanvas last(ShadowDrawingSurfaceView.Holder holder) {
        // Throws IndexOutOfBoundsException if nothing has been posted yet.
        return holder.posted.get(holder.posted.size() - 1);
    }

    @Test
    public void peopleRectanglesFollowAPersonLikeMaskOnceSwitchedOn() throws Exception {
        List<Rect> people = field(game, "mPeopleRectList");
        show(PERSON);
        // Nothing is collected before the down key switches this on.
        assertTrue(people.isEmpty());

        press(KeyEvent.KEYCODE_DPAD_DOWN);
        show(DARK);
        // The person's rectangle, then the five blobs.
        assertEquals(6, people.size());
        Rect person = people.get(0);
        // In the 213x120 detection frame, PERSON's blobs at camera x 600 to 680 mirror to 600 to
        // 680 of 1280, which is about 100 to 113. Rows 60 to 600 become 10 to 100.
        assertTrue(person.toString(), person.x > 90 && person.x < 120 && person.y < 15 && person.height > 80);
        List<Rect> before = new ArrayList<>(people);
        show(WIDE);
        // OpenCV Rect equality compares values, so after WIDE the list must still hold the same
        // six rectangles in the same order.
        assertEquals(before, people);
    }
}
