/*
 * Shows a target's photos as a list of titled images. The image comes from a copy in the app's
 * data directory when one exists, and otherwise from the target's API. On bind, the local path is
 * built from the target code and photo id, and the remote URL from the account, project, target
 * and photo ids, with the target's edit time as the query string. Row taps go to a PhotosListener,
 * which must be set first.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.listeners.PhotosListener;
import ru.solvevel.ar.models.Photos;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Photos> photos;
    private Context context;
    private PhotosListener listener;
    private Targets target;

    public PhotosAdapter(List<Photos> photos, Targets target, Context context) {
        this.photos = photos;
        this.target = target;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_photos, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PhotosAdapter.ViewHolder) {
            PhotosAdapter.ViewHolder viewHolder = (PhotosAdapter.ViewHolder) holder;

            // set title
            viewHolder.textView.setText(photos.get(position).getTitle());

            // set image
            Uri imageUri = null;
            // The local copy is looked for at <dataDir>/<target code>/photos/<photo id>.jpg.
            File file = new File(context.getApplicationInfo().dataDir + "/" + target.getCode() + "/photos/" + photos.get(position).getId() + ".jpg");
            // Utils.isLocalFileExist decides whether the local file is used, and it also receives
            // the target.
            if (Utils.isLocalFileExist(context, target, file)) {
                // local
                imageUri = Uri.fromFile(file);
            } else {
                // online
                try {
                    // The URL-encoded edit time is appended after "?", so the URL changes whenever
                    // the target's edited_at does, and the image loader does not match it to a
                    // copy cached under the old URL.
                    imageUri = Uri.parse(target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/photos/" + photos.get(position).getId() + ".jpg?" +  URLEncoder.encode(target.getEdited_at(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // still try to find it
                    imageUri = Uri.parse(target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/photos/" + photos.get(position).getId() + ".jpg");
                    // UTF-8 is always available on Java platforms, so this fallback, which uses
                    // the URL without the query, is only defensive.
                    e.printStackTrace();
                }
            }
            viewHolder.imageView.setImageURI(imageUri);
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row layout.
        return 0;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);

            // find views
            imageView = itemView.findViewById(R.id.imageView);
            textView = itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a row that is being removed or waiting for layout have NO_POSITION
                    // and are ignored.
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onClick(photos.get(position));
                    }
                }
            });
        }
    }

    public void setPhotosListener(PhotosListener listener) { this.listener = listener; }
}
