/*
 * Runs the dance play screen under Robolectric with shadowed MediaPlayers, recording each player
 * the screen creates so that players.get(0) is its video player. A test writes a.json pointing at
 * a video URL and opens the screen with that file name. It then fires the surface callback by hand
 * to start preparation and idles the main looper. The tests check whether a saved a.mp4 or the URL
 * becomes the data source, that the centre key toggles playback and back closes the screen, that
 * leaving during preparation finishes the screen, and that a truncated dance file loads as null.
 */
package com.fenteria.dance.dancedetector;

import static com.fenteria.dance.dancedetector.TestSupport.dance;
import static com.fenteria.dance.dancedetector.TestSupport.saved;
import static com.fenteria.dance.dancedetector.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;

import com.fenteria.dance.dancedetector.activity.DanceGamePlayActivity;
import com.fenteria.dance.dancedetector.utils.LoadDataUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {
    private static final String VIDEO_URL = "https://dance.example/videos/a.mp4";
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.mediaPlays(60000);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        write(saved("a.json"), dance(VIDEO_URL));
    }

    /**
     * Opens the screen and hands it its surface, which starts preparing the video.
     */
    private ActivityController<DanceGamePlayActivity> open(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanceGamePlayActivity.class).putExtra("json", json);
        ActivityController<DanceGamePlayActivity> controller = Robolectric.buildActivity(DanceGamePlayActivity.class, intent).setup();
        TextureView view = controller.get().findViewById(R.id.vv_playView1);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        return controller;
    }

    private DanceGamePlayActivity play(String json) {
        DanceGamePlayActivity activity = open(json).get();
        // Idling lets preparation complete and playback start before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void press(DanceGamePlayActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void playsTheDownloadedVideoAndCentrePausesResumesBackCloses() throws Exception {
        File video = write(saved("a.mp4"), "video");
        DanceGamePlayActivity activity = play("a.json");
        MediaPlayer player = players.get(0);
        // With a.mp4 saved, the local file path becomes the data source instead of the URL.
        assertEquals(DataSource.toDataSource(video.getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // The centre key pauses a playing video and resumes a paused one.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.isPlaying());
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.isPlaying());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileTheVideoPreparesClosesInsteadOfPlaying() throws Exception {
        write(saved("a.mp4"), "video");
        ActivityController<DanceGamePlayActivity> controller = open("a.json");
        // The screen is paused and stopped before the looper is idled, so preparation completes
        // only after the screen has been left.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The late preparation must not start playback, and the screen finishes instead.
        assertFalse(players.get(0).isPlaying());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void streamsTheInfosUrlWhenTheVideoIsNotDownloaded() throws Exception {
        play("a.json");
        // No a.mp4 is saved, so the player gets the video URL from the json. The raw string is
        // read from the DataSource's dataSource field.
        assertEquals(VIDEO_URL, TestSupport.field(shadowOf(players.get(0)).getDataSource(), "dataSource"));
    }

    @Test
    public void brokenDanceFileLoadsAsNull() throws Exception {
        // A dance file cut off mid-JSON yields null instead of throwing.
        assertNull(LoadDataUtils.loadDetectorInfo(RuntimeEnvironment.getApplication(), write(saved("broken.json"), "{\"info\": {\"na")));
    }
}
