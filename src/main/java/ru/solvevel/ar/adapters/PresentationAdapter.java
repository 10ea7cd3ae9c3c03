/*
 * Shows a vertical list of images, one URI string per item, and sizes each row so the image keeps
 * its aspect ratio within the row width less a 34 dp inset. For type "presentation" every row uses
 * the target's single content size. For "gallery" row i uses gallery entry i, so the galleries
 * list must line up with items. Any other type falls back to a height of 200 pixels.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.listeners.PresentationListener;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class PresentationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> items;

    private Targets target;

    /**
     * Available width in pixels, the base for every row height.
     */
    private Integer width;

    private PresentationListener listener;

    private Context context;

    public PresentationAdapter(List<String> items, Targets target, Integer width, Context context) {
        this.items = items;
        this.target = target;
        this.width = width;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_presentation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            Uri imageUri = Uri.parse(items.get(position));
            ((ViewHolder)holder).imageView.setImageURI(imageUri);

            Integer height = 200;

            if (target.getType().equals("presentation")) {
                // Integer math: with width 1080, an inset of 102 px and content 1600 by 900,
                // height is (978 * 900) / 1600 = 550; the content width must not be zero.
                height = ((width - Math.round(Utils.pxFromDp(context, 34))) * target.getContent_height()) / target.getContent_width();
            } else if (target.getType().equals("gallery")) {
                height = ((width - Math.round(Utils.pxFromDp(context, 34))) * target.getGalleries().get(position).getHeight()) / target.getGalleries().get(position).getWidth();
            }

            ((ViewHolder)holder).rl_root.getLayoutParams().height = height;

            // The row gets new LinearLayout params with the computed height, 16 dp side margins
            // and 8 dp top and bottom margins, which suits a LinearLayout parent.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            layoutParams.setMargins(Math.round(Utils.pxFromDp(context, 16)), Math.round(Utils.pxFromDp(context, 8)), Math.round(Utils.pxFromDp(context, 16)), Math.round(Utils.pxFromDp(context, 8)));

            ((ViewHolder)holder).rl_root.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;

        RelativeLayout rl_root;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);

            rl_root = view.findViewById(R.id.rl_root);
        }
    }

    public void setPresentationListener(PresentationListener listener) {
        this.listener = listener;
    }
}
