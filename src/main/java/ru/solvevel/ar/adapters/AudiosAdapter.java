/*
 * Lists a target's audio tracks in a RecyclerView, one row per track with a title, a read-only
 * seek bar, a play/pause icon and a time label. Playback itself happens elsewhere. The play button
 * reports to an AudiosListener, and the host calls playSong to switch the active track and
 * playSeek to report the current second. One shared playback state (active id, seconds, playing
 * flag) is read by onBindViewHolder for every row, and each change refreshes only the rows whose
 * look depends on it.
 */
package ru.solvevel.ar.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.listeners.AudiosListener;
import ru.solvevel.ar.models.Audios;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Constants;
import ru.solvevel.ar.utils.Utils;

public class AudiosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Audios> audios;
    /**
     * Id of the active track, not a list position, compared with equals against each Audios id; -1
     * means no track is active.
     */
    public Integer audio_active = -1;
    /**
     * Elapsed seconds of the active track, shown only in the active row; playSong resets it to 0
     * and playSeek sets it.
     */
    private Integer audio_seconds = 0;
    /**
     * While true, the active row shows the pause icon instead of the play icon.
     */
    private Boolean audio_playing = false;
    private Targets target;
    private Context context;
    private AudiosListener listener;

    public AudiosAdapter(Targets target, Context context) {
        // Row positions follow the order of the target's audio list, and playSong and playSeek
        // search that same list by id.
        this.audios = target.getAudios();
        this.target = target;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_audios, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.textView_title.setText(audios.get(position).getName());
            // The bar's maximum is the track duration, in the same units as audio_seconds, so
            // progress maps directly; for example, duration 180 with audio_seconds 45 fills a
            // quarter of the bar.
            viewHolder.seekBar.setMax(audios.get(position).getDuration());

            // play audio
            if (audio_active.equals(audios.get(position).getId())) {
                // Only the active row shows live progress, the elapsed time and possibly the pause
                // icon.
                viewHolder.seekBar.setProgress(audio_seconds);
                if (audio_playing) {
                    viewHolder.imageView_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_pause));
                } else {
                    viewHolder.imageView_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_play));
                }
                viewHolder.textView_duration.setText(Utils.getDuration(audio_seconds));
            } else {
                // Inactive rows are reset in full because a recycled holder may still show the
                // progress and icon of a previously active track; their label shows the total
                // length instead.
                viewHolder.seekBar.setProgress(0);
                viewHolder.imageView_play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_play));
                viewHolder.textView_duration.setText(Utils.getDuration(audios.get(position).getDuration()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    public void playSong(int audio_id) {

        // The previous id is kept so that the old row (back to idle) and the new row are both
        // redrawn.
        Integer old_active = audio_active;
        audio_active = audio_id;
        audio_seconds = 0;
        // Passing -1 stops playback: nothing is active and playing is false, so the old row is
        // redrawn idle.
        audio_playing = audio_active != -1;

        // update views
        for (int i = 0; i < audios.size(); i++) {
            // Rows are matched by id rather than position, and each matching row is notified once
            // even when the old and new ids are equal.
            if (audios.get(i).getId().equals(audio_id) || audios.get(i).getId().equals(old_active)) {
                notifyItemChanged(i);
            }
        }

    }

    public void playSeek(int seconds) {
        // If the active id is not in the list, for example -1, audio_seconds is left unchanged and
        // no row is redrawn.
        for (int i = 0; i < audios.size(); i++) {
            if (audios.get(i).getId().equals(audio_active)) {
                audio_seconds = seconds;
                notifyItemChanged(i);
                break;
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row layout.
        return 0;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView_title, textView_duration;
        ImageView imageView_play;
        AppCompatSeekBar seekBar;

        public ViewHolder(View itemView) {
            super(itemView);

            // find views
            textView_title = itemView.findViewById(R.id.textView_title);
            textView_duration = itemView.findViewById(R.id.textView_duration);
            seekBar = itemView.findViewById(R.id.seekBar);

            // Consuming every touch makes the seek bar display-only, so its position changes only
            // through playSeek.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; // block
                }
            });

            // play button
            imageView_play = itemView.findViewById(R.id.imageView_play);
            // The tint comes from the account's color string through Color.parseColor, which
            // throws IllegalArgumentException on an unparsable value.
            imageView_play.setColorFilter(Color.parseColor(target.getAccount().getColor())); // set default color
            imageView_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    // The position is NO_POSITION while the item is removed or a layout is
                    // pending, and such taps are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        // Tapping a different track only notifies the listener with resume set to
                        // false; the row icons change once the host calls playSong.
                        if (!audios.get(position).getId().equals(audio_active)) { // new audio
                            listener.onPlay(audios.get(position), false);
                            Log.d(Constants.TAG, "PLAY NEW AUDIO");
                        } else {
                            // Pause and resume keep the same active track, so they flip
                            // audio_playing here and redraw only this row; resume passes true to
                            // the listener.
                            if (audio_playing) { // pause
                                listener.onPause(audios.get(position));
                                audio_playing = false;
                                notifyItemChanged(position);
                                Log.d(Constants.TAG, "PLAY PAUSE AUDIO");
                            } else { // resume
                                listener.onPlay(audios.get(position), true);
                                audio_playing = true;
                                notifyItemChanged(position);
                                Log.d(Constants.TAG, "PLAY RESUME AUDIO");
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * The listener must be set before any play button is tapped, because the click handler calls
     * it without a null check.
     */
    public void setAudiosListener(AudiosListener listener) {
        this.listener = listener;
    }
}
