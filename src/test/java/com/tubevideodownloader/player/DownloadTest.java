/*
 * Drives the download queue through the screen: queued videos download in order, both plain and
 * chunked, a failure marks the video and a retry restarts it, the active row shows progress and
 * pauses or resumes, and a row's close button removes its own entry. The files are compared byte
 * for byte, and DownloadManager.load reloads the lists to check what was saved.
 */
package com.tubevideodownloader.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Adapter.downloading_adapter;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import utils.DownloadManager;
import utils.Video;

/** The download queue and DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so equal sizes give equal bytes; the retry test compares against a second
        // bytes(10).
        new Random(n).nextBytes(b);
        return b;
    }

    static byte[] read(Video video) throws Exception {
        return Files.readAllBytes(new File(video.path).toPath());
    }

    @Test
    public void queuedVideosDownloadOneAfterAnother() throws Exception {
        // 100000 bytes for the plain video, and two chunks of 3000 and 5000 bytes.
        byte[] plainBytes = bytes(100000), chunk1 = bytes(3000), chunk2 = bytes(5000);
        Video plain = video("plain", serve("/plain.mp4", plainBytes), false);
        serve("/hls/1.ts", chunk1);
        serve("/hls/2.ts", chunk2);
        // The two lines that don't start with # resolve to /hls/1.ts and /hls/2.ts.
        Video chunked = video("chunked", serve("/hls/list.m3u8", "#EXTM3U\n#EXTINF:1,\n1.ts\n#EXTINF:1,\n2.ts\n".getBytes()), true);
        MainActivity activity = launch(plain, chunked);

        // Nothing downloads yet, so the first click starts plain at once. It then blocks on the
        // gate, so the second click only queues chunked, which shows as pending.
        row(activity, R.id.links, 0).findViewById(R.id.download).performClick();
        row(activity, R.id.links, 1).findViewById(R.id.download).performClick();
        assertEquals(new File(activity.getFilesDir(), "plain.mp4").getPath(), plain.path);
        assertTrue(text(row(activity, R.id.downloading, 1), R.id.status).endsWith("Pending"));

        // Opening the gate lets plain finish; its finished call starts chunked, which finishes in
        // turn.
        waitForDownloads();
        assertArrayEquals(plainBytes, read(plain));
        // The chunked file must be the chunks back to back: 3000 + 5000 = 8000 bytes.
        byte[] both = new byte[8000];
        System.arraycopy(chunk1, 0, both, 0, 3000);
        System.arraycopy(chunk2, 0, both, 3000, 5000);
        assertArrayEquals(both, read(chunked));
        // moveToDownloads inserts at the front, so chunked, which finished last, comes first.
        assertEquals(List.of(chunked, plain), DownloadManager.downloads);
        assertTrue(DownloadManager.downloading.isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.downloading)).getChildCount());
        assertEquals("chunked", text(row(activity, R.id.downloads, 0), R.id.title));

        // Reloading from the preferences checks that both lists were saved after the moves.
        DownloadManager.load();
        assertEquals(0, DownloadManager.downloading.size());
        assertEquals(plain.path, DownloadManager.downloads.get(1).path);
    }

    @Test
    public void errorMarksTheVideoAndRetryStartsIt() throws Exception {
        // No handler is registered for this path yet, so the server answers 404 and the download
        // fails.
        Video missing = video("missing", "http://127.0.0.1:" + site.getAddress().getPort() + "/missing.mp4", false);
        MainActivity activity = launch(missing);
        row(activity, R.id.links, 0).findViewById(R.id.download).performClick();
        waitForDownloads();
        assertTrue(missing.error);
        // The error flag reaches the preferences through saveDownloading in finished.
        DownloadManager.load();
        assertTrue(DownloadManager.downloading.get(0).error);

        // Registered now so the retry finds the file; the gate is already open, so it answers at
        // once.
        serve("/missing.mp4", bytes(10));
        View row = row(activity, R.id.downloading, 0);
        assertTrue(text(row, R.id.status).endsWith("error"));
        // The error row's action button clears the error flag and starts the download again.
        row.findViewById(R.id.action).performClick();
        assertFalse(missing.error);
        waitForDownloads();
        assertArrayEquals(bytes(10), read(missing));
    }

    @Test
    public void activeRowTicksPausesAndResumes() throws Exception {
        final byte[] body = bytes(20000);
        // Sends the first half of the 20000 bytes, then holds the second half until the gate
        // opens.
        site.createContext("/slow.mp4", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, 10000);
            exchange.getResponseBody().flush();
            awaitGate();
            exchange.getResponseBody().write(body, 10000, 10000);
            exchange.close();
        });
        Video slow = video("slow", "http://127.0.0.1:" + site.getAddress().getPort() + "/slow.mp4", false);
        slow.size = "20000";
        Video next = video("next", serve("/next.mp4", bytes(5)), false);
        MainActivity activity = launch(slow, next);
        row(activity, R.id.links, 0).findViewById(R.id.download).performClick();
        row(activity, R.id.links, 1).findViewById(R.id.download).performClick();
        // Waits on the worker thread until the first half has arrived.
        while (DownloadService.service.dnInstance.done < 10000) {
            Thread.sleep(10);
        }

        // Moves the main looper's clock a second ahead, so delayed refreshes of the active row
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = row(activity, R.id.downloading, 0);
        assertTrue(text(row, R.id.status).endsWith("/s"));
        // 10000 of the 20000 bytes in the Content-Length gives 50.
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        // Its holder, bound again to the pending row, no longer pauses the running download.
        RecyclerView list = activity.findViewById(R.id.downloading);
        downloading_adapter adapter = (downloading_adapter) list.getAdapter();
        // The same holder bound to the pending row: clicking its action must leave the running
        // download alone.
        adapter.onBindViewHolder((downloading_adapter.MyViewHolder) list.getChildViewHolder(row), 1);
        row.findViewById(R.id.action).performClick();
        assertTrue(DownloadService.isDownloading());
        adapter.onBindViewHolder((downloading_adapter.MyViewHolder) list.getChildViewHolder(row), 0);

        // Pauses slow. The gate opens only after that, so the thread sees stopped and ends without
        // the second half.
        row.findViewById(R.id.action).performClick();
        gate.countDown();
        assertTrue(slow.paused);
        assertFalse(DownloadService.isDownloading());
        // Gives the stopped thread time to post its finished call, which is then ignored: both
        // videos stay queued and next does not start.
        Thread.sleep(200);
        idle();
        assertEquals(Arrays.asList(slow, next), DownloadManager.downloading);

        // Resuming slow downloads it again from the start; next follows once slow has finished.
        row(activity, R.id.downloading, 0).findViewById(R.id.action).performClick();
        assertFalse(slow.paused);
        waitForDownloads();
        assertArrayEquals(body, read(slow));
        // next finished last, so it is at the front.
        assertEquals(List.of(next, slow), DownloadManager.downloads);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void closeRemovesItsOwnRowFromTheSavedQueue() throws Exception {
        Video a = video("a", serve("/a.mp4", bytes(1)), false), b = video("b", serve("/b.mp4", bytes(2)), false);
        Video c = video("c", serve("/c.mp4", bytes(3)), false), d = video("d", serve("/d.mp4", bytes(4)), false);
        MainActivity activity = launch(a, b, c, d);
        for (int i = 0; i < 4; i++) {
            row(activity, R.id.links, i).findViewById(R.id.download).performClick();
        }

        // This view holds c's row; after b is removed, c moves to position 1.
        View third = row(activity, R.id.downloading, 2);
        row(activity, R.id.downloading, 1).findViewById(R.id.close).performClick();
        // Lays the list out again so the remaining rows are bound to their new positions.
        row(activity, R.id.downloading, 0);
        // The close button of the kept view must remove c, the entry it now shows, leaving a and
        // d.
        third.findViewById(R.id.close).performClick();
        assertEquals(List.of(a, d), DownloadManager.downloading);
        assertEquals("d", text(row(activity, R.id.downloading, 1), R.id.title));
        DownloadManager.load();
        assertEquals("d", DownloadManager.downloading.get(1).name);
        assertEquals(2, DownloadManager.downloading.size());
    }
}
