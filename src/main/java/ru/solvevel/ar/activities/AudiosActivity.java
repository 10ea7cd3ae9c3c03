/*
 * Plays one audio clip of a target at a time and keeps the adapter's list in step with it. The
 * target arrives as JSON in the intent extra "target" and is parsed with Gson. The adapter reports
 * play and pause taps through AudiosListener. A play either resumes the prepared player or
 * releases it and builds a new one, whose source is set on a worker thread. While a clip plays, a
 * Timer raises seconds once a second on the UI thread and passes it to the adapter, and
 * releasePlayer is the shared reset point for the player, the timer, the counter and the prepared
 * flag.
 */
package ru.solvevel.ar.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.UriSource;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.AudiosAdapter;
import ru.solvevel.ar.listeners.AudiosListener;
import ru.solvevel.ar.models.Audios;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class AudiosActivity extends BaseActivity
{
    /**
     * The current player. releasePlayer releases it but leaves the field set, so onPlay checks
     * prepared as well as null before it resumes.
     */
    private MediaPlayer mediaPlayer;
    private AudiosAdapter audiosAdapter;
    /**
     * Ticker for the seconds counter. A cancel comes before each new Timer, so only one Timer
     * drives seconds at a time.
     */
    private Timer timer;
    /**
     * Whole seconds counted by the timer, not read from the player. A pause keeps it, so a resume
     * goes on from the same count, and only releasePlayer sets it back to 0.
     */
    private Integer seconds = 0;
    /**
     * True from onPrepared until the next releasePlayer. Only while it is true can a play resume
     * the existing player.
     */
    private Boolean prepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audios);

        Gson gson = new GsonBuilder().create();
        final Targets target = gson.fromJson(getIntent().getStringExtra("target"), Targets.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("");

        // Tints the back arrow with the account color string, which Color.parseColor must be able
        // to read.
        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        audiosAdapter = new AudiosAdapter(target, this);

        audiosAdapter.setAudiosListener(new AudiosListener()
        {
            @Override
            public void onPlay(final Audios audio, Boolean play)
            {

                // Resume branch, taken only when a prepared player exists and the tap asks to
                // play. Every other call goes to the else branch and starts the clip from scratch.
                if (mediaPlayer != null && play && prepared)
                {
                    mediaPlayer.start();

                    if (timer != null)
                    {
                        timer.cancel();
                    }

                    timer = new Timer();
                    // Delay 0 and period 1000 ms make the first tick fire at once. A resume at
                    // seconds 5 therefore shows 6 at once and 7 a second later.
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // The TimerTask runs on the Timer's own thread, so seconds and the
                            // adapter are only touched on the UI thread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    seconds++;
                                    audiosAdapter.playSeek(seconds);
                                }
                            });
                        }
                    }, 0, 1000);
                }
                else
                {
                    // Stops whatever was playing, resets seconds to 0 and tells the adapter the
                    // new clip id before the new player exists.
                    releasePlayer(audio.getId());
                    prepared = false;
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(final MediaPlayer mp)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Playback and the ticker start only after preparation
                                    // finishes, so the count begins when playback begins.
                                    mp.start();
                                    prepared = true;

                                    if (timer != null)
                                    {
                                        timer.cancel();
                                    }

                                    timer = new Timer();
                                    timer.schedule(new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    seconds++;
                                                    audiosAdapter.playSeek(seconds);
                                                }
                                            });
                                        }
                                    }, 0, 1000);
                                }
                            });
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(final MediaPlayer mp)
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // At the end of a clip the player is released and the adapter
                                    // gets -1, the same value that onDestroy and a failed load
                                    // pass.
                                    releasePlayer(-1);
                                }
                            });
                        }
                    });

                    // The source is set up off the UI thread, on the player made for this clip.
                    // prepareAsync later calls onPrepared, which switches back to the UI thread.
                    final MediaPlayer player = mediaPlayer;
                    Thread thread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Local copy path is <dataDir>/<code>/audios/<id>.mp3. For
                                // example, clip id 7 of code abc gives .../abc/audios/7.mp3.
                                File file = new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/audios/" + audio.getId() + ".mp3");

                                // Uses the local file when Utils.isLocalFileExist accepts it.
                                // Otherwise the clip streams from the API base plus
                                // files/userdate/<account>/<project>/<target>/audios/<id>.mp3.
                                Uri uri = Utils.isLocalFileExist(AudiosActivity.this, target, file) ? Uri.fromFile(file) : Uri.parse(target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/audios/" + audio.getId() + ".mp3");
                                UriSource source = new UriSource(AudiosActivity.this, uri);

                                player.setDataSource(source);
                                player.prepareAsync();
                            }
                            catch (Exception e)
                            {
                                // prepared stays false, so the next play builds a fresh player.
                                // The clip is shown as stopped unless another one has started.
                                e.printStackTrace();
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (player == mediaPlayer)
                                        {
                                            releasePlayer(-1);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    thread.start();
                }
            }

            @Override
            public void onPause(Audios audio)
            {
                try
                {
                    // With no player yet, this throws and the exception is only logged, so a pause
                    // before any play still cancels the timer.
                    mediaPlayer.pause();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (timer != null)
                {
                    timer.cancel();
                }
            }
        });

        RecyclerView rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(audiosAdapter);
        // With no item animator, item changes are redrawn without animation.
        rv.setItemAnimator(null);
    }

    /**
     * Common reset used when a new clip starts, when a clip ends, when a load fails and on
     * destroy.
     */
    void releasePlayer(int id)
    {
        try
        {
            // A throw here, for example on a null player, is logged, and the reset below still
            // runs.
            mediaPlayer.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (timer != null)
        {
            timer.cancel();
        }

        // id is the clip now starting, or -1 when none is.
        audiosAdapter.playSong(id);
        seconds = 0;
        prepared = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the player and stops the timer so that neither outlives the activity.
        releasePlayer(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes the screen, and the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
