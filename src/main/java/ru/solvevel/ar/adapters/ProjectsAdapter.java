/*
 * Lists downloadable projects, with a hint row at position 0 and then one row per project showing
 * title, size and a download control. setProjects puts a null at index 0 of the caller's own list
 * when it is not empty, so project rows read projects.get(position) directly. A download tap marks
 * the project id in is_downloading, redraws the row with a spinner and calls
 * ProjectsListener.onDownload; setProjectDownloaded clears the mark. Pressing a row switches it
 * into a highlighted state with a delete icon until the touch ends. setProjects must be called
 * before the list asks for its item count.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvevel.ar.R;
import ru.solvevel.ar.listeners.ProjectsListener;
import ru.solvevel.ar.models.Projects;

public class ProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Changed in place by setProjects, so the caller's list also gains the null at index 0.
     */
    public List<Projects> projects;
    private ProjectsListener listener;
    private Context context;
    /**
     * Keyed by project id alone; a missing key counts as not downloading.
     */
    private Map<Integer, Boolean> is_downloading = new HashMap<>();

    public ProjectsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Type 1 is a project row; type 0, used only at position 0, is the hint row.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_projects, parent, false);
            vh = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_projects_hint, parent, false);
            vh = new ViewHintHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProjectsAdapter.ViewHolder) {
            ((ProjectsAdapter.ViewHolder) holder).tv_title.setText(projects.get(position).getTitle());
            ((ProjectsAdapter.ViewHolder) holder).tv_weight.setText(projects.get(position).getSize());

            // A missing entry is checked first so a null Boolean is never unboxed; the tag records
            // whether the touch listener may show the download icon again when a press ends.
            if (is_downloading.get(projects.get(position).getId()) != null && is_downloading.get(projects.get(position).getId())) {
                ((ViewHolder) holder).iv_download.setTag(false);
                ((ViewHolder) holder).iv_download.setVisibility(View.GONE);
                ((ViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) holder).iv_download.setTag(true);
                ((ViewHolder) holder).iv_download.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).progressBar.setVisibility(View.GONE);
            }

            // A partly downloaded project shows its own download icon.
            if (projects.get(position).getIs_downloaded_part()) {
                ((ViewHolder) holder).iv_download.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_project_download_part));
            } else {
                ((ViewHolder) holder).iv_download.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_project_download));
            }

            // A fully downloaded project hides both the icon and the spinner, whatever the
            // downloading flag says, and its size text is shown at full opacity rather than half.
            if (projects.get(position).getIs_downloaded()) {
                ((ViewHolder) holder).tv_weight.setAlpha(1f);
                ((ViewHolder) holder).iv_download.setTag(false);
                ((ViewHolder) holder).iv_download.setVisibility(View.GONE);
                ((ViewHolder) holder).progressBar.setVisibility(View.GONE);
            } else {
                ((ViewHolder) holder).tv_weight.setAlpha(0.5f);
            }

            // date_blocked is in seconds, so 5 becomes 5000 ms before it is compared with the
            // clock; once that moment has passed the icon shows the blocked drawable, and
            // visibility stays as set above.
            if (projects.get(position).getAccount().getDate_blocked() != null && (projects.get(position).getAccount().getDate_blocked() * 1000L <= System.currentTimeMillis())) {
                ((ViewHolder) holder).iv_download.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_project_blocked));
            }
        }
    }

    public void setProjects(List<Projects> projects) {
        this.projects = projects;
        // An empty list gets no hint row and so shows nothing; calling this twice with the same
        // list adds a second null.
        if (projects.size() > 0) {
            this.projects.add(0, null);
        }
        notifyDataSetChanged();
    }

    public void setProjectDownloaded(Projects project) {
        int position = -1;
        if (projects.size() > 0) {
            // Starts at index 1 to skip the hint slot and matches on both API URL and id; the last
            // match wins, and no match changes nothing.
            for (int i = 1; i < projects.size(); i++) {
                if (project.getApi_url().equals(projects.get(i).getApi_url()) && project.getId().equals(projects.get(i).getId())) {
                    position = i;
                }
            }
        }

        if (position >= 1) {
            is_downloading.put(projects.get(position).getId(), false);
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    public int getItemViewType(int position) {
        // Position 0 is always the hint row.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        TextView tv_weight;

        ProgressBar progressBar;
        ImageView iv_download;

        public ViewHolder(View view) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            tv_weight = view.findViewById(R.id.tv_weight);
            progressBar = view.findViewById(R.id.progressBar);
            iv_download = view.findViewById(R.id.iv_download);

            iv_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the position is unknown and for blocked accounts; the
                    // flag is set and the row redrawn before the listener runs, so a quick
                    // setProjectDownloaded call from the listener clears it again.
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        if (projects.get(position).getAccount().getDate_blocked() != null && (projects.get(position).getAccount().getDate_blocked() * 1000L <= System.currentTimeMillis())) {
                            return;
                        }
                        is_downloading.put(projects.get(position).getId(), true);
                        notifyItemChanged(position);
                        listener.onDownload(projects.get(position));
                    }
                }
            });

            final ImageView iv_delete = view.findViewById(R.id.iv_delete);

            final RelativeLayout rl_root = view.findViewById(R.id.rl_root);
            // Down, move, up and cancel all return true, so this listener takes the whole gesture;
            // a press vibrates for 5 ms and shows the delete icon only while the finger is down.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(5);
                            // falls through to show the pressed state
                        case MotionEvent.ACTION_MOVE:
                            rl_root.setBackground(ContextCompat.getDrawable(context, R.drawable.project_touch_bg));
                            tv_title.setTextColor(0xFFFFFFFF);
                            tv_weight.setTextColor(0xFFFFFFFF);

                            iv_delete.setVisibility(View.VISIBLE);
                            iv_download.setVisibility(View.GONE);
                            return true;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            rl_root.setBackground(ContextCompat.getDrawable(context, R.drawable.project_bg));
                            tv_title.setTextColor(0xFF222222);
                            tv_weight.setTextColor(0xFF222222);

                            iv_delete.setVisibility(View.GONE);
                            // The download icon comes back only when the last bind tagged it as
                            // visible, so downloading or downloaded rows keep it hidden.
                            if (iv_download.getTag() != null && (Boolean) iv_download.getTag())
                            {
                                iv_download.setVisibility(View.VISIBLE);
                            }
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    public class ViewHintHolder extends RecyclerView.ViewHolder {
        /**
         * The hint row has no bound data.
         */
        public ViewHintHolder(View view) {
            super(view);
        }
    }

    public void setProjectsListener(ProjectsListener listener) {
        // Must be set before the first download tap, since the click handler calls it without a
        // null check.
        this.listener = listener;
    }
}
