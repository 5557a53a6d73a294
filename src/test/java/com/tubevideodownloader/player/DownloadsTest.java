/*
 * Covers the finished-downloads list. A helper writes a 2048-byte file and adds its video to
 * DownloadManager.downloads before the screen opens. The test then plays a row, shares it through
 * a content address, opens its website, or shows a toast when it has none, and finally deletes the
 * file and its entry through the row's popup menu. Reloading the saved list at the end checks that
 * the delete was written.
 */
package com.tubevideodownloader.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import utils.DownloadManager;
import utils.Video;

/** The finished downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTest {

    /**
     * Writes 2048 zero bytes, so the row's size is known. The entry is added to the list but not
     * saved.
     */
    static Video finished(String name, String website) throws Exception {
        Video video = video(name, null, false);
        video.website = website;
        video.path = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".mp4").getPath();
        try (FileOutputStream out = new FileOutputStream(video.path)) {
            out.write(new byte[2048]);
        }
        DownloadManager.downloads.add(video);
        return video;
    }

    /**
     * Opens the row's popup with the more button, then calls the popup's listener directly with
     * the chosen item.
     */
    static void menu(View row, int item) {
        row.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void finishedDownloadsPlayShareDeleteAndOpenWebsite() throws Exception {
        Video site = finished("site", "https://example.com/watch");
        Video nosite = finished("nosite", null);
        // Saves both entries before launch, so the final reload shows what the delete wrote.
        DownloadManager.saveDownloads();
        MainActivity activity = launch();
        View row = row(activity, R.id.downloads, 0);
        assertEquals("https://example.com/watch", text(row, R.id.website));
        // A finished row shows the size of its local file, here 2048 bytes.
        assertEquals(Formatter.formatShortFileSize(activity, 2048), text(row, R.id.status));

        row.performClick();
        // Tapping the row plays the local file path.
        assertEquals(site.path, shadowOf(activity).getNextStartedActivity().getStringExtra("file"));
        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content address under the app's authority, not as a file path.
        assertEquals("content://com.tubevideodownloader.player/downloads/site.mp4", uri.toString());

        menu(row, R.id.openWebsite);
        // Started through the application's context, so it is read from the application's shadow.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(site.website), view.getData());
        menu(row(activity, R.id.downloads, 1), R.id.openWebsite);
        // The second row has no website, so a toast appears instead.
        assertEquals("Cant open website", ShadowToast.getTextOfLatestToast());

        menu(row, R.id.Delete);
        // Delete removes the file, and the nosite entry moves up to position 0.
        assertFalse(new File(site.path).exists());
        assertEquals("nosite", text(row(activity, R.id.downloads, 0), R.id.title));
        assertNull(row(activity, R.id.downloads, 1));
        DownloadManager.load();
        assertEquals(1, DownloadManager.downloads.size());
        assertEquals(nosite.path, DownloadManager.downloads.get(0).path);
    }
}
