/*
 * Shows a news feed in which each item uses a large or regular layout according to its is_big
 * flag, with tag, title, view and like counts, an image and a liked icon. setItems replaces or
 * appends items, and setLike and setView patch a single item by id once the host has new counts.
 * Taps on the tag, the like area, the comments icon and the whole row go to a NewsListener, which
 * must be set before any tap. A like tap changes the icon and count on screen at once, but the
 * stored item changes only through setLike.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.listeners.NewsListener;
import ru.solvevel.ar.models.News;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This field is public, and appending in setItems adds into this same list object.
     */
    public List<News> items;
    private Context context;
    private NewsListener listener;

    public NewsAdapter(List<News> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 0 inflates the large layout and any other type inflates the regular one.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                viewType == 0 ? R.layout.list_news_big : R.layout.list_news,
                parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {

        // Big items get type 0, so RecyclerView keeps the two layouts in separate pools and only
        // reuses a holder for an item of the same size.
        if (items.get(position).getIs_big())
            return 0;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolder) {

            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.tv_tag.setText("#" + items.get(position).getTag());
            viewHolder.tv_title.setText(items.get(position).getTitle());
            // Concatenating with an empty string passes a String, since setText(int) would treat
            // the number as a resource id.
            viewHolder.tv_views.setText(items.get(position).getViews() + "");
            viewHolder.tv_like.setText(items.get(position).getLikes() + "");
            viewHolder.iv.setImageURI(Uri.parse(items.get(position).getImage()));

            if (items.get(position).getIs_liked()) {
                viewHolder.iv_like.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_news_like_on));
            } else {
                viewHolder.iv_like.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_news_like_off));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Code 1 replaces the list with a copy and redraws everything; any other code appends. For
     * example, 10 existing items plus 5 new ones notify an insertion of 5 items starting at
     * position 10.
     */
    public void setItems(List<News> items, int code) {
        if (code == 1) {

            this.items = new ArrayList<>(items);
            notifyDataSetChanged();

        } else {

            // The old size must be read before addAll, because it is where the inserted range
            // starts.
            int size = this.items.size();
            this.items.addAll(new ArrayList<>(items));
            notifyItemRangeInserted(size, items.size());
        }
    }

    /**
     * Only the first item with a matching id is updated and redrawn; an unknown id changes
     * nothing.
     */
    public void setLike(Integer newsId, Integer likes, Boolean isLiked) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(newsId)) {
                items.get(i).setLikes(likes);
                items.get(i).setIs_liked(isLiked);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * This works like setLike, but for the view count only.
     */
    public void setView(Integer newsId, Integer views) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(newsId)) {
                items.get(i).setViews(views);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView iv;

        TextView tv_tag, tv_title, tv_views, tv_like;
        LinearLayout ll_like;
        ImageView iv_like, iv_comments;

        public ViewHolder(View itemView) {
            super(itemView);

            iv = itemView.findViewById(R.id.iv);
            iv_like = itemView.findViewById(R.id.iv_like);
            iv_comments = itemView.findViewById(R.id.iv_comments);
            // Only layouts that contain the comments icon get this setup. The icon starts hidden
            // and is tinted with a fixed ARGB colour.
            if (iv_comments != null) {
                iv_comments.setVisibility(View.GONE);
                iv_comments.setColorFilter(0xFFC10325); // default color
                iv_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onComment(items.get(position));
                        }
                    }
                });
            }

            tv_tag = itemView.findViewById(R.id.tv_tag);
            tv_tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onTag(items.get(position));
                    }
                }
            });

            tv_views = itemView.findViewById(R.id.tv_views);
            tv_like = itemView.findViewById(R.id.tv_like);

            tv_title = itemView.findViewById(R.id.tv_title);

            ll_like = itemView.findViewById(R.id.ll_like);
            ll_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is shown on screen only, computed from the stored item: a
                    // liked item with 12 likes shows 11, an unliked one shows 13. The stored News
                    // is unchanged, so a rebind before setLike shows the old values again.
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        News news = items.get(position);
                        if (news.getIs_liked()) {
                            iv_like.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_news_like_off));
                            tv_like.setText((news.getLikes() - 1) + "");
                        } else {
                            iv_like.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_news_like_on));
                            tv_like.setText((news.getLikes() + 1) + "");
                        }
                        listener.onLike(items.get(position));
                    }
                }
            });

            // A tap on any part of the row not handled by a child view opens the item through the
            // listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onClick(items.get(position));
                    }
                }
            });
        }
    }


    /**
     * This must be called before any tap, because every click handler calls the listener without a
     * null check.
     */
    public void setNewsListener(NewsListener listener) {
        this.listener = listener;
    }

}
