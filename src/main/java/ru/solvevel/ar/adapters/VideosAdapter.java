/*
 * Binds a list of videos to RecyclerView rows that show a title, like count, view count and
 * thumbnail. The thumbnail comes from a file under the app's data directory when one exists for
 * the target. Otherwise it is loaded from a server URL built from the target's fields. A row click
 * passes the video at that row's current adapter position to the listener set through
 * setVideosListener. setItems swaps the list and redraws every row.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.listeners.VideosListener;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.Videos;
import ru.solvevel.ar.utils.Utils;

public class VideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by binding, item counting and click lookup alike, so replacing it through setItems
     * affects all three.
     */
    private List<Videos> videos;
    private Targets target;
    private Context context;
    private VideosListener videosListener;

    public VideosAdapter(List<Videos> videos, Targets target, Context context) {
        this.videos = videos;
        this.target = target;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_videos, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof ViewHolder) {
            ViewHolder contentViewHolder = (ViewHolder) viewHolder;
            contentViewHolder.textView.setText(videos.get(i).getTitle());
            // The empty-string prefix converts the count to a String, so the CharSequence overload
            // of setText is used.
            contentViewHolder.textView_likes.setText(""+videos.get(i).getLikes());
            contentViewHolder.textView_views.setText(""+videos.get(i).getViews());
            // With target code "abc" and video id 7, this is <dataDir>/abc/videos/7.jpg.
            File targetDirectory = new File(context.getApplicationInfo().dataDir+"/"+target.getCode()+"/videos/"+videos.get(i).getId()+".jpg");
            Uri imageUri = null;
            // Prefer the locally cached thumbnail, otherwise load it from the server
            if (Utils.isLocalFileExist(context,target,targetDirectory)) {
                imageUri = Uri.fromFile(targetDirectory);
            } else {
                try {
                    // The encoded edit time is appended as a query, so the URL changes whenever
                    // the target's edit time changes. UTF-8 is always supported, so the catch
                    // branch is only a fallback.
                    imageUri = Uri.parse(target.getApi_url()+"files/userdate/"+target.getAccount_id()+"/"+target.getProject_id()+"/"+target.getId()+"/videos/"+videos.get(i).getId()+".jpg?"+ URLEncoder.encode(target.getEdited_at(),"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Same URL without the edit-time query.
                    imageUri = Uri.parse(target.getApi_url()+"files/userdate/"+target.getAccount_id()+"/"+target.getProject_id()+"/"+target.getId()+"/videos/"+videos.get(i).getId()+".jpg");
                    e.printStackTrace();
                }
            }
            contentViewHolder.imageView.setImageURI(imageUri);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type exists, so the instanceof check in onBindViewHolder holds for every
        // holder created by this adapter.
        return 0;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Non-static, so the click handler reads the adapter's current list and listener at click
     * time. The listener is called without a null check, so it must be set before rows are
     * clicked.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;
        TextView textView;
        TextView textView_likes;
        TextView textView_views;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            textView = itemView.findViewById(R.id.textView);
            textView_likes = itemView.findViewById(R.id.textView_likes);
            textView_views = itemView.findViewById(R.id.textView_views);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION while the row is being removed or the
                    // data has changed before layout; such clicks are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        videosListener.onClick(videos.get(position));
                    }
                }
            });
        }
    }

    public void setItems(List<Videos> videos) {
        this.videos = videos;
        // Rebinds all rows, since no item-level changes are reported.
        notifyDataSetChanged();
    }

    public void setVideosListener(VideosListener videosListener) {
        this.videosListener = videosListener;
    }
}
