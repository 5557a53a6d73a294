/*
 * Base for the Robolectric tests: before each test a DownloadService is created and a local HTTP
 * server is started on a free port. serve registers a path with fixed bytes and returns its full
 * address. Each response blocks on the gate, so a queued download stays running and later ones
 * stay pending until waitForDownloads opens it. After each test the gate is opened and the test
 * waits for the downloads to end before the server stops, so no download thread is left writing.
 */
package com.tubevideodownloader.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import utils.Video;

/**
 * Creates DownloadService as the host does, and a video site on 127.0.0.1 that serves the bytes a
 * test gives it (any other path answers 404). The bytes wait for the gate, so a download keeps
 * running until the test waits for the downloads.
 */
public abstract class AppTest {
    HttpServer site;
    /**
     * Count 1, one per test: once it is counted down, every later request goes through at once.
     */
    final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void startSite() throws Exception {
        // Runs the service's onCreate, so DownloadService.service points at it.
        Robolectric.setupService(DownloadService.class);
        // Port 0 lets the system pick a free port, which serve reads back.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.start();
    }

    @After
    public void stopSite() throws Exception {
        // Opens the gate first, so handlers blocked on it can answer before the server stops.
        waitForDownloads();
        site.stop(0);
    }

    String serve(String path, final byte[] body) {
        site.createContext(path, exchange -> {
            awaitGate();
            // Sends the body length as Content-Length, which the service reads as length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    void awaitGate() {
        try {
            gate.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Video video(String name, String link, boolean chunked) {
        Video video = new Video();
        video.name = name;
        video.link = link;
        video.chunked = chunked;
        return video;
    }

    static MainActivity launch(Video... videos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Wrapped in an ArrayList because MainActivity casts the extra to ArrayList.
        intent.putExtra("videos", new ArrayList<>(Arrays.asList(videos)));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The row at position in the RecyclerView list, after the main looper has run. */
    static View row(Activity activity, int list, int position) {
        idle();
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
        // Null when no view is laid out for that position.
        return holder == null ? null : holder.itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, including the finished calls that download
        // threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitForDownloads() throws InterruptedException {
        gate.countDown();
        // Polls up to 1000 times, 10 ms apart, running the looper each time so finished runs and
        // starts the next queued video. It stops as soon as nothing downloads.
        for (int i = 0; i < 1000 && DownloadService.isDownloading(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
