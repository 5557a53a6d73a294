/*
 * A RecyclerView adapter that lists the quality entries of a single Video, one row per entry in
 * video.qualities, with its label, size and play and download buttons. Taps go to the listener
 * with the video, the row index into qualities and an action code, 0 for download and 1 for play.
 * Play is dimmed and does nothing when the video is chunked.
 */
package Adapter;

import Callbacks.onItemClickedListener2;

import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tubevideodownloader.player.App;
import com.tubevideodownloader.player.R;

import utils.Video;
import utils.quality;

public class Adapter_Links_qualities extends RecyclerView.Adapter<Adapter_Links_qualities.MyViewHolder> {

    /**
     * Every row and the count come from this video's qualities list, so the list must not change
     * without a notify call.
     */
    private Video video;
    public onItemClickedListener2 clickedListener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public TextView play,quality,size,download;

        public MyViewHolder(View view) {
            super(view);
            parent = view;
            play = view.findViewById(R.id.play);
            quality = view.findViewById(R.id.quality);
            size = view.findViewById(R.id.size);
            download= view.findViewById(R.id.download);
        }
    }


    public Adapter_Links_qualities(Video video, onItemClickedListener2 onItemClickedListener) {
        this.clickedListener = onItemClickedListener;
        this.video = video;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_quality_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final quality q = video.qualities.get(position);
        Log.e("tag1", "video :" + q.quality);
        holder.quality.setText(q.quality);
        // Left as two spaces if formatting q.size throws.
        String sSize = "  ";
        try {
            // q.size is formatted directly as a byte count, with no length check.
            sSize = Formatter.formatShortFileSize(App.c(), q.size);
        } catch (Exception e) {
        }

        // Chunked is a property of the whole video, so every row gets the same alpha. Both
        // branches are needed to reset recycled holders.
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
                    // position is the index bound at bind time and selects the entry in
                    // video.qualities, so it can go stale if that list changes without a rebind.
                    clickedListener.onClick(video,position,0);
                }
            }
        });


        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickedListener != null && !video.chunked){
                    // Code 1 (play) is sent only for non-chunked videos.
                    clickedListener.onClick(video,position,1);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return video.qualities.size();
    }
}
