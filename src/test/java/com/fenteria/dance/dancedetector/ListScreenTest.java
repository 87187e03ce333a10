/*
 * Runs the dance list screen under Robolectric against a local stub server. Files are laid out so
 * that a URL's host names a subfolder of the temporary folder and its path names the file below
 * it. Each test seeds that folder, opens the screen, and polls with waitUntil until background
 * fetches land. It then checks the grid, the saved files, the retry and update dialogs, the
 * advertisement cache, and one file downloaded twice at once. The setup publishes the app's own
 * version, so no update is offered unless a test raises it.
 */
package com.fenteria.dance.dancedetector;

import static com.fenteria.dance.dancedetector.TestSupport.saved;
import static com.fenteria.dance.dancedetector.TestSupport.waitUntil;
import static com.fenteria.dance.dancedetector.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteria.dance.dancedetector.activity.DanceGamePlayActivity;
import com.fenteria.dance.dancedetector.activity.GameListActivity;
import com.fenteria.dance.dancedetector.utils.DownloadUtil;
import com.fenteria.dance.dancedetector.utils.update.AdvertiseImageManager;
import com.fenteria.dance.dancedetector.utils.update.UpdateMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File danceHost;
    private File updateHost;
    /**
     * Every controller from open() is kept here and torn down in close(), so no screen outlives
     * its test.
     */
    private final List<ActivityController<GameListActivity>> opened = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        ContentServer.serve(folder.getRoot());
        danceHost = new File(folder.getRoot(), "dance.example");
        updateHost = new File(folder.getRoot(), "svc-one.example");
        // This is the same version code as the app, so by default the update check finds nothing
        // newer.
        version(BuildConfig.VERSION_CODE);
        // Dance A's json and video exist from the start. The list is left to each test, so a test
        // that never calls list() sees the list fetch fail.
        write(new File(danceHost, "dances/a.json"), TestSupport.dance("https://dance.example/videos/a.mp4"));
        write(new File(danceHost, "videos/a.mp4"), "video a");
    }

    @After
    public void close() {
        for (ActivityController<GameListActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private void version(int code) throws Exception {
        write(new File(updateHost, "update/version.json"), "{\"forceUpdate\":false,\"file_name\":\"apk/new.apk\","
                + "\"version_code\":" + code + ",\"version_note\":\"new moves\"}");
    }

    /**
     * Dance A is on the server; dance B's json is not.
     */
    private void list() throws Exception {
        write(new File(danceHost, "list/danceList.json"), "{\"list\":["
                + "{\"name\":\"A\",\"covorPath\":\"https://dance.example/a.png\",\"path\":\"https://dance.example/dances/a.json\"},"
                + "{\"name\":\"B\",\"covorPath\":\"https://dance.example/b.png\",\"path\":\"https://dance.example/dances/b.json\"}]}");
    }

    private GameListActivity open() {
        ActivityController<GameListActivity> controller = Robolectric.buildActivity(GameListActivity.class).setup();
        opened.add(controller);
        return controller.get();
    }

    private static RecyclerView grid(GameListActivity activity) {
        return activity.findViewById(R.id.vg_gridView);
    }

    private static String name(RecyclerView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.tv_videoName)).getText().toString();
    }

    private static AlertDialog dialogTitled(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null unless the most recent alert dialog is still showing and has exactly this
        // title. This lets waitUntil poll for one particular dialog, and a dismissed or
        // differently titled dialog doesn't count.
        return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    @Test
    public void listShowsTheDancesThenFetchesEachJsonAndItsVideo() throws Exception {
        list();
        GameListActivity activity = open();
        // The dialog captured right after opening is the version check's. It is compared at the
        // end to show that no later dialog replaced it.
        Dialog checking = ShadowDialog.getLatestDialog();
        RecyclerView grid = grid(activity);
        waitUntil(() -> grid.getChildCount() == 2);
        assertEquals("A", name(grid, 0));
        assertEquals("B", name(grid, 1));
        // The video URL comes from inside a.json, so the video can only be fetched once that json
        // has arrived.
        waitUntil(() -> saved("a.mp4").exists());
        assertEquals("video a", new String(Files.readAllBytes(saved("a.mp4").toPath()), "UTF-8"));
        assertTrue(saved("a.json").exists());
        // b.json is not on the server, so nothing is saved for B.
        assertFalse(saved("b.json").exists());
        // The server has the app's own version: the check shows no update dialog.
        waitUntil(() -> !checking.isShowing());
        assertSame(checking, ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedListFetchOffersARetryThatFetchesAgain() throws Exception {
        RecyclerView grid = grid(open());
        // No list file was written, so the fetch fails and the screen offers a retry dialog titled
        // 下载失败 ("download failed").
        waitUntil(() -> dialogTitled("下载失败") != null);
        assertEquals(0, grid.getChildCount());
        list();
        // The list is on the server now, so pressing the positive button fetches it again and
        // fills the grid.
        dialogTitled("下载失败").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> grid.getChildCount() == 2);
    }

    @Test
    public void listThatIsNotJsonLeavesTheGridEmpty() throws Exception {
        write(new File(danceHost, "list/danceList.json"), "<html>Bad Gateway</html>");
        GameListActivity activity = open();
        // Hiding the loading overlay marks the end of the attempt, and the grid must stay empty
        // after an HTML reply.
        waitUntil(() -> activity.findViewById(R.id.fl_loading).getVisibility() == View.GONE);
        assertEquals(0, grid(activity).getChildCount());
    }

    @Test
    public void clickOpensADownloadedDanceAndAsksToWaitForOthers() throws Exception {
        list();
        GameListActivity activity = open();
        RecyclerView grid = grid(activity);
        // A's json must already be saved before the click, or A would still count as downloading.
        waitUntil(() -> grid.getChildCount() == 2 && saved("a.json").exists());
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(DanceGamePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("a.json", play.getStringExtra("json"));
        // The cover extra carries A's covorPath URL from the list unchanged.
        assertEquals("https://dance.example/a.png", play.getStringExtra("cover"));

        grid.getChildAt(1).performClick();
        // B's json never downloads, so the click starts nothing and shows a toast asking the user
        // to wait while it downloads.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("正在下载，请稍候！", ShadowToast.getTextOfLatestToast());
    }

    public static class UpdateEvents {
        /**
         * Each event is stored as its message and progress joined by a space, for example "start
         * 0". The list is synchronized because the test thread reads it while events may be posted
         * from other threads.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(UpdateMessageEvent event) {
            messages.add(event.message + " " + event.progress);
        }
    }

    @Test
    public void newerVersionOffersTheApkAndHandsItToTheInstaller() throws Exception {
        // The served version is one above the app's code, so the check offers the update.
        version(BuildConfig.VERSION_CODE + 1);
        byte[] apk = new byte[100_000];
        // write() creates the apk folder through an empty file. That file is then removed, and the
        // 100,000 raw zero bytes are written in its place.
        write(new File(updateHost, "apk/new.apk"), "").delete();
        Files.write(new File(updateHost, "apk/new.apk").toPath(), apk);
        UpdateEvents events = new UpdateEvents();
        // The subscriber is registered before the screen opens, so the first event, "start 0", is
        // caught. It is unregistered in finally so later tests don't feed this list.
        EventBus.getDefault().register(events);
        try {
            GameListActivity activity = open();
            waitUntil(() -> dialogTitled("发现新版本") != null);
            // The dialog's message is the version_note from version.json.
            assertEquals("new moves", String.valueOf(shadowOf(dialogTitled("发现新版本")).getMessage()));
            dialogTitled("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The install intent appears only once the APK has downloaded, so the test waits for
            // it to be started.
            waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content", install.getData().getScheme());
            // The APK is handed over as a content URI from the app's FileProvider, typed as an
            // Android package, with read permission granted to the receiver.
            assertEquals("com.fenteria.dance.dancedetector.fileprovider", install.getData().getAuthority());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The saved copy must match the served bytes exactly.
            assertArrayEquals(apk, Files.readAllBytes(saved("new.apk").toPath()));
            assertEquals("start 0", events.messages.get(0));
            assertTrue(events.messages.contains("update 100"));
            // Progress runs from "start 0", through update messages that reach 100, and ends with
            // "finish 100".
            assertEquals("finish 100", events.messages.get(events.messages.size() - 1));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void adImageIsCachedAndShownOnTheNextStart() throws Exception {
        list();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(write(new File(updateHost, "ad/ad.png"), "").toPath(), png.toByteArray());
        write(new File(updateHost, "ad/ad.json"), "{\"imageUrl\":\"ad/ad.png\"}");

        ImageView first = open().findViewById(R.id.advertisement_image);
        // Nothing is cached on the first start, so the image view has only its background and no
        // drawable.
        assertNull(first.getDrawable());
        assertNotNull(first.getBackground());
        // AdvertiseImageManager holds the bitmap once ad.json and then ad.png have been fetched.
        // The imageUrl gives a path on the update host.
        waitUntil(() -> AdvertiseImageManager.getAdvertiseImageBitmap() != null);
        ImageView next = open().findViewById(R.id.advertisement_image);
        // A screen opened after caching shows the image at once.
        assertNotNull(next.getDrawable());
    }

    @Test
    public void twoDownloadsOfOneFileAtOnceLeaveItWhole() throws Exception {
        byte[] video = new byte[200_000];
        // The fixed seed makes the 200,000 bytes the same on every run and varied enough that a
        // truncated or mixed file fails the final comparison.
        new Random(1).nextBytes(video);
        Files.write(new File(danceHost, "videos/big.mp4").toPath(), video);
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch midway = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first download is held on its thread after its first bytes.
        DownloadUtil.getInstance().download("https://dance.example/videos/big.mp4", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                results.add("first");
            }

            @Override
            public void onDownloading(int progress) {
                // Only the first progress above zero blocks. midway tells the test that the first
                // download is under way, and release lets it carry on.
                if (progress > 0 && midway.getCount() > 0) {
                    midway.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }

            @Override
            public void onDownloadFailed() {
                results.add("first failed");
            }
        });
        // The test fails instead of hanging if the first download reports no progress within ten
        // seconds.
        assertTrue(midway.await(10, TimeUnit.SECONDS));
        DownloadUtil.getInstance().download("https://dance.example/videos/big.mp4", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                results.add("second");
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed() {
                results.add("second failed");
            }
        });
        // While the first download is held, the second must finish on its own, so "second" is
        // recorded first.
        waitUntil(() -> results.size() == 1);
        // Releasing the first download lets it finish. The result order and the saved file
        // together show that neither download spoiled the other.
        release.countDown();
        waitUntil(() -> results.size() == 2);

        assertEquals(Arrays.asList("second", "first"), results);
        assertArrayEquals(video, Files.readAllBytes(saved("big.mp4").toPath()));
    }
}
