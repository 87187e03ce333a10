/*
 * Drives the launch screen under Robolectric while standing in for DownloadManager. A test reads
 * the list download's id from the activity, marks that request successful on the shadow manager,
 * writes the file the screen reads, and broadcasts the completion for that id. The screen should
 * then fill its spinner from the list, queue one download per dance json, and pass the chosen
 * dance's json file name to the game screen. A list that is absent or not JSON must leave the
 * spinner without an adapter.
 */
package com.fenteria.dance.dancedetector;

import static com.fenteria.dance.dancedetector.TestSupport.field;
import static com.fenteria.dance.dancedetector.TestSupport.saved;
import static com.fenteria.dance.dancedetector.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.fenteria.dance.dancedetector.activity.DanceGameActivity;
import com.fenteria.dance.dancedetector.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

    /**
     * The broadcast DownloadManager sends when the download with this id ends.
     */
    private static void complete(LaunchActivity launch, long task) {
        launch.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task));
        // Runs the queued main-looper work, so the screen's completion receiver has handled the
        // broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks the screen's list download as successful and returns its id.
     */
    private static long listDownloaded(LaunchActivity launch) throws Exception {
        DownloadManager manager = (DownloadManager) launch.getSystemService(Context.DOWNLOAD_SERVICE);
        // This is the id of the list download that the screen queued on creation, read from its
        // mTaskId field.
        long listTask = field(launch, "mTaskId");
        // The status is set on the shadow request itself, so that this download id reports success
        // to the screen.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(listTask));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return listTask;
    }

    @Test
    public void downloadedListFillsTheSpinnerAndStartGameOpensTheChosenDance() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        write(saved("danceList.json"), "{\"list\":["
                + "{\"name\":\"A\",\"covorPath\":\"https://dance.example/a.png\",\"path\":\"https://dance.example/dances/a.json\"},"
                + "{\"name\":\"B\",\"covorPath\":\"https://dance.example/b.png\",\"path\":\"https://dance.example/dances/b.json\"}]}");
        long listTask = listDownloaded(launch);
        complete(launch, listTask);

        Spinner spinner = launch.findViewById(R.id.spinner1);
        // There are three entries, with A at position 1 and B at position 2, so position 0 holds
        // an entry that is not a dance.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("A", spinner.getAdapter().getItem(1));
        assertEquals("B", spinner.getAdapter().getItem(2));
        // The dances' jsons are fetched once: their own completions don't reread the list.
        DownloadManager manager = (DownloadManager) launch.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request for the list plus one per dance json gives 1 + 2 = 3.
        assertEquals(3, shadowOf(manager).getRequestCount());
        // listTask + 1 is taken as the id of a dance json download queued after the list.
        complete(launch, listTask + 1);
        assertEquals(3, shadowOf(manager).getRequestCount());

        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        launch.findViewById(R.id.btn_startGame).performClick();
        Intent game = shadowOf(launch).getNextStartedActivity();
        assertEquals(DanceGameActivity.class.getName(), game.getComponent().getClassName());
        // Choosing B passes b.json, the last path segment of its json URL, not the URL itself.
        assertEquals("b.json", game.getStringExtra("json"));

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        launch.findViewById(R.id.btn_startGame).performClick();
        // Position 0 starts the game with no json extra at all.
        assertFalse(shadowOf(launch).getNextStartedActivity().hasExtra("json"));
    }

    @Test
    public void missingOrMalformedListLeavesTheSpinnerAsItWas() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Spinner spinner = launch.findViewById(R.id.spinner1);
        // The first completion arrives with no danceList.json saved and the second with an HTML
        // page. Neither may set an adapter.
        long listTask = listDownloaded(launch);
        complete(launch, listTask);
        write(saved("danceList.json"), "<html>Bad Gateway</html>");
        complete(launch, listTask);
        assertNull(spinner.getAdapter());
    }
}
