/*
 * A RecyclerView adapter for the download queue: each Video row shows the state of that download,
 * and its action button changes with that state. On every bind the row falls into one of three
 * cases. It is the item DownloadService is actively fetching, with a pause button and a progress
 * bar refreshed by a per-holder StepRunner. It is waiting while another item downloads, shown as
 * error, paused or pending. Or nothing is downloading and the button starts the item through the
 * service. The close button removes the item from DownloadManager's saved queue.
 */
package Adapter;

import Callbacks.onItemClickedListener;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tubevideodownloader.player.App;
import com.tubevideodownloader.player.DownloadService;
import com.tubevideodownloader.player.R;

import java.util.List;

import utils.DownloadManager;
import utils.StepRunner;
import utils.Video;

public class downloading_adapter extends RecyclerView.Adapter<downloading_adapter.MyViewHolder> {

    /**
     * Public and not copied, so DownloadManager or the owner may change it, and removals must be
     * followed by notify calls as the close button does.
     */
    public List<Video> list;
    public onItemClickedListener clickedListener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public TextView title,status;
        public ImageView image,close;
        public ImageView action;
        /**
         * Counts StepRunner ticks since the last bind. After more than 6 ticks, a thumbnail that
         * has not loaded is requested again on each tick.
         */
        public int counter = 0;
        /**
         * Set by the Glide listener in loadImage: true once a bitmap arrives, false on failure.
         */
        public boolean imageLoaded = false;
        /**
         * Present only while the holder shows the active download. Any bind that shows another
         * state stops it and sets it to null, so an old runner cannot keep writing speed text into
         * a recycled row.
         */
        public StepRunner stepRunner;
        public ProgressBar progressBar;

        public MyViewHolder(View view) {
            super(view);
            parent = view;
            title = view.findViewById(R.id.title);
            action = view.findViewById(R.id.action);
            image = view.findViewById(R.id.image);
            status = view.findViewById(R.id.status);
            close = view.findViewById(R.id.close);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }


    public downloading_adapter(List<Video> list, onItemClickedListener onItemClickedListener) {
        this.clickedListener = onItemClickedListener;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_instance_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Video v = list.get(position);

        holder.title.setText(v.name);

        // Reset so the retry threshold counts from this bind and not from the holder's earlier
        // use.
        holder.counter = 0;

        // Requested for every state, before the state is chosen.
        loadImage(v,holder);





        if(DownloadService.isDownloading()){
            // A row is active only when the service reports a download and its current instance
            // holds a video equal to this one. Every other item while a download runs falls to the
            // queued branch.
            if(DownloadService.service.dnInstance != null && v.equals(DownloadService.service.dnInstance.video)){
                // downloading
                holder.close.setVisibility(View.INVISIBLE);
                holder.action.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadService.service.pause();
                    }
                });
                // Non-chunked rows get a determinate bar that the tick fills from
                // getDownloadProgress. Chunked rows get an indeterminate bar and never receive a
                // progress value.
                if(!v.chunked){
                    holder.progressBar.setIndeterminate(false);
                    holder.status.setText(v.getFileSizeStr()+"  Downloading");
                }else{
                    holder.status.setText(v.getFileSizeStr()+"  Downloading");
                    holder.progressBar.setIndeterminate(true);
                }
                // The tick runs with a period argument of 1000. It calls nextStep only while the
                // service has a download instance and the holder still has a runner, so a stopped
                // or cleared runner gets no further nextStep call from here.
                holder.stepRunner = new StepRunner(1000, new Runnable() {
                    @Override
                    public void run() {
                        if(DownloadService.service.dnInstance != null){
                            // For example, the size string followed by two spaces, the speed
                            // string and "/s".
                            String s = v.getFileSizeStr()+"  "+ DownloadService.service.getDownloadSpeedStr()+"/s";
                            holder.status.setText(s);
                            if(holder.stepRunner != null)
                                holder.stepRunner.nextStep();
                            if(!v.chunked){
                                holder.progressBar.setProgress(DownloadService.service.getDownloadProgress());
                            }
                        }
                        // counter grows on every tick, even when there is no download instance, so
                        // the image retry still happens after the download ends.
                        holder.counter++;
                        if(holder.counter >6 && !holder.imageLoaded){
                            loadImage(v,holder);
                        }
                    }
                });
                holder.stepRunner.start();
                holder.progressBar.setVisibility(View.VISIBLE);
            }else{
                // queued behind the active download
                holder.close.setVisibility(View.VISIBLE);
                // The holder may have shown the active row before being rebound here.
                if(holder.stepRunner != null){
                    holder.stepRunner.stop();
                    holder.stepRunner = null;
                }
                holder.progressBar.setVisibility(View.INVISIBLE);
                // Error takes precedence over paused, so an item with both flags shows the retry
                // button.
                if(v.error){
                    holder.status.setText("Error");
                    holder.action.setImageResource(R.drawable.ic_refresh_black_24dp);
                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the flag, saving the queue and rebinding at the current
                            // adapter position shows the row as paused or pending. It does not
                            // start the download, because another one is running.
                            v.error =false;
                            DownloadManager.saveDownloading();
                            notifyItemChanged(holder.getBindingAdapterPosition());
                        }
                    });
                }else{
                    if (v.paused) {
                        holder.status.setText(v.getFileSizeStr() + "  Paused");
                        holder.action.setImageResource(R.drawable.ic_download);
                        holder.action.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                v.paused = false;
                                DownloadManager.saveDownloading();
                                notifyItemChanged(holder.getBindingAdapterPosition());
                            }
                        });
                    }else{
                        holder.action.setImageResource(R.drawable.ic_time);
                        // Pending rows clear the listener so a tap does not run the action bound
                        // to a previous state of a recycled holder.
                        holder.action.setOnClickListener(null);
                        holder.status.setText(v.getFileSizeStr() +"  Pending");
                    }
                }

            }

        }else{
            // no download running
            holder.close.setVisibility(View.VISIBLE);
            if(holder.stepRunner != null){
                holder.stepRunner.stop();
                holder.stepRunner = null;
            }
            holder.progressBar.setVisibility(View.INVISIBLE);
            // Same states as the queued branch, but with no download running the buttons call
            // downloadItem at once instead of only rebinding the row.
            if(v.error){
                holder.status.setText(v.getFileSizeStr()+"  error");
                holder.action.setImageResource(R.drawable.ic_refresh_black_24dp);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        v.error =false;
                        DownloadManager.saveDownloading();
                        DownloadService.service.downloadItem(v);
                    }
                });
            }else{
                if (v.paused) {
                    holder.status.setText(v.getFileSizeStr() + "  Paused");
                    holder.action.setImageResource(R.drawable.ic_download);
                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is saved as unpaused before downloadItem is called, so the
                            // saved queue matches the restarted item.
                            v.paused = false;
                            DownloadManager.saveDownloading();
                            DownloadService.service.downloadItem(v);
                        }
                    });
                }else{
                    // An idle, non-error, unpaused item shows only its size, and its button starts
                    // it.
                    holder.status.setText(v.getFileSizeStr());
                    holder.action.setImageResource(R.drawable.ic_download);
                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadService.service.downloadItem(v);
                        }
                    });
                }
            }
        }

        // Removes the item from the saved queue and animates the row out at its current position,
        // which differs from the bound one once a row above it has been removed.
        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadManager.removeFromDownloading(v);
                notifyItemRemoved(holder.getBindingAdapterPosition());
            }
        });
    }

    /**
     * Uses thumbLink when it is non-empty and otherwise the local path, for example a partial file
     * on disk. The listener only records success in imageLoaded and returns false, so Glide still
     * places the bitmap or the placeholder into the ImageView. thumbnail(0.3f) shows a 30%-size
     * version first.
     */
    private void loadImage(final Video v, final MyViewHolder holder){
        String path = v.path;
        if(v.thumbLink != null && v.thumbLink.length() > 0){
            path = v.thumbLink;
        }
        Glide.with(App.getInstance())
                .asBitmap()
                .load(path)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        holder.imageLoaded = false;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        holder.imageLoaded = true;
                        return false;
                    }
                })
                .thumbnail(0.3f)
                .placeholder(R.drawable.ic_video)
                .into(holder.image);
    }



    @Override
    public int getItemCount() {
        // The row count is the live size of the shared list.
        return list.size();
    }
}
