package com.tubevideodownloader.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the "file" extra, a local path or an address.
 */
public class videoPlayer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoPath(getIntent().getStringExtra("file"));
        videoView.start();
    }
}
