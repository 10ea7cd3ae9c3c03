/*
 * Shows a comment thread for a target. Position 0 is an input row with the current device's avatar
 * and a text field, and each later position is a comment showing its author's avatar, name, text
 * and date. updateComments puts a null placeholder at index 0 so that list indexes match
 * getItemViewType, which treats only position 0 as the input row. The input row depends on the
 * AccountManager: without a device name the field cannot be focused, and tapping it opens
 * LoginActivity with the target as JSON. updateAccount swaps the manager and redraws row 0.
 * Submitted text goes to the CommentsListener, which must be set first.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.activities.LoginActivity;
import ru.solvevel.ar.listeners.CommentsListener;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Comments;
import ru.solvevel.ar.models.Targets;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index 0 belongs to the input row and holds null after updateComments. The constructor stores
     * the given list as is, so whatever its first element holds is shown as the input row.
     */
    private List<Comments> items = new ArrayList<>();
    private Context context;
    private AccountManager accountManager;
    private Targets target;
    private CommentsListener listener;

    /**
     * These are the only two codes getItemViewType returns, so onCreateViewHolder always inflates
     * one of the two layouts.
     */
    private final int VIEW_ITEM_INFO = 1;
    private final int VIEW_ITEM_COMMENT = 2;

    public CommentsAdapter(List<Comments> items, Targets target, AccountManager accountManager, Context context) {
        this.items = items;
        this.accountManager = accountManager;
        this.context = context;
        this.target = target;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_ITEM_INFO) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comment_info, parent, false);
            viewHolder = new ViewInfoHolder(v);
        } else if (viewType == VIEW_ITEM_COMMENT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comment_item, parent, false);
            viewHolder = new ViewCommentHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewInfoHolder) {

            ViewInfoHolder vim = (ViewInfoHolder) holder;
            // The current device's avatar follows the same API-base + files/avatars/<device
            // id>.jpg scheme as the comment rows.
            vim.imageView_avatar.setImageURI(Uri.parse(target.getApi_url() + "files/avatars/" + accountManager.device_id + ".jpg"));
            // mutate() gives this field's background its own drawable state, so the account-colour
            // tint does not spread to other views that share the same drawable.
            vim.editText.getBackground().mutate().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_ATOP);

            // This is checked again on bind, not only in the holder constructor, because the
            // holder may have been created before a login; updateAccount's notifyItemChanged(0)
            // re-runs it.
            if (accountManager.device_name == null) {
                vim.editText.setFocusableInTouchMode(false);
            } else {
                vim.editText.setFocusableInTouchMode(true);
            }

        } else if (holder instanceof ViewCommentHolder) {

            ViewCommentHolder vim = (ViewCommentHolder) holder;

            // avatar
            vim.imageView_avatar.setImageURI(Uri.parse(target.getApi_url() + "files/avatars/" + items.get(position).getDevice_id() + ".jpg"));

            // name
            vim.textView_name.setText(items.get(position).getDevice().getName());

            // text
            vim.textView_text.setText(items.get(position).getText());

            // time
            SimpleDateFormat dateFormatTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // created_at is parsed as yyyy-MM-dd HH:mm:ss and shown as day, abbreviated month with
            // a dot, and year, lowercased. The month name comes from the default locale. If
            // parsing fails, the stack trace is printed and the time label keeps whatever text the
            // holder had.
            Date date = null;
            try {
                date = dateFormatTmp.parse(items.get(position).getCreated_at());
                Long timeMiliseconds = date.getTime();
                DateFormat dateFormat = new SimpleDateFormat("dd MMM. yyyy");
                String time = dateFormat.format(timeMiliseconds);
                vim.textView_time.setText(time.toLowerCase());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only row 0 is redrawn, since comment rows do not read the account.
     */
    public void updateAccount(AccountManager am) {
        this.accountManager = am;
        notifyItemChanged(0);
    }

    public void updateComments(Targets target, List<Comments> comments) {
        // Comment i of the argument ends up at position i + 1, behind the null placeholder for the
        // input row, and the whole list is redrawn.
        items = new ArrayList<>();
        items.add(null);
        items.addAll(comments);

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the input row, whatever item it holds.
        return (position == 0) ? VIEW_ITEM_INFO : VIEW_ITEM_COMMENT;
    }

    public void setCommentsListener(CommentsListener listener) {
        this.listener = listener;
    }

    private class ViewInfoHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView_avatar;
        EditText editText;

        private ViewInfoHolder(View itemView) {
            super(itemView);

            editText = itemView.findViewById(R.id.editText);

            // This sets the initial focus behaviour when the holder is created, matching the check
            // done again on each bind.
            if (accountManager.device_name == null) {
                editText.setFocusableInTouchMode(false);
            } else {
                editText.setFocusableInTouchMode(true);
            }

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a device name, a tap opens the login screen and passes the target as
                    // Gson JSON in the "target" extra; with a name, the tap just focuses the field
                    // for typing.
                    if (accountManager.device_name == null) {
                        Intent intent = new Intent (context, LoginActivity.class);
                        intent.putExtra("target", new GsonBuilder().create().toJson(target));
                        context.startActivity(intent);
                    }
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener () {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action submits. Empty text is ignored, but the action is still
                    // reported as handled; the field is cleared before the listener gets the text.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String text = editText.getText().toString();
                        if (text.length() > 0) {
                            editText.setText("");
                            listener.onComment(text);
                        }
                        return true;
                    }
                    return false;
                }
            });

            imageView_avatar = itemView.findViewById(R.id.imageView_avatar);
            // The avatar is drawn as a circle.
            RoundingParams roundingParams = RoundingParams.asCircle(); // round
            imageView_avatar.getHierarchy().setRoundingParams(roundingParams);

        }
    }

    private class ViewCommentHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView_avatar;
        TextView textView_text, textView_time, textView_name;

        private ViewCommentHolder(View itemView) {
            super(itemView);

            textView_name = itemView.findViewById(R.id.textView_name);
            textView_text = itemView.findViewById(R.id.textView_text);
            textView_time = itemView.findViewById(R.id.textView_time);

            imageView_avatar = itemView.findViewById(R.id.imageView_avatar);
            RoundingParams roundingParams = RoundingParams.asCircle(); // round
            imageView_avatar.getHierarchy().setRoundingParams(roundingParams);
        }
    }

}
