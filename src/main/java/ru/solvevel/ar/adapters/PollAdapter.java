/*
 * Feeds a RecyclerView with a poll screen: position 0 is a header card with the target's title,
 * like and dislike counts, the current vote and a comment box, and every later position is one
 * comment. Index 0 of the list is a slot for the header. updateComments builds the list that way
 * by putting a null before the comments, so comment rows read items.get(position) directly and the
 * header never reads its own item. Votes and typed comments leave the adapter only through the
 * PollListener given to setPollListener. updateTarget rebinds just the header, while updateAccount
 * and updateComments rebind every row.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.activities.LoginActivity;
import ru.solvevel.ar.listeners.PollListener;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Comments;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class PollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index 0 holds the header slot and is never read as a comment; the constructor takes the
     * caller's list as is, so that list must keep the same layout.
     */
    private List<Comments> items = new ArrayList<>();

    private Targets target;
    private AccountManager accountManager;
    private Context context;

    /**
     * View type codes shared by getItemViewType and onCreateViewHolder; any other code makes
     * onCreateViewHolder return null.
     */
    private final int VIEW_ITEM_INFO = 1;
    private final int VIEW_ITEM_COMMENT = 2;

    private PollListener listener;

    public PollAdapter(List<Comments> items, Targets target, AccountManager accountManager, Context context) {
        this.items = items;
        this.target = target;
        this.accountManager = accountManager;
        this.context = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        if (viewType == VIEW_ITEM_INFO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_poll_info, parent, false);
            vh = new ViewInfoHolder(view);

        } else if (viewType == VIEW_ITEM_COMMENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_poll_comment, parent, false);
            vh = new ViewCommentHolder(view);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewInfoHolder) {
            ViewInfoHolder viewHolder = ((ViewInfoHolder) holder);

            // Holders are reused, so both vote icons are tinted white again on every bind rather
            // than keeping an earlier tint.
            viewHolder.imageView_like.setColorFilter(0xffffffff);
            viewHolder.imageView_dislike.setColorFilter(0xffffffff);

            viewHolder.textView_title.setText(target.getContent_text());
            viewHolder.textView_likes.setText(target.getPoll_likes() + "");
            viewHolder.textView_dislikes.setText(target.getPoll_dislikes() + "");

            // Both gradient stops use the same account colour, so this is a solid fill with 8 dp
            // corners that marks the chosen side; the colour string must be one Color.parseColor
            // accepts, or it throws.
            GradientDrawable selected_bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor(target.getAccount().getColor()), Color.parseColor(target.getAccount().getColor())});
            selected_bg.setCornerRadius(Utils.pxFromDp(context, 8));
            // Poll value 0 means no vote, -1 a dislike and 1 a like; any other value leaves both
            // backgrounds as the reused view last had them.
            if (target.getPoll_value() == 0) {
                viewHolder.rl_poll_dislike.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_not_selected));
                viewHolder.rl_poll_like.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_not_selected));

            } else if (target.getPoll_value() == -1) {
                viewHolder.rl_poll_dislike.setBackground(selected_bg);
                viewHolder.rl_poll_like.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_not_selected));
            } else if (target.getPoll_value() == 1) {
                viewHolder.rl_poll_dislike.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_not_selected));
                viewHolder.rl_poll_like.setBackground(selected_bg);
            }

            // The header avatar is the current device's, at the target's API base plus
            // "files/avatars/" plus the device id plus ".jpg".
            viewHolder.imageView_avatar.setImageURI(Uri.parse(target.getApi_url() + "files/avatars/" + accountManager.device_id + ".jpg"));

            // Leaves out the header slot, so a list of one null and three comments shows 3.
            viewHolder.textView_comments.setText((items.size() - 1) + "");

            // mutate() gives this field its own drawable state, so the colour filter does not also
            // tint other views that share the same background drawable.
            viewHolder.editText.getBackground().mutate().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_ATOP);

            // With no device name the field cannot take focus on touch, so a tap reaches the click
            // listener that opens login instead of the keyboard; this is set again on bind because
            // updateAccount may have changed the account.
            if (accountManager.device_name == null) {
                viewHolder.editText.setFocusableInTouchMode(false);
            } else {
                viewHolder.editText.setFocusableInTouchMode(true);
            }

        } else if (holder instanceof ViewCommentHolder) {
            ((ViewCommentHolder) holder).imageView_avatar.setImageURI(Uri.parse(target.getApi_url() + "files/avatars/" + items.get(position).getDevice_id() + ".jpg"));

            ((ViewCommentHolder) holder).textView_name.setText(items.get(position).getDevice().getName());
            ((ViewCommentHolder) holder).textView_text.setText(items.get(position).getText());

            // Both formats use the default locale and time zone; if parsing fails the time view
            // keeps whatever the reused view last showed.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date mDate = sdf.parse(items.get(position).getCreated_at());
                long timeInMilliseconds = mDate.getTime();
                ((ViewCommentHolder) holder).textView_time.setText(new SimpleDateFormat("dd MMM. yyyy").format(timeInMilliseconds).toLowerCase());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Includes the header slot at position 0.
        return items.size();
    }

    public void updateAccount(AccountManager accountManager) {
        // The account affects the header's avatar and the comment field's focus rule, so every row
        // is rebound.
        this.accountManager = accountManager;
        notifyDataSetChanged();
    }

    public void updateTarget(Targets target) {
        // Only position 0 is rebound; comment rows keep avatar URLs built from the earlier target
        // until their next bind.
        this.target = target;
        notifyItemChanged(0);
    }

    public void updateComments(Targets target, List<Comments> comments) {
        this.target = target;

        // A new list is built, so comment i of the argument lands at position i + 1, and later
        // changes to the caller's list do not show here.
        items = new ArrayList<>();
        items.add(null);
        items.addAll(comments);

        notifyDataSetChanged();
    }

    public int getItemViewType(int position) {
        // Position 0 is the header no matter what the list holds there.
        if (position == 0) {
            return VIEW_ITEM_INFO;
        } else {
            return VIEW_ITEM_COMMENT;
        }
    }

    /**
     * The constructor also wires the vote, login and send handlers; they read the adapter's
     * listener, context, target and accountManager at the moment they fire, not when the holder
     * was made.
     */
    private class ViewInfoHolder extends RecyclerView.ViewHolder {
        ImageView imageView_like;
        ImageView imageView_dislike;

        TextView textView_title;
        TextView textView_comments;
        TextView textView_likes;
        TextView textView_dislikes;

        LinearLayout ll_comments;
        SimpleDraweeView imageView_avatar;

        RelativeLayout rl_poll_like;
        RelativeLayout rl_poll_dislike;

        EditText editText;

        private ViewInfoHolder(View view) {
            super(view);
            imageView_like = view.findViewById(R.id.imageView_like);
            imageView_dislike = view.findViewById(R.id.imageView_dislike);

            textView_title = view.findViewById(R.id.textView_title);
            textView_comments = view.findViewById(R.id.textView_comments);
            textView_likes = view.findViewById(R.id.textView_likes);
            textView_dislikes = view.findViewById(R.id.textView_dislikes);

            rl_poll_like = view.findViewById(R.id.rl_poll_like);
            rl_poll_dislike = view.findViewById(R.id.rl_poll_dislike);

            rl_poll_dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped side is painted at once with the plain selected drawable, before
                    // the listener reacts; the account-coloured fill returns only on the next bind
                    // of the header.
                    rl_poll_dislike.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_selected));
                    rl_poll_like.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_not_selected));
                    listener.onPoll(-1);
                }
            });

            rl_poll_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rl_poll_dislike.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_not_selected));
                    rl_poll_like.setBackground(ContextCompat.getDrawable(context, R.drawable.poll_selected));
                    listener.onPoll(1);
                }
            });

            editText = view.findViewById(R.id.editText);

            // Same focus rule as in onBindViewHolder, applied once when the holder is created.
            if (accountManager.device_name == null) {
                editText.setFocusableInTouchMode(false);
            } else {
                editText.setFocusableInTouchMode(true);
            }

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a signed-out user is sent to login, with the current target passed as
                    // Gson JSON under "target"; a tap from a signed-in user does nothing here.
                    if (accountManager.device_name == null) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("target", new GsonBuilder().create().toJson(target));
                        context.startActivity(intent);
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the IME done action is handled: the text is cleared before it is passed
                    // to onComment, and empty input is dropped but still consumed by returning
                    // true.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String toSend = editText.getText().toString();
                        if (toSend.length() > 0) {
                            editText.setText("");
                            listener.onComment(toSend);
                        }
                        return true;
                    }
                    return false;
                }
            });

            imageView_avatar = view.findViewById(R.id.imageView_avatar);
            RoundingParams roundingParams = RoundingParams.asCircle();
            imageView_avatar.getHierarchy().setRoundingParams(roundingParams);

            ll_comments = view.findViewById(R.id.ll_comments);
            // Set once when the holder is created; binding never changes it, so a later
            // updateTarget does not show or hide the section on an existing holder.
            ll_comments.setVisibility(target.getIs_comments() == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Comment row; its avatar is cropped to a circle like the header's.
     */
    private class ViewCommentHolder extends RecyclerView.ViewHolder {
        TextView textView_name;
        TextView textView_text;
        TextView textView_time;

        SimpleDraweeView imageView_avatar;

        private ViewCommentHolder(View view) {
            super(view);

            textView_name = view.findViewById(R.id.textView_name);
            textView_text = view.findViewById(R.id.textView_text);
            textView_time = view.findViewById(R.id.textView_time);

            imageView_avatar = view.findViewById(R.id.imageView_avatar);
            RoundingParams roundingParams = RoundingParams.asCircle();
            imageView_avatar.getHierarchy().setRoundingParams(roundingParams);
        }
    }

    public void setPollListener(PollListener listener) {
        // Must be called before the user votes or sends a comment, since the handlers call the
        // listener without a null check.
        this.listener = listener;
    }
}
