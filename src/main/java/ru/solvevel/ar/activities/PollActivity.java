/*
 * Shows one poll target loaded from the local Realm store and lets the user vote and post comments
 * through PollViewModel. onCreate registers three LiveData observers, loads a detached copy of the
 * target by the code passed in the intent, and builds the adapter whose PollListener sends votes
 * and comments to the view model. Poll results come back through pollObserver, which updates the
 * in-memory target and the adapter, saves the target to Realm and removes its code from the
 * renderer's static targets collection. Comment lists and error messages come back through the
 * other two observers, which also hide the progress indicators.
 */
package ru.solvevel.ar.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.PollAdapter;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.listeners.PollListener;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Comments;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.TargetsEdited;
import ru.solvevel.ar.viewmodels.PollViewModel;

/**
 * Holds one detached target for the screen's lifetime; every observer and listener reads and
 * changes that same object.
 */
public class PollActivity extends BaseActivity {

    private PollViewModel viewModel;

    private Targets target;
    private AccountManager accountManager;
    private PollAdapter pollAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MaterialDialog dialogLoading;

    /**
     * Expects a four-element array in the order value, likes, dislikes, edited_at; any other order
     * or type fails with a ClassCastException on the casts below.
     */
    Observer<Object[]> pollObserver = new Observer<Object[]>() {
        @Override
        public void onChanged(Object[] objects) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);

                    Integer poll_value = (Integer) objects[0];
                    Integer poll_likes = (Integer) objects[1];
                    Integer poll_dislikes = (Integer) objects[2];
                    String edited_at = (String) objects[3];

                    // The fields are written to the detached target first, so the adapter and the
                    // Realm write both get the new values.
                    target.setPoll_value(poll_value);
                    target.setPoll_likes(poll_likes);
                    target.setPoll_dislikes(poll_dislikes);
                    target.setEdited_at(edited_at);
                    pollAdapter.updateTarget(target);

                    // Inside one transaction, removes any TargetsEdited row for this code and
                    // upserts the target; if the transaction body throws, the finally block still
                    // closes the Realm instance.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.beginTransaction();
                        TargetsEdited edited = realm.where(TargetsEdited.class)
                                .equalTo("target_code", target.getCode())
                                .findFirst();
                        if (edited != null)
                            edited.deleteFromRealm();
                        realm.copyToRealmOrUpdate(target);
                        realm.commitTransaction();
                    }
                    finally {
                        realm.close();
                    }

                    // Takes this code out of the renderer's static targets collection after the
                    // new values are stored.
                    EasyARRenderer.targets.remove(target.getCode());
                }
            });
        }
    };

    Observer<List<Comments>> commentsObserver = new Observer<List<Comments>>() {
        @Override
        public void onChanged(List<Comments> comments) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogLoading.dismiss();
                    swipeRefreshLayout.setRefreshing(false);

                    // Passes a new list built from the emitted comments, not the emitted list
                    // itself.
                    pollAdapter.updateComments(target, new ArrayList<>(comments));
                }
            });
        }
    };

    /**
     * Ends both progress indicators before showing the error text, so a failed vote or comment
     * request does not leave the screen blocked.
     */
    Observer<String> errorsObserver = new Observer<String>() {
        @Override
        public void onChanged(final String error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogLoading.dismiss();
                    swipeRefreshLayout.setRefreshing(false);

                    new MaterialDialog.Builder(PollActivity.this)
                            .content(error)
                            .negativeText("Закрыть")
                            .theme(Theme.LIGHT)
                            .show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);

        // The observers are attached before the target is loaded; if no target is found, the
        // activity finishes right after this.
        viewModel = new ViewModelProvider(this).get(PollViewModel.class);
        viewModel.poll.observe(this, pollObserver);
        viewModel.comments.observe(this, commentsObserver);
        viewModel.errors.observe(this, errorsObserver);

        Realm realm = Realm.getDefaultInstance();
        try {
            // copyFromRealm gives an unmanaged copy, which is still usable after realm.close()
            // below; a managed result would not be.
            target = realm.where(Targets.class)
                    .equalTo("code", getIntent().getStringExtra("target_code"))
                    .findFirst();
            if (target != null)
                target = realm.copyFromRealm(target);
        }
        finally {
            realm.close();
        }
        // An unknown or missing target_code extra gives null here; the activity shows an error
        // toast and closes before building any views.
        if (target == null) {
            Toasty.error(this, "Опрос не найден", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("");
        // Tints the back arrow with the account's colour string; Color.parseColor throws
        // IllegalArgumentException if that string is not a colour it can parse.
        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        accountManager = new AccountManager(this);

        // The adapter starts with one null item, so it has a row to show before any comments are
        // loaded.
        List<Comments> list = new ArrayList<>();
        list.add(null);
        pollAdapter = new PollAdapter(list, target, accountManager, this);
        pollAdapter.setPollListener(new PollListener() {
            @Override
            public void onPoll(int value) {
                // A vote is ignored while the refresh spinner is showing, so only one poll request
                // runs at a time; pollObserver or errorsObserver stops the spinner.
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);

                    viewModel.requestPollValue(target, value);
                }
            }

            @Override
            public void onComment(String comment) {
                // The loading dialog cannot be cancelled, so it blocks input until
                // commentsObserver or errorsObserver dismisses it.
                dialogLoading.show();

                viewModel.requestCommentsNew(target, comment);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pollAdapter);
        // With no item animator, rows are redrawn directly when the adapter updates instead of
        // running change animations.
        recyclerView.setItemAnimator(null);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is turned off; the spinner only appears when the code turns it on as a
        // progress indicator.
        swipeRefreshLayout.setEnabled(false);

        dialogLoading = new MaterialDialog.Builder(this)
                .content("Загрузка")
                .progress(true,0)
                .cancelable(false)
                .theme(Theme.LIGHT)
                .build();

        // Comments are requested only when getIs_comments() is 1; for any other value the list
        // keeps its single seeded item.
        if (target.getIs_comments() == 1) {
            swipeRefreshLayout.setRefreshing(true);

            viewModel.requestCommentsGet(target);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Builds a fresh AccountManager each time the screen resumes and gives it to the adapter,
        // so the adapter works with the current account state.
        accountManager = new AccountManager(this);
        pollAdapter.updateAccount(accountManager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

}
