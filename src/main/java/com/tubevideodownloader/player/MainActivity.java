/*
 * Shows three lists: the videos passed in the intent, the download queue and the finished
 * downloads. Clicks from the link lists come into the two onClick methods, which either open
 * videoPlayer or queue the video through DownloadManager. The two download lists share
 * DownloadManager's list objects, so the onChange runnable set here redraws them whenever
 * DownloadService starts, pauses or ends a download.
 */
package com.tubevideodownloader.player;

import Adapter.Adapter_Links;
import Adapter.Adapter_Links_qualities;
import Adapter.downloading_adapter;
import Adapter.downloads_adapter;
import Callbacks.onItemClickedListener;
import Callbacks.onItemClickedListener2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import utils.DownloadManager;
import utils.Video;
import utils.quality;

/**
 * Lists the found videos (the "videos" extra), the download queue and the finished downloads.
 */
public class MainActivity extends Activity implements onItemClickedListener, onItemClickedListener2 {
    private RecyclerView links;
    private downloading_adapter downloadingAdapter;
    private downloads_adapter downloadsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // addToDownloading starts downloads through DownloadService.service, which that service
        // sets in its onCreate.
        startService(new Intent(this, DownloadService.class));

        // With no "videos" extra, an empty list is shown instead.
        ArrayList<Video> videos = (ArrayList<Video>) getIntent().getSerializableExtra("videos");
        links = findViewById(R.id.links);
        links.setAdapter(new Adapter_Links(videos != null ? videos : new ArrayList<Video>(), this));
        downloadingAdapter = new downloading_adapter(DownloadManager.downloading, this);
        ((RecyclerView) findViewById(R.id.downloading)).setAdapter(downloadingAdapter);
        downloadsAdapter = new downloads_adapter(DownloadManager.downloads, this, this);
        ((RecyclerView) findViewById(R.id.downloads)).setAdapter(downloadsAdapter);

        // A static field, so each new MainActivity replaces the runnable left by the one before
        // it.
        DownloadService.onChange = new Runnable() {
            @Override
            public void run() {
                downloadingAdapter.notifyDataSetChanged();
                downloadsAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * From Adapter_Links: 1 plays, 0 shows the qualities when there are any, else queues the video.
     */
    @Override
    public void onClick(Video video, int action) {
        if (action == 1) {
            play(video.link);
        } else if (video.qualities != null && !video.qualities.isEmpty()) {
            // The links list itself is swapped for this video's qualities, whose clicks come back
            // through the three-argument onClick.
            links.setAdapter(new Adapter_Links_qualities(video, this));
        } else {
            download(video);
        }
    }

    /**
     * From Adapter_Links_qualities: position is the index in video.qualities.
     */
    @Override
    public void onClick(Video video, int position, int action) {
        quality q = video.qualities.get(position);
        if (action == 1) {
            play(q.link);
        } else {
            // The chosen quality overwrites the video's link and size, so the queue and the
            // download use that file. Its size is stored as decimal text, e.g. 4096 becomes
            // "4096".
            video.link = q.link;
            video.size = String.valueOf(q.size);
            download(video);
        }
    }

    private void play(String file) {
        // videoPlayer reads the address from the "file" extra.
        Intent intent = new Intent(this, videoPlayer.class);
        intent.putExtra("file", file);
        startActivity(intent);
    }

    private void download(Video video) {
        DownloadManager.addToDownloading(video);
        // addToDownloading has already changed the shared queue list and may have started the
        // download, so the queue list only needs a redraw.
        downloadingAdapter.notifyDataSetChanged();
    }
}
