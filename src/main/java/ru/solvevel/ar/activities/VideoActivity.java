/*
 * Plays one video of an AR target and shows its view count, like state and comments. onCreate
 * loads the target and the video from Realm using the intent's "target_code" and "video_id", and
 * closes the screen if either is missing. It then wires the player, the like button and the
 * comments list. Like, comment and error results come back through VideoViewModel LiveData
 * observers, which clear the busy indicators that the requests turned on; the like result is also
 * written back to Realm. The swipe-refresh layout cannot be pulled, so its refreshing flag serves
 * only as a busy spinner and as a guard against repeated like taps.
 */
package ru.solvevel.ar.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.CommentsAdapter;
import ru.solvevel.ar.listeners.CommentsListener;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Comments;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.Videos;
import ru.solvevel.ar.utils.Utils;
import ru.solvevel.ar.viewmodels.VideoViewModel;

public class VideoActivity extends BaseActivity {

    public VideoViewModel viewModel;

    /**
     * Both are detached copies made with copyFromRealm, so they stay readable after the Realm
     * closes; likeObserver changes video and writes it back.
     */
    private Targets target;
    private Videos video;

    private ImageView imageView_likes;

    private TextView textView_likes;

    /**
     * Built at the end of onCreate, shown when a comment is sent, and dismissed by the comments
     * and errors observers.
     */
    private MaterialDialog dialogLoading;

    private CommentsAdapter commentsAdapter;

    private BetterVideoPlayer player;

    /**
     * Its refreshing state marks a like or comment request as pending.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Recreated in onResume and passed to the comments adapter.
     */
    private AccountManager accountManager;

    /**
     * Reads object[0] as the liked flag and object[1] as the like count, updates the counter and
     * colors, then stores the new state.
     */
    Observer<Object[]> likeObserver = new Observer<Object[]>() {
        @Override
        public void onChanged(Object[] object) {
            VideoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);

                    Boolean isLiked = (Boolean) object[0];
                    Integer likes = (Integer) object[1];

                    textView_likes.setText("" + likes);

                    // Red marks a liked video and grey an unliked one, the same colors onCreate
                    // uses for the initial state.
                    if (isLiked) {
                        imageView_likes.setColorFilter(0xffff0000);
                        textView_likes.setTextColor(0xffff0000);
                    } else {
                        imageView_likes.setColorFilter(0xffadadad);
                        textView_likes.setTextColor(0xffadadad);
                    }

                    // The detached copy is changed and upserted by primary key, so the stored
                    // video keeps the new like state the next time this screen opens.
                    video.setIs_liked(isLiked);
                    video.setLikes(likes);
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(video);
                        realm.commitTransaction();
                    } finally {
                        realm.close();
                    }
                }
            });
        }
    };

    /**
     * Passes the adapter a fresh copy of the received list and shows its size as the comment
     * count.
     */
    Observer<List<Comments>> commentsObserver = new Observer<List<Comments>>() {
        @Override
        public void onChanged(List<Comments> comments) {
            VideoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogLoading.dismiss();
                    swipeRefreshLayout.setRefreshing(false);
                    // If the layout has no ll_comments view, nothing is updated apart from
                    // clearing the busy indicators.
                    LinearLayout ll_comments = findViewById(R.id.ll_comments);
                    if (ll_comments != null) {
                        commentsAdapter.updateComments(target, new ArrayList<>(comments));
                        ll_comments.setVisibility(View.VISIBLE);
                        TextView textView_comments = findViewById(R.id.textView_comments);
                        textView_comments.setText("" + comments.size());
                    }
                }
            });
        }
    };

    /**
     * Clears both busy indicators, then shows the error text in a light dialog with one close
     * button.
     */
    Observer<String> errorsObserver = new Observer<String>() {
        @Override
        public void onChanged(String errors) {
            VideoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogLoading.dismiss();
                    swipeRefreshLayout.setRefreshing(false);
                    new MaterialDialog.Builder(VideoActivity.this)
                            .content(errors)
                            .negativeText("Закрыть")
                            .theme(Theme.LIGHT)
                            .show();
                }
            });
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);

        viewModel = new ViewModelProvider(this).get(VideoViewModel.class);

        viewModel.like.observe(VideoActivity.this, likeObserver);
        viewModel.errors.observe(VideoActivity.this, errorsObserver);
        viewModel.comments.observe(VideoActivity.this, commentsObserver);

        Realm realm = Realm.getDefaultInstance();
        try {
            // findFirst returns null when no target has this code, which leads to the early exit
            // below.
            target = realm.where(Targets.class).equalTo("code", getIntent().getStringExtra("target_code")).findFirst();
            if (target != null) {
                target = realm.copyFromRealm(target);

                // The video must match both the id and this target's id; a missing "video_id"
                // extra defaults to 0.
                video = realm.where(Videos.class).equalTo("id", getIntent().getIntExtra("video_id", 0)).and().equalTo("target_id", target.getId()).findFirst();

                if (video != null) {
                    video = realm.copyFromRealm(video);
                }
            }

        } finally {
            realm.close();
        }

        // Closes the screen and returns before any views are wired. Everything below assumes both
        // target and video are non-null.
        if (target == null || video == null) {
            Toasty.error(this, "Видео не найдено", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(video.getTitle());

        // Tints the up arrow with the account color; Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Disabled so pulling does nothing, while setRefreshing still shows the spinner.
        swipeRefreshLayout.setEnabled(false);

        player = findViewById(R.id.player);

        player.setAutoPlay(true);

        player.setCallback(new BetterVideoCallback() {
            @Override
            public void onStarted(BetterVideoPlayer player) {
                // Reports a view to the server each time the player signals playback start.
                viewModel.requestVideoView(target, video.getId());
            }

            @Override
            public void onPaused(BetterVideoPlayer player) {

            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {

            }

            @Override
            public void onPrepared(BetterVideoPlayer player) {

            }

            @Override
            public void onBuffering(int percent) {

            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {

            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {

            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {

            }
        });

        // The downloaded file path, for example dataDir/abc/videos/7.mp4 for target code "abc" and
        // video id 7.
        File path = new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/videos/" + video.getId() + ".mp4");

        // Play the downloaded copy if present, otherwise stream from the server
        if (Utils.isLocalFileExist(VideoActivity.this, target, path)) {
            player.setSource(Uri.fromFile(path));
        } else {

            try {
                // The streaming URL appends account, project, target and video ids, for example
                // .../files/userdate/1/2/3/videos/7.mp4, plus the URL-encoded edited_at as the
                // query, so the URL changes whenever edited_at does.
                player.setSource(Uri.parse(target.getApi_url() + "files/userdate" + "/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/videos/" + video.getId() + ".mp4?" + URLEncoder.encode(target.getEdited_at(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // Falls back to the same URL without the edited_at query.
                player.setSource(Uri.parse(target.getApi_url() + "files/userdate" + "/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/videos/" + video.getId() + ".mp4"));
                e.printStackTrace();
            }
        }


        TextView textView_views = findViewById(R.id.textView_views);
        textView_views.setText("" + video.getViews());

        LinearLayout ll_like = findViewById(R.id.ll_like);
        ll_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like request is skipped while one is still pending; likeObserver or
                // errorsObserver clear the flag.
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                    viewModel.requestVideoLike(target, video.getId());
                }
            }
        });

        imageView_likes = findViewById(R.id.imageView_likes);
        textView_likes = findViewById(R.id.textView_likes);

        textView_likes.setText("" + video.getLikes());
        if (video.getIs_liked()) {
            imageView_likes.setColorFilter(0xffff0000);
            textView_likes.setTextColor(0xffff0000);
        } else {
            imageView_likes.setColorFilter(0xffadadad);
            textView_likes.setTextColor(0xffadadad);
        }

        accountManager = new AccountManager(this);

        // The adapter starts with a list holding a single null element.
        List<Comments> comments = new ArrayList<>();
        comments.add(null);
        commentsAdapter = new CommentsAdapter(comments, target, accountManager, this);
        commentsAdapter.setCommentsListener(new CommentsListener() {
            @Override
            public void onComment(String text) {
                // The dialog stays up until the comments or errors observer dismisses it.
                dialogLoading.show();
                viewModel.requestCommentsNew(target, video.getId(), text);
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);

        // Comments are set up and fetched only when the layout has a recyclerView and the target's
        // is_comments equals 1.
        if (recyclerView != null && target.getIs_comments() == 1) {

            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            recyclerView.setItemAnimator(null);

            recyclerView.setAdapter(commentsAdapter);

            final RecyclerViewHeader header = findViewById(R.id.header);

            // Forwards each touch to the header, prints and swallows any exception, and returns
            // true, so the listener consumes every touch.
            header.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        header.onTouchEvent(event);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            header.attachTo(recyclerView);

            viewModel.requestCommentsGet(target, video.getId());
        }

        // Observers get values only once the activity has started, which is after onCreate
        // returns, so dialogLoading is set before any observer dismisses it.
        dialogLoading = new MaterialDialog.Builder(this)
                .content("Загрузка")
                .progress(true, 0)
                .cancelable(false)
                .theme(Theme.LIGHT)
                .build();
    }

    @Override
    public void onPause() {
        super.onPause();
        // player is still null if onCreate returned early because the video was missing.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume so the comments adapter works with the account data saved at
        // that moment.
        accountManager = new AccountManager(this);
        // Null when onCreate returned early.
        if (commentsAdapter != null) {
            commentsAdapter.updateAccount(accountManager);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
