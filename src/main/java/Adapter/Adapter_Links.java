/*
 * A RecyclerView adapter that shows a list of Video objects, one row each, with a thumbnail, a
 * title, a formatted size and play and download buttons. Row taps are not handled here: they go to
 * the supplied listener with the video and an action code, 0 for download and 1 for play. Chunked
 * videos get a dimmed play button that ignores taps.
 */
package Adapter;

import Callbacks.onItemClickedListener;

import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.tubevideodownloader.player.App;
import com.tubevideodownloader.player.R;

import java.util.List;

import utils.Video;

public class Adapter_Links extends RecyclerView.Adapter<Adapter_Links.MyViewHolder> {
    /**
     * Kept as the caller's list, not a copy, so getItemCount follows it and the owner must call
     * the notify methods after changing it.
     */
    private List<Video> list;
    /**
     * May be null, and then both buttons do nothing.
     */
    public onItemClickedListener clickedListener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public TextView title, size;
        public ImageView image, play, download;

        public MyViewHolder(View view) {
            super(view);
            parent = view;
            image = view.findViewById(R.id.image);
            play = view.findViewById(R.id.play);
            title = view.findViewById(R.id.title);
            size = view.findViewById(R.id.size);
            download = view.findViewById(R.id.download);
        }
    }


    public Adapter_Links(List<Video> list, onItemClickedListener onItemClickedListener) {
        this.clickedListener = onItemClickedListener;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Video video = list.get(position);
        Log.e("tag1", "video :" + video.name);
        holder.title.setText(video.name);
        // video.size is text and is parsed only when it is longer than 3 characters, so "1048576"
        // becomes a short size string while "512" stays blank. A null or non-numeric size throws
        // inside the try and also leaves the two spaces.
        String sSize = "  ";
        try {
            if (video.size.length() > 3) {
                sSize = Formatter.formatShortFileSize(App.c(), Long.parseLong(video.size));
            }
        } catch (Exception e) {
        }
        // Loads the thumbnail with rounded corners of radius 10, showing ic_video until it
        // arrives.
        Glide.with(App.getInstance()).load(video.thumbLink)
                .placeholder(R.drawable.ic_video)
                .transform(new RoundedCorners(10))
                .into(holder.image);

        // Both branches set alpha because holders are recycled, and a dimmed button would
        // otherwise carry over to a non-chunked row.
        if(video.chunked){
            holder.play.setAlpha(0.3f);
        }else{
            holder.play.setAlpha(1f);
        }

        holder.size.setText(sSize);
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickedListener != null){
                    // Download is offered whether or not the video is chunked.
                    clickedListener.onClick(video,0);
                }
            }
        });

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play is reported only for non-chunked videos, matching the dimmed button.
                if(clickedListener != null && !video.chunked){
                    clickedListener.onClick(video,1);
                }
            }
        });

    }



    @Override
    public int getItemCount() {
        return list.size();
    }
}
