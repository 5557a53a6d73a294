/*
 * A RecyclerView adapter for finished downloads: each Video row shows its title, source website,
 * local file size and a thumbnail read from the file itself. Tapping the row plays the file in the
 * videoPlayer activity. The share button and an overflow popup menu lead to shared helpers for
 * playing, deleting, opening the source site and sharing. Each action works on the Video captured
 * at bind time, and activity must be set because starting the player, the share chooser and the
 * FileProvider URI all need it.
 */
package Adapter;

import Callbacks.onItemClickedListener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tubevideodownloader.player.App;
import com.tubevideodownloader.player.R;
import com.tubevideodownloader.player.videoPlayer;

import java.io.File;
import java.util.List;

import utils.DownloadManager;
import utils.Video;

public class downloads_adapter extends RecyclerView.Adapter<downloads_adapter.MyViewHolder> {

    public List<Video> list;
    public onItemClickedListener clickedListener;
    /**
     * Needed by openVideo and share, and as the context for FileProvider.
     */
    Activity activity;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public TextView title, status, website;
        public ImageView image, more, share;
        public ProgressBar progressBar;

        public MyViewHolder(View view) {
            super(view);
            parent = view;
            title = view.findViewById(R.id.title);
            more = view.findViewById(R.id.more);
            website = view.findViewById(R.id.website);
            image = view.findViewById(R.id.image);
            share = view.findViewById(R.id.share);
            status = view.findViewById(R.id.status);
        }
    }


    public downloads_adapter(List<Video> list, onItemClickedListener onItemClickedListener, Activity activity) {
        this.clickedListener = onItemClickedListener;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Video v = list.get(position);

        holder.title.setText(v.name);
        Log.e("tag1", v.name);
        holder.website.setText(v.website);
        // Uses the local file size, unlike the queue adapter's getFileSizeStr.
        holder.status.setText(v.getFileSizeLocalStr());

        loadImage(v, holder);

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(v, view);
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(v.path);
            }
        });


        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideo(v);
            }
        });
    }

    /**
     * Glide decodes a frame from the local video path, with ic_video shown until it is ready or if
     * it fails.
     */
    private void loadImage(final Video v, final MyViewHolder holder) {
        Glide.with(App.getInstance())
                .load(v.path)
                .placeholder(R.drawable.ic_video)
                .into(holder.image);
    }

    /**
     * The popup is anchored to the tapped view. Each known menu id runs its helper and returns
     * true to mark the click handled, and unknown ids return false.
     */
    void showMenu(final Video v, View view) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.video_options, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.Play:
                        openVideo(v);
                        return true;
                    case R.id.Delete:
                        deleteVideo(v);
                        return true;
                    case R.id.openWebsite:
                        openWebsite(v);
                        return true;
                    case R.id.share:
                        share(v.path);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    private void openWebsite(Video v) {
        try {
            // getWebsite's value is parsed as a URI and sent to any app that can view it. NEW_TASK
            // is required because the activity is started from App.c() and not from an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getWebsite()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.c().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(App.getInstance(), "Cant open website", Toast.LENGTH_LONG).show();
        }
    }

    private void deleteVideo(final Video video) {
        // The index is taken before DownloadManager.removeFromDownloads runs, so the row to
        // animate is known whatever the removal does to the list.
        final int i = list.indexOf(video);
        DownloadManager.removeFromDownloads(video);
        File f = new File(video.path);
        // The file is deleted only if it still exists, and the row is removed whether or not the
        // delete succeeds.
        if (f.exists()) {
            f.delete();
        }
        notifyItemRemoved(i);
    }

    private void openVideo(Video v) {
        Intent intent = new Intent(activity, videoPlayer.class);
        // The player receives the file path in the "file" extra.
        intent.putExtra("file", v.path);
        activity.startActivity(intent);
    }

    private void share(String path) {
        File f = new File(path);
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws. The path must also lie under one of that provider's configured roots.
        Uri uri = FileProvider.getUriForFile(activity, "com.tubevideodownloader.player", f);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The extra text is built from the app's package name, so it points to whatever package is
        // installed.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download more videos here https://play.google.com/store/apps/details?id=" + App.getInstance().getPackageName());
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent i = Intent.createChooser(shareIntent, "Share Image using");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(App.c(), "No application found to open this file.", Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public int getItemCount() {
        // The row count is the live size of the public list.
        return list.size();
    }
}
