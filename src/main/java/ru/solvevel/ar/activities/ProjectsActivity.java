/*
 * Shows this device's AR projects in a list, refreshes them from the server, and lets the user
 * download projects, swipe them away to delete, or log out. onCreate registers the view-model
 * observers and builds the adapter and ProjectsManager, which share one HTTP client. It shows the
 * locally stored projects at once and then asks the view model for targets. When targets arrive,
 * targetsObserver replaces the Realm store, saves the device details and token into
 * AccountManager, and reloads the list from ProjectsManager. A logout re-issues the same targets
 * request, so the list and the exit button are rebuilt along that single path.
 */
package ru.solvevel.ar.activities;

import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.ProjectsAdapter;
import ru.solvevel.ar.listeners.ProjectsListener;
import ru.solvevel.ar.models.AccountFields;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Accounts;
import ru.solvevel.ar.models.Audios;
import ru.solvevel.ar.models.Devices;
import ru.solvevel.ar.models.Galleries;
import ru.solvevel.ar.models.Links;
import ru.solvevel.ar.models.Photos;
import ru.solvevel.ar.models.Projects;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.Users;
import ru.solvevel.ar.models.Videos;
import ru.solvevel.ar.utils.Constants;
import ru.solvevel.ar.utils.ProjectsManager;
import ru.solvevel.ar.viewmodels.CameraViewModel;

public class ProjectsActivity extends BaseActivity {

    /**
     * Supplies the targets, logout and errors LiveData observed in onCreate, and issues the
     * matching network requests.
     */
    private CameraViewModel viewModel;

    /**
     * Holds the API URLs, device id and token read by the requests; targetsObserver overwrites the
     * device fields and persists them.
     */
    private AccountManager accountManager;

    /**
     * Handed to ProjectsManager for its transfers, with 60-second connect and read timeouts set in
     * onCreate.
     */
    private OkHttpClient client;

    /**
     * Visible only while the requestLogouts count check returns more than zero.
     */
    private LinearLayout ll_exit;

    private ProgressBar progressBar;

    private RecyclerView recyclerView;

    /**
     * Reads the project list and performs downloads and deletes; its constructor takes the
     * adapter, so the adapter must exist first.
     */
    private ProjectsManager projectsManager;

    private ProjectsAdapter projectsAdapter;

    /**
     * Joins every message with ", " into one long toast; for example {"a", "b"} shows "a, b".
     */
    Observer<String[]> errorsObserver = new Observer<String[]>() {
        @Override
        public void onChanged(String[] errors) {
            Toasty.error(ProjectsActivity.this, TextUtils.join(", ", errors), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Ignores the Boolean it receives; any emission clears the static login list, hides the exit
     * button and requests targets again, so the list is rebuilt from the server's answer.
     */
    Observer<Boolean> logoutObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean result) {
            ProjectLoginActivity.LOGGED_IN = new ArrayList<>();
            ll_exit.setVisibility(View.GONE);
            Toasty.success(ProjectsActivity.this, "Вы успешно вышли из аккаунта").show();
            viewModel.requestTargets(accountManager.api_urls, accountManager.device_id, false);
        }
    };

    /**
     * Reads objects[0] as the target list, objects[2] as the device and objects[3] as the token;
     * index 1 is not used here, and a null array is ignored.
     */
    Observer<Object[]> targetsObserver = new Observer<Object[]>() {
        @Override
        public void onChanged(Object[] objects) {
            if (objects == null) return;
            List<Targets> result = (List<Targets>) objects[0];
            Devices device = (Devices) objects[2];
            String token = (String) objects[3];

            // Replace all locally stored data with the freshly received targets
            Realm realm = Realm.getDefaultInstance();
            try {
                // The deletes and the insert share one transaction, so the store is replaced in
                // one committed step rather than left empty between them.
                realm.beginTransaction();
                realm.delete(Accounts.class);
                realm.delete(AccountFields.class);
                realm.delete(Users.class);
                realm.delete(Targets.class);
                realm.delete(Audios.class);
                realm.delete(Links.class);
                realm.delete(Photos.class);
                realm.delete(Videos.class);
                realm.delete(Galleries.class);
                realm.copyToRealmOrUpdate(result);
                realm.commitTransaction();
            } finally {
                // Closes this Realm instance even if a delete or the copy throws.
                realm.close();
            }

            // The server's device values replace the stored ones, and save persists them so later
            // requests send this device_id.
            accountManager.device_id = device.getId();
            accountManager.device_edited_at = device.getEdited_at();
            accountManager.device_name = device.getName();
            accountManager.token = token;
            accountManager.save(ProjectsActivity.this);

            // Reloaded only after the Realm write, so the list reflects the newly received
            // targets.
            List<Projects> projects = projectsManager.getProjects();

            projectsAdapter.setProjects(projects);

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Called with true, requestLogouts is used only for its returned count, which decides
            // whether the exit button shows.
            ll_exit.setVisibility((viewModel.requestLogouts(accountManager.device_id, true) > 0) ? View.VISIBLE : View.GONE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);

        // ViewModelProvider scopes the view model to this activity, so it survives configuration
        // changes such as rotation.
        viewModel = new ViewModelProvider(this).get(CameraViewModel.class);

        // With this activity as owner, the observers get values only while it is started and are
        // removed when it is destroyed.
        viewModel.targets.observe(ProjectsActivity.this, targetsObserver);
        viewModel.logout.observe(ProjectsActivity.this, logoutObserver);
        viewModel.errors.observe(ProjectsActivity.this, errorsObserver);

        accountManager = new AccountManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Мои AR-проекты");

        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // The download listener uses projectsManager, which is assigned a few lines below, before
        // any item can be tapped.
        projectsAdapter = new ProjectsAdapter(this);
        projectsAdapter.setProjectsListener(new ProjectsListener() {
            @Override
            public void onDownload(Projects project) {
                projectsManager.downloadProject(project, false);
            }
        });


        projectsManager = new ProjectsManager(this, projectsAdapter, client);

        // Shows whatever projects are already stored before the server responds.
        List<Projects> projects = projectsManager.getProjects();

        projectsAdapter.setProjects(projects);

        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(projectsAdapter);
        // Without an item animator, replacing the whole list through setProjects redraws rows
        // without change animations.
        recyclerView.setItemAnimator(null);

        // Drag flags are 0 and the swipe flag is RIGHT, so rows can only be swiped to the right
        // and never reordered.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

            // The isCurrentlyActive value from the previous draw, so restyling happens only when a
            // touch starts or ends, not on every frame.
            boolean isCurrentlyActive_old = false;

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 makes hint rows impossible to swipe.
                if (viewHolder instanceof ProjectsAdapter.ViewHintHolder)
                    return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                // The position indexes projectsAdapter.projects; after the delete the whole list
                // is reloaded from ProjectsManager instead of one row being removed.
                int position = viewHolder.getAdapterPosition();

                projectsManager.deleteProject(projectsAdapter.projects.get(position));

                List<Projects> projects = projectsManager.getProjects();

                projectsAdapter.setProjects(projects);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                Log.d(Constants.TAG, "onChildDraw: " + actionState + " / " + isCurrentlyActive);


                // Highlight the item while it is being swiped
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Hint rows cannot be swiped, so the cast only meets project rows.
                    ProjectsAdapter.ViewHolder holder = (ProjectsAdapter.ViewHolder) viewHolder;
                    View itemView = holder.itemView;

                    ImageView iv_delete = itemView.findViewById(R.id.iv_delete);
                    RelativeLayout rl_root = itemView.findViewById(R.id.rl_root);
                    TextView tv_title = itemView.findViewById(R.id.tv_title);
                    TextView tv_weight = itemView.findViewById(R.id.tv_weight);
                    ImageView iv_download = itemView.findViewById(R.id.iv_download);


                    // Finger just lifted (old true, now false): restore the normal background and
                    // dark text, hide the delete icon, and re-show the download icon only when its
                    // tag holds true.
                    if (!isCurrentlyActive && isCurrentlyActive_old) {
                        rl_root.setBackground(ContextCompat.getDrawable(ProjectsActivity.this, R.drawable.project_bg));
                        tv_title.setTextColor(0xff222222);
                        tv_weight.setTextColor(0xff222222);

                        iv_delete.setVisibility(View.GONE);

                        // A null tag leaves the download icon hidden.
                        if (iv_download.getTag() != null && (boolean) iv_download.getTag()) {
                            iv_download.setVisibility(View.VISIBLE);
                        }

                    } else if (isCurrentlyActive && !isCurrentlyActive_old) {
                        // Touch just began (old false, now true): switch to the touched background
                        // and white text, show the delete icon and hide the download icon.
                        rl_root.setBackground(ContextCompat.getDrawable(ProjectsActivity.this, R.drawable.project_touch_bg));
                        tv_title.setTextColor(0xffffffff);
                        tv_weight.setTextColor(0xffffffff);

                        iv_delete.setVisibility(View.VISIBLE);
                        iv_download.setVisibility(View.GONE);
                    }
                    // Updated after either branch, so the next frame compares against this one.
                    isCurrentlyActive_old = isCurrentlyActive;
                }

            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        ll_exit = findViewById(R.id.ll_exit);
        ll_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called with false, this performs the logout, whose result arrives through
                // logoutObserver.
                viewModel.requestLogouts(accountManager.device_id, false);
            }
        });
        // The initial visibility uses the same count check as targetsObserver.
        ll_exit.setVisibility((viewModel.requestLogouts(accountManager.device_id, true) > 0) ? View.VISIBLE : View.GONE);

        progressBar = findViewById(R.id.progressBar);

        // With nothing stored locally, the spinner stays up until targetsObserver hides it and
        // shows the list.
        if (projects.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Issued last because targetsObserver uses progressBar, recyclerView and ll_exit, all of
        // which are assigned by this point.
        viewModel.requestTargets(accountManager.api_urls, accountManager.device_id, false);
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
