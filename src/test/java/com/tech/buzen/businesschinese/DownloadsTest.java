/*
 * Drives MainActivity under Robolectric against the content server that Host starts, and plays the
 * download service itself. For each queued DownloadManager request, finish() checks it, copies the
 * file from its URI to its destination, sets its status and broadcasts ACTION_DOWNLOAD_COMPLETE.
 * The app enqueues one clip at a time, so finish must be called with ids 0, 1, 2 and so on in
 * order. The Downloads screen tests put files and BusinessDB records in place directly, then open
 * the screen from the drawer and act on its rows through row().
 */
package com.tech.buzen.businesschinese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A category's audio downloaded through DownloadManager (the host's part - fetching each
 * file to where the request points and broadcasting its completion - is done here), and the
 * Downloads screen that lists, plays and deletes the files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DownloadsTest {

    /**
     * Built fresh for each test in host(); the tests read its dialogs, toasts and system services
     * through it.
     */
    private MainActivity main;

    @Before
    public void host() throws Exception {
        // The server must answer before the activity starts, since the app and fetch() both read
        // clips from it over HTTP.
        Host.server();
        // Gives every media source the same media info, so Robolectric's MediaPlayer can play the
        // clips.
        Host.media();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void downloadAllFetchesEveryClipOfTheCategoryAndTheTipShowsOnce() throws Exception {
        View downloadAll = lesson("Greetings").findViewById(R.id.downloadAll);
        // One tap-target tip is on screen before any download; the end of the test checks that
        // reopening adds no second one.
        assertEquals(1, tips());
        assertFalse(MainActivity.getToolTipContent());

        // The click opens the progress dialog and asks for storage permission; no request is
        // queued until the grant below.
        downloadAll.performClick();
        Host.idle();
        assertTrue(MainActivity.downloadMultipleAudios.isShowing());
        permission(PackageManager.PERMISSION_GRANTED);
        finish(0, DownloadManager.STATUS_SUCCESSFUL);
        // One of eight clips is done: 1/8 is 12.5%, which the title shows as 13%.
        assertEquals("Downloading ... 13%", MainActivity.dmaTitle.getText().toString());
        // Each completion makes the app queue the next clip, which finish checks through the
        // request count before it completes that clip.
        for (long id = 1; id < 8; id++) finish(id, DownloadManager.STATUS_SUCCESSFUL);

        assertFalse(MainActivity.downloadMultipleAudios.isShowing());
        assertEquals("Download closed", ShadowToast.getTextOfLatestToast());
        // Each successful completion leaves one record and one file, so there are eight of each.
        assertEquals(8, new BusinessDB(main).countDownloads());
        File folder = new File(new BusinessFunctions().getAppFolder());
        assertEquals(8, folder.list().length);
        assertTrue(new File(folder, "mingpian.wav").length() > 44);

        // Everything is on the device now: the button only says so and hides.
        downloadAll.performClick();
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, downloadAll.getVisibility());
        // The second click queued nothing new.
        assertEquals(8, downloads().getRequestCount());

        // Going back and reopening the lesson must not add another tip to the decor view.
        main.onBackPressed();
        Host.idle();
        lesson("Greetings");
        assertEquals(1, tips());
    }

    @Test
    public void downloadsScreenListsPlaysAndDeletesTheFile() throws Exception {
        File file = fetch("mingpian.wav");
        new BusinessDB(main).downloaded("1001", "mingpian.wav");
        Host.drawer(main, R.id.downloads);
        // The list fills after the fragment reads the records, so the looper runs until the row's
        // text appears.
        assertTrue(Host.idleUntil(() -> row("mingpian.wav") != null, 5000));

        row("mingpian.wav").findViewById(R.id.audio).performClick();
        // Each round moves the looper's clock 100 ms so playback can advance; the icon must turn
        // to ic_rewind within ten seconds.
        assertTrue(Host.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Host.image(row("mingpian.wav"), R.id.audio) == R.drawable.ic_rewind;
        }, 10000));

        // Delete opens an alert; the file, the record and the row go only once Host.confirm taps
        // its positive button.
        row("mingpian.wav").findViewById(R.id.delete).performClick();
        Host.idle();
        Host.confirm();
        assertFalse(file.exists());
        assertEquals(0, new BusinessDB(main).countDownloads());
        assertEquals(null, row("mingpian.wav"));
        // With no record left, the fragment shows its error text in place of the list.
        TextView error = Host.top(main).getView().findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No downloads", error.getText().toString());
    }

    @Test
    public void aRecordWhoseFileIsGoneCannotPlayButStillDeletes() throws Exception {
        // Only tongshi.wav is on disk, but both clips get a record, so mingpian.wav's row points
        // at a missing file.
        fetch("tongshi.wav");
        BusinessDB bd = new BusinessDB(main);
        bd.downloaded("1002", "tongshi.wav");
        bd.downloaded("1001", "mingpian.wav");
        Host.drawer(main, R.id.downloads);
        assertTrue(Host.idleUntil(() -> row("mingpian.wav") != null, 5000));
        // A record gives a row even when its file is missing.
        assertEquals(2, Downloads.lv.getCount());

        row("mingpian.wav").findViewById(R.id.audio).performClick();
        // The missing file is noticed on tap: the app toasts and keeps the play icon.
        assertTrue(Host.idleUntil(() -> "Resource no longer on device".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(R.drawable.ic_play, Host.image(row("mingpian.wav"), R.id.audio));

        // The other clip starts, and deleting this record rebuilds the list under it.
        Set<Thread> older = new HashSet<>(Thread.getAllStackTraces().keySet());
        // With the snapshot taken just above, Host.workers waits only for threads this tap starts,
        // so playback setup ends before the delete.
        row("tongshi.wav").findViewById(R.id.audio).performClick();
        Host.workers(older, 5000);
        row("mingpian.wav").findViewById(R.id.delete).performClick();
        Host.confirm();
        assertEquals(null, row("mingpian.wav"));
        // Deleting one record leaves the other clip's file and record in place.
        assertTrue(new File(new BusinessFunctions().getAppFolder(), "tongshi.wav").exists());
        assertEquals(1, bd.countDownloads());
    }

    @Test
    public void downloadsViewMadeAgainListensForTheStopOnce() throws Exception {
        String stop = new BusinessVariables().stopPlayers;
        // Counted before the screen opens, so only the rise caused by the Downloads view is
        // measured.
        int before = Host.receivers(main, stop);
        Host.drawer(main, R.id.downloads);
        Fragment downloads = Host.top(main);
        // Detach destroys the fragment's view and attach builds it again; a receiver added for
        // each view and never removed would make the count before + 2.
        main.getSupportFragmentManager().beginTransaction().detach(downloads).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(downloads).commitNow();
        assertEquals(before + 1, Host.receivers(main, stop));
    }

    @Test
    public void aRefusedPermissionOrAFailedDownloadRecordsNothing() throws Exception {
        View downloadAll = lesson("Greetings").findViewById(R.id.downloadAll);
        downloadAll.performClick();
        Host.idle();
        permission(PackageManager.PERMISSION_DENIED);
        // Denied: the dialog closes, a toast explains why, and nothing is enqueued.
        assertFalse(MainActivity.downloadMultipleAudios.isShowing());
        assertEquals("Business Chinese requires storage permission to download audio", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        downloadAll.performClick();
        Host.idle();
        // The grant queues the first clip, id 0.
        permission(PackageManager.PERMISSION_GRANTED);
        // Another download's completion does not move the queue.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        Host.idle();
        // Still one request: the completion of id 99 did not match the app's download.
        assertEquals(1, downloads().getRequestCount());
        assertEquals("Downloading ... 0%", MainActivity.dmaTitle.getText().toString());

        // finish writes no file for a failed clip; the app toasts, yet still queues id 1.
        finish(0, DownloadManager.STATUS_FAILED);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        for (long id = 1; id < 8; id++) finish(id, DownloadManager.STATUS_SUCCESSFUL);
        assertFalse(MainActivity.downloadMultipleAudios.isShowing());
        List<String> names = new ArrayList<>();
        // getDownloads gives one map per record; dw_name is the key of its file name.
        for (HashMap<String, Object> row : new BusinessDB(main).getDownloads("0")) names.add((String) row.get(new BusinessVariables().dw_name));
        // Seven records, one for each successful clip and none for the failed mingpian.wav.
        assertEquals(7, names.size());
        assertFalse(names.contains("mingpian.wav"));
        assertFalse(new File(new BusinessFunctions().getAppFolder(), "mingpian.wav").exists());
    }

    /** Opens a free lesson from its Categories tile; returns the vocabulary tab's view. */
    private View lesson(String name) throws InterruptedException {
        // Waits up to 30 s, since Categories loads its tiles from the server first.
        assertTrue(Host.idleUntil(() -> Host.find(main.findViewById(R.id.content), name) != null, 30000));
        Host.click(main.findViewById(R.id.content), name);
        // The tabs open through fragment transactions, so the vocabulary view exists only after
        // the looper has run them.
        assertTrue(Host.idleUntil(() -> Host.vocabulary(main) != null, 30000));
        return Host.vocabulary(main);
    }

    /** The user's answer to the storage permission request. */
    private void permission(int result) {
        // The shadow keeps the activity's last permission request and the request code the app
        // expects back.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Granting in the shadow application as well makes the app's later permission checks agree
        // with the result passed below.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivered directly, as the system does once the user answers.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        Host.idle();
    }

    /** The download service's part: a successful request's file is written where it points, then completion is broadcast. */
    private void finish(long id, int status) throws Exception {
        // Request n exists only after ids 0 to n-1 have completed, so n + 1 requests are expected;
        // for example finish(3) expects 4.
        assertEquals(id + 1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // The bytes behind the request's URI go to the destination the app chose, replacing
            // any earlier copy.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Set before the broadcast, so a status query made on completion sees it.
        request.setStatus(status);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.idle();
    }

    private ShadowDownloadManager downloads() {
        // The shadow keeps each enqueued request in order; the test takes the nth one as id n - 1,
        // counting from 0.
        return shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** A clip from the content server put in the app folder, as a finished download leaves it. */
    private File fetch(String name) throws Exception {
        File file = new File(new BusinessFunctions().getAppFolder(), name);
        // The app folder may not exist before any download, so it is created here.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(new BusinessVariables().domGet + "media/" + name).openStream()) {
            // This form of Files.copy throws if the file already exists, so a name can be fetched
            // only once per test.
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** The Downloads row showing this file name. */
    private View row(String name) {
        Fragment top = Host.top(main);
        // Null when another screen is on top or its view is gone; otherwise the text's parent, the
        // row holding its audio and delete buttons.
        View text = top instanceof Downloads && top.getView() != null ? Host.find(top.getView(), name) : null;
        return text == null ? null : (View) text.getParent();
    }

    private int tips() {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int n = 0;
        // TapTargetView adds itself to the window's decor view, so counting those children counts
        // the tips shown.
        for (int i = 0; i < decor.getChildCount(); i++) if (decor.getChildAt(i) instanceof TapTargetView) n++;
        return n;
    }
}
