/*
 * Covers the list of found videos, which play from their link or start a download when tapped. A
 * video that has qualities swaps the list for its qualities, and a tapped quality overwrites the
 * video's link and size before it is queued. Chunked videos offer no playback, whether shown as a
 * link or as a quality. The last test checks that videoPlayer passes its "file" extra to a
 * VideoView and starts it.
 */
package com.tubevideodownloader.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;
import java.util.List;

import Adapter.Adapter_Links_qualities;
import utils.DownloadManager;
import utils.Video;
import utils.quality;

/** Found links, their qualities and the player. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTest {

    /**
     * Builds a quality from its label, its size in bytes and its address.
     */
    static quality quality(String label, long size, String link) {
        quality q = new quality();
        q.quality = label;
        q.size = size;
        q.link = link;
        return q;
    }

    @Test
    public void foundLinksPlayAndQueue() throws Exception {
        Video plain = video("plain", serve("/plain", new byte[]{1, 2, 3}), false);
        // 1048576 bytes is one mebibyte, shown formatted in the row.
        plain.size = "1048576";
        // This link is never fetched: a chunked video can't be played, and it is not downloaded
        // here.
        Video chunked = video("chunked", "http://127.0.0.1/list.m3u8", true);
        chunked.size = "999";
        MainActivity activity = launch(plain, chunked);

        View first = row(activity, R.id.links, 0), second = row(activity, R.id.links, 1);
        assertEquals("plain", text(first, R.id.title));
        assertEquals(Formatter.formatShortFileSize(activity, 1048576), text(first, R.id.size));
        // The chunked row shows two spaces in place of a size, and its play button is dimmed to
        // 0.3.
        assertEquals("  ", text(second, R.id.size));
        assertEquals(0.3f, second.findViewById(R.id.play).getAlpha(), 0);

        second.findViewById(R.id.play).performClick();
        // Tapping the dimmed play button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        first.findViewById(R.id.play).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(videoPlayer.class.getName(), played.getComponent().getClassName());
        assertEquals(plain.link, played.getStringExtra("file"));

        // Nothing downloads yet, so plain starts at once; the gate holds its response until the
        // test ends.
        first.findViewById(R.id.download).performClick();
        assertEquals(Arrays.asList(plain), DownloadManager.downloading);
        assertEquals(plain, DownloadService.service.dnInstance.video);
    }

    @Test
    public void qualitiesShownInPlaceOfLinks() throws Exception {
        // No link of its own; the chosen quality supplies one.
        Video hd = video("hd", null, false);
        hd.qualities = Arrays.asList(quality("360p", 2048, "http://127.0.0.1/360"),
                quality("720p", 4096, serve("/720", new byte[]{7})));
        MainActivity activity = launch(hd);

        // With qualities present, download swaps the list instead of queuing the video.
        row(activity, R.id.links, 0).findViewById(R.id.download).performClick();
        RecyclerView links = activity.findViewById(R.id.links);
        assertTrue(links.getAdapter() instanceof Adapter_Links_qualities);
        // Row 1 is the 720p entry, the second in hd.qualities.
        View q720 = row(activity, R.id.links, 1);
        assertEquals("720p", text(q720, R.id.quality));
        assertEquals(Formatter.formatShortFileSize(activity, 4096), text(q720, R.id.size));

        q720.findViewById(R.id.play).performClick();
        assertEquals(hd.qualities.get(1).link, shadowOf(activity).getNextStartedActivity().getStringExtra("file"));
        // Queues hd with the 720p link and size: 4096 becomes "4096".
        q720.findViewById(R.id.download).performClick();
        assertEquals(List.of(hd), DownloadManager.downloading);
        assertEquals(hd.qualities.get(1).link, hd.link);
        assertEquals("4096", hd.size);
    }

    @Test
    public void chunkedQualitiesDoNotPlay() {
        Video live = video("live", null, true);
        live.qualities = Arrays.asList(quality("480p", 1, "http://127.0.0.1/480.m3u8"));
        MainActivity activity = launch(live);

        // The first click swaps in the qualities, so row 0 is now the 480p quality.
        row(activity, R.id.links, 0).findViewById(R.id.download).performClick();
        row(activity, R.id.links, 0).findViewById(R.id.play).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playerPlaysTheFile() {
        Intent intent = new Intent().putExtra("file", "http://127.0.0.1/v.mp4");
        // Builds the player with only the "file" extra, as MainActivity's play does.
        videoPlayer player = Robolectric.buildActivity(videoPlayer.class, intent).setup().get();
        VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/v.mp4", shadowOf(view).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }
}
