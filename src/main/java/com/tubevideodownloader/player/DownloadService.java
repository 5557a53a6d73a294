/*
 * Downloads run on a DownloadInstance thread that writes a video's bytes into video.path, while
 * the main thread keeps dnInstance, the queue lists and the screen. A plain video is copied from
 * its link in one request; a chunked one first reads the whole playlist, then appends each chunk
 * in turn to the same file. The thread reports back by posting finished to the main looper.
 * finished moves the video to the downloads or marks it with error, then starts the first queued
 * video that is neither paused nor in error. pause clears dnInstance at once and leaves the thread
 * to stop by itself; its later finished call is then ignored.
 */
package com.tubevideodownloader.player;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import utils.DownloadManager;
import utils.Video;

/**
 * Downloads the queued videos one at a time, each on a background thread. The end of a download is
 * handled on the main thread, and the next pending video in the queue starts.
 */
public class DownloadService extends Service {
    /**
     * Set in onCreate and null until then; isDownloading and DownloadManager.addToDownloading
     * reach the service through it.
     */
    public static DownloadService service;
    /** Run on the main thread when a download starts, pauses or ends, so the open screen redraws. */
    public static Runnable onChange;
    /**
     * The running download, or null when idle; set by downloadItem and cleared by pause and
     * finished.
     */
    public DownloadInstance dnInstance;
    /**
     * Bound to the main looper, so finished runs on the thread that owns dnInstance and the lists.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isDownloading() {
        return service != null && service.dnInstance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An earlier instance is not stopped here, so this is called when dnInstance is null, as
     * addToDownloading and finished do.
     */
    public void downloadItem(Video video) {
        dnInstance = new DownloadInstance(video);
        dnInstance.start();
        changed();
    }

    /**
     * Needs a running download. stopped ends the copy loop at its next check; clearing dnInstance
     * at once makes the thread's later finished call return early.
     */
    public void pause() {
        dnInstance.stopped = true;
        dnInstance.video.paused = true;
        dnInstance = null;
        DownloadManager.saveDownloading();
        changed();
    }

    /**
     * Example: done 10000 of a length of 20000 gives 50. An unknown length, which
     * getContentLengthLong reports as -1, or a zero length gives 0.
     */
    public int getDownloadProgress() {
        return dnInstance.length > 0 ? (int) (dnInstance.done * 100 / dnInstance.length) : 0;
    }

    /**
     * Average bytes per second since the thread was made. Example: 10000 bytes after 500 ms gives
     * 20000 a second. The floor of 1 ms avoids dividing by zero right after the start.
     */
    public String getDownloadSpeedStr() {
        long ms = Math.max(1, System.currentTimeMillis() - dnInstance.startTime);
        return Formatter.formatShortFileSize(this, dnInstance.done * 1000 / ms);
    }

    private void finished(DownloadInstance instance, boolean ok) {
        // A paused download ends on its own thread later; by then it is no longer dnInstance.
        if (instance != dnInstance) {
            return;
        }
        // Cleared first, so isDownloading turns false when no pending video is left below.
        dnInstance = null;
        if (ok) {
            // moveToDownloads removes the video from the queue, and on failure the error flag set
            // next to it makes the loop below skip it, so a failed video is not retried straight
            // away.
            DownloadManager.moveToDownloads(instance.video);
        } else {
            instance.video.error = true;
            DownloadManager.saveDownloading();
        }
        // The first entry in queue order that is neither paused nor in error starts. downloadItem
        // calls changed itself, hence the early return.
        for (Video v : DownloadManager.downloading) {
            if (!v.paused && !v.error) {
                downloadItem(v);
                return;
            }
        }
        changed();
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    /**
     * The worker thread writes stopped, done and length, and the main thread reads them, so they
     * are volatile.
     */
    public class DownloadInstance extends Thread {
        public final Video video;
        volatile boolean stopped;
        volatile long done, length;
        /**
         * Taken when the instance is built, just before start, and used for the speed.
         */
        final long startTime = System.currentTimeMillis();

        DownloadInstance(Video video) {
            this.video = video;
        }

        @Override
        public void run() {
            boolean ok = true;
            // FileOutputStream replaces any earlier file, so a video that resumes after a pause is
            // fetched again from its first byte.
            try (OutputStream out = new FileOutputStream(video.path)) {
                URL url = new URL(video.link);
                if (!video.chunked) {
                    copy(url, out);
                } else {
                    // The playlist's lines that don't start with # are chunk addresses, relative to it.
                    List<String> chunks = new ArrayList<>();
                    // The whole playlist is read before any chunk is fetched.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (!line.isEmpty() && !line.startsWith("#")) {
                                chunks.add(line);
                            }
                        }
                    }
                    for (String chunk : chunks) {
                        // Each chunk address resolves against the playlist's URL: "1.ts" under
                        // ".../hls/list.m3u8" becomes ".../hls/1.ts". The chunks are appended in
                        // playlist order.
                        copy(new URL(url, chunk), out);
                    }
                }
            } catch (IOException e) {
                // Any IOException fails the whole video, including an error status such as 404,
                // which makes getInputStream throw.
                ok = false;
            }
            final boolean success = ok;
            // Posted rather than called here, since finished changes the lists and the screen,
            // which belong to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finished(DownloadInstance.this, success);
                }
            });
        }

        /**
         * length is overwritten on each call, while done keeps adding up across the calls made for
         * one video.
         */
        private void copy(URL url, OutputStream out) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                length = connection.getContentLengthLong();
                byte[] buffer = new byte[8192];
                int n;
                // stopped is checked before each read, so a pause takes effect after the buffer
                // that is in flight.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                }
            }
        }
    }
}
