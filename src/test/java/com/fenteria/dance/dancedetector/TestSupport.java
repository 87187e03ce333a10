/*
 * Helpers for the screen tests. They set up the app's inputs (files on disk, dance JSON text,
 * media durations), drive the Robolectric main looper until an expected state arrives, and read
 * private fields of the objects under test by reflection.
 */
package com.fenteria.dance.dancedetector;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenteria.dance.dancedetector.utils.DownloadUtil;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Helpers the screen tests share.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until condition holds, for at most 20 s of real time.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms sleep make the 20 s limit. The looper is idled before each check, so
        // work posted to the main thread since the last round runs before the condition is read.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the calling test stops here.
        fail("timed out");
    }

    public static File write(File file, String text) throws Exception {
        // Parent folders are made first, so a test can write into a folder that does not exist
        // yet; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static File saved(String name) {
        // Builds the path of name inside the save folder that DownloadUtil's singleton reports;
        // nothing is created on disk.
        return new File(DownloadUtil.getInstance().getSaveDir(), name);
    }

    /**
     * A dance json: its video, and moves as {time, duration, x, y, w, h}.
     */
    public static String dance(String video, int[]... moves) {
        StringBuilder actions = new StringBuilder();
        for (int[] m : moves) {
            // Moves are joined with commas, the first without one, and each array needs at least
            // six values or m[5] throws. For example, new int[]{1000, 500, 10, 20, 30, 40} gives
            // {"time":1000,"type":0,"duration":500,"areaList":[{"x":10,"y":20,"w":30,"h":40}]}.
            actions.append(actions.length() == 0 ? "" : ",").append(String.format(
                    "{\"time\":%d,\"type\":0,\"duration\":%d,\"areaList\":[{\"x\":%d,\"y\":%d,\"w\":%d,\"h\":%d}]}",
                    m[0], m[1], m[2], m[3], m[4], m[5]));
        }
        // The info block always states a 1280x720 video; with no moves, actionList is empty.
        return "{\"info\":{\"name\":\"" + video + "\",\"width\":1280,\"height\":720},\"actionList\":[" + actions + "]}";
    }

    /**
     * Every data source plays for durationMs and prepares at once.
     */
    public static void mediaPlays(int durationMs) {
        // The provider ignores the data source, so every source gets the same duration; the second
        // MediaInfo argument, 0, is the preparation delay in ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class and not its superclasses, so
        // an inherited field gives NoSuchFieldException. Because the cast is unchecked, a wrong T
        // fails only where the caller assigns the result.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
