/*
 * Hosts two screens in one activity: a news feed shown in ll_intro and an AR camera shown in
 * rl_camera. onCreate registers observers on CameraViewModel and then asks for targets through
 * projectsCheck. targetsObserver rewrites the stored Realm data and then either refreshes the
 * project icons or checks the update state and calls loadData. loadData and loadTargets download
 * target images on a worker thread and build the GLView on the UI thread. Static PACKAGE,
 * INTERACTED and isActivityRunning, together with the page, is_loading and is_news_all paging
 * fields, are shared by the observers, the lifecycle callbacks and the gesture handlers.
 */
package ru.solvevel.ar.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.easyar.Engine;
import cn.easyar.Vec2I;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;
import io.realm.internal.IOException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.solvevel.ar.Application;
import ru.solvevel.ar.R;
import ru.solvevel.ar.activities.BaseActivity;
import ru.solvevel.ar.activities.NewsActivity;
import ru.solvevel.ar.activities.PdfActivity;
import ru.solvevel.ar.activities.ProjectLoginActivity;
import ru.solvevel.ar.activities.ProjectsActivity;
import ru.solvevel.ar.activities.WebviewActivity;
import ru.solvevel.ar.activities.YoutubeActivity;
import ru.solvevel.ar.adapters.NewsAdapter;
import ru.solvevel.ar.camera.types.TargetButton;
import ru.solvevel.ar.camera.types.TargetImage;
import ru.solvevel.ar.camera.types.TargetMenu;
import ru.solvevel.ar.camera.types.TargetPresentation;
import ru.solvevel.ar.camera.types.TargetVideo;
import ru.solvevel.ar.listeners.NewsListener;
import ru.solvevel.ar.models.AccountFields;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Accounts;
import ru.solvevel.ar.models.Audios;
import ru.solvevel.ar.models.Devices;
import ru.solvevel.ar.models.Galleries;
import ru.solvevel.ar.models.Links;
import ru.solvevel.ar.models.News;
import ru.solvevel.ar.models.Photos;
import ru.solvevel.ar.models.Projects;
import ru.solvevel.ar.models.Settings;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.TargetsImageEdited;
import ru.solvevel.ar.models.Users;
import ru.solvevel.ar.models.Videos;
import ru.solvevel.ar.utils.BlackView;
import ru.solvevel.ar.utils.Constants;
import ru.solvevel.ar.utils.ProjectsManager;
import ru.solvevel.ar.utils.SpacesItemNewsDecoration;
import ru.solvevel.ar.utils.Utils;
import ru.solvevel.ar.viewmodels.CameraViewModel;

public class EasyARCameraActivity extends BaseActivity {

    /**
     * Filled from the launch URI's "source" parameter and cleared in onCreate. While it is
     * non-null, onResume returns a result and finishes once EasyARRenderer.is_loaded is set. Back
     * and toolbar navigation also finish instead of returning to news when the news list is empty.
     */
    public static String PACKAGE;

    /**
     * Launch URI "action" parameter; the value "camera" makes targetsObserver press button_login
     * by itself in its projects branch.
     */
    private String action;

    /**
     * Used with blocking execute() calls inside loadTargets on worker threads, and also handed to
     * ProjectsManager.
     */
    private OkHttpClient client;

    private ImageView iv_projects, iv_projects2;

    public LinearLayout ll_intro;
    public RelativeLayout rl_camera;

    public ImageView iv_progress;
    public RelativeLayout rl_progress;
    public MaterialProgressBar progressBar;
    public RelativeLayout rl_project;
    public TextView textView_project;

    public Button button_login;

    public BlackView viewBlack;
    private LinearLayout ll_projects, ll_projects2;
    public Toolbar toolbar;
    public TextView tv_toolbar_title;

    private ImageView iv_logo, iv_shadow;
    private SwipeRefreshLayout srl;
    private NewsAdapter newsAdapter;

    public View view_tap;

    public View view1;
    public View view2;
    public View view3;
    public View view4;

    public GLView glView;

    public CameraViewModel viewModel;

    public AccountManager accountManager;

    /**
     * Set to true by showCamera and by onResume when the camera is reopened; set to false by
     * showNews and onPause.
     */
    public static boolean isActivityRunning;

    private GestureDetector mGestureDetector = null;
    private GestureListener mSimpleListener = null;

    private LocationCallback locationCallback;

    /**
     * Set to true when a single tap is handled by an active target; onResume sends it back to a
     * caller as the "status" extra.
     */
    public static Boolean INTERACTED = false;

    /**
     * Becomes true only in showCamera and is never set back to false in this class. It gates
     * toolbar navigation and back handling, and picks the branch taken in onResume.
     */
    public boolean IS_LOADED = false;

    /**
     * Next news page to request. Refreshes reset it to 1, and newsObserver increments it after
     * every response.
     */
    private int page = 1;
    /**
     * Blocks scroll-triggered loading while a request is pending. Only a response with at least 10
     * items clears it.
     */
    private boolean is_loading = false;
    /**
     * Flipped by holding the toolbar title; passed to every news request. While it is true, page 1
     * is not cached in Realm.
     */
    private boolean is_news_all = false;
    /**
     * Cleared before opening a news item or a tag, so the next onResume skips one reload; onResume
     * then sets it back to true.
     */
    private boolean need_news_update = true;

    private Handler titleTouchHandler = new Handler();
    /**
     * Runs after the toolbar title has been held for 10 seconds. It switches between the two feeds
     * and reloads from page 1 with the refresh spinner shown.
     */
    private Runnable titleTouchRunnable =new Runnable(){
        public void run(){
            is_news_all = !is_news_all;

            page = 1;
            is_loading = true;
            srl.setRefreshing(true);
            viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, null, is_news_all);
        }
    };

    /**
     * vals holds, in order, the full target list, Settings, Devices, the token and an optional
     * Boolean projects flag. A null vals skips all storage and account updates and goes straight
     * to loadData with the targets already stored.
     */
    Observer<Object[]> targetsObserver = new Observer<Object[]>() {
        @Override
        public void onChanged(@Nullable Object[] vals) {
            if (vals == null) {
                loadData();
                return;
            }

            List<Targets> targetsFull = (List<Targets>) vals[0];
            Settings settings = (Settings) vals[1];
            Devices device = (Devices) vals[2];
            String token = (String) vals[3];
            // A missing fifth element counts as false, so such a response goes to the update
            // check.
            boolean projectsIsset = (vals[4] != null && (boolean) vals[4]);

            // The delete and insert run in one transaction, so the stored accounts, users, targets
            // and media are replaced together. The finally block closes the Realm even if the
            // commit throws.
            Realm realm = Realm.getDefaultInstance();
            try {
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
                realm.copyToRealmOrUpdate(targetsFull);
                realm.commitTransaction();
            } finally {
                realm.close();
            }

            // The device's id, edit time and name and the new token are written to accountManager
            // and saved before any branch runs, so both branches see the updated account.
            accountManager.device_id = device.getId();
            accountManager.device_edited_at = device.getEdited_at();
            accountManager.device_name = device.getName();
            accountManager.token = token;

            accountManager.save(EasyARCameraActivity.this);

            // In the projects branch only the project icons are refreshed and loadData is not
            // called. The camera opens automatically when action is "camera"; otherwise the
            // spinner is swapped for the login button.
            if (projectsIsset) {
                projectsCalculate();

                if (action != null && action.equals("camera")) {
                    button_login.performClick();
                } else {
                    progressBar.setVisibility(View.GONE);
                    button_login.setVisibility(View.VISIBLE);
                }
            } else {
                // Необходимо ли обновление приложения
                Constants.UpdateState updateState = Constants.UpdateState.NOT_NEED;
                // The second check can overwrite the first, so MUST_UPDATE wins. For example,
                // android_last 121 and android_min 120 are both above 116, and the result is
                // MUST_UPDATE. With android_last 121 and android_min 100 the result is MAY_UPDATE.
                if (116 < settings.getAndroid_last())
                    updateState = Constants.UpdateState.MAY_UPDATE;
                if (116 < settings.getAndroid_min())
                    updateState = Constants.UpdateState.MUST_UPDATE;

                // Only NOT_NEED and the negative button of MAY_UPDATE lead to loadData; every
                // other path leaves the GLView unbuilt.
                switch (updateState) {
                    case NOT_NEED:
                        loadData();
                        break;
                    // The dialog cannot be dismissed by tapping outside it. "Continue" loads the
                    // data, and "Update" runs goToGooglePlayCallback, which does not load data.
                    case MAY_UPDATE:
                        new MaterialDialog.Builder(EasyARCameraActivity.this)
                                .title("Можно обновиться")
                                .content("Доступна новая версия приложения в Google Play.")
                                .positiveText("Обновить сейчас")
                                .negativeText("Продолжить")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        loadData();
                                    }
                                })
                                .onPositive(goToGooglePlayCallback)
                                .cancelable(false)
                                .show();
                        break;
                    // The button reappears at once and the dialog's close button only dismisses
                    // it, so the camera data stays unloaded on this path.
                    case MUST_UPDATE:
                        button_login.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        new MaterialDialog.Builder(EasyARCameraActivity.this)
                                .title("Необходимо обновление")
                                .content("К сожалению версия установленного у вас приложения устарела. Для продолжения необходимо установить обновление.")
                                .positiveText("Обновить")
                                .negativeText("Закрыть")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .onPositive(goToGooglePlayCallback)
                                .cancelable(false)
                                .show();
                        break;
                }
            }
        }
    };

    /**
     * Handles each page of news: it stops the spinner, caches page 1, toggles the empty or filled
     * layout, hands the items to the adapter and advances the page counter.
     */
    Observer<List<News>> newsObserver = new Observer<List<News>>() {
        @Override
        public void onChanged(@Nullable List<News> newses) {
            srl.setRefreshing(false);

            // Only the first page of the regular feed is cached. The old rows are deleted first,
            // so showNews(false) shows exactly the last first page on the next start.
            if (page == 1 && !is_news_all) {
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    realm.delete(News.class);
                    realm.copyToRealm(newses);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            }

            // Visibility is decided from page 1 only. Later pages, even empty ones, do not hide
            // the list.
            if (page == 1) {
                if (newses.size() > 0) {
                    iv_shadow.setVisibility(View.VISIBLE);
                    iv_logo.setVisibility(View.GONE);
                    srl.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                } else {
                    iv_shadow.setVisibility(View.GONE);
                    iv_logo.setVisibility(View.VISIBLE);
                    srl.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                }
            }

            // The adapter receives the page number with the items, and page is incremented only
            // after this call.
            newsAdapter.setItems(newses, page);

            page++;

            // A page with fewer than 10 items leaves is_loading true, so scrolling stops asking
            // for more. For example, if 7 items come back, paging stays stopped until a refresh
            // resets page and a full page arrives.
            if (newses.size() >= 10) {
                is_loading = false;
            }
        }
    };
    /**
     * Data map keys are "news_id", "likes" and "is_liked"; the values are passed to the adapter
     * for the matching item.
     */
    Observer<Map<String, Object>> newsLikeObserver = new Observer<Map<String, Object>>() {
        @Override
        public void onChanged(@Nullable Map<String, Object> data) {
            newsAdapter.setLike((Integer) data.get("news_id"), (Integer) data.get("likes"), (Boolean) data.get("is_liked"));
        }
    };
    /**
     * Data map keys are "news_id" and "views".
     */
    Observer<Map<String, Object>> newsViewObserver = new Observer<Map<String, Object>>() {
        @Override
        public void onChanged(@Nullable Map<String, Object> data) {
            newsAdapter.setView((Integer) data.get("news_id"), (Integer) data.get("views"));
        }
    };

    /**
     * A project read by the camera: its targets are stored and tracked, its server is kept, and
     * its title is shown.
     */
    Observer<Object[]> projectdeviceObserver = new Observer<Object[]>() {
        @Override
        public void onChanged(@Nullable Object[] vals) {
            final List<Targets> targetsProject = (List<Targets>) vals[0];
            final String title = (String) vals[1];

            // Adding the project's server to api_urls once means later requestTargets calls
            // include it; a duplicate is not added.
            if (!accountManager.api_urls.contains(projectApiUrl)) {
                accountManager.api_urls.add(projectApiUrl);
                accountManager.save(EasyARCameraActivity.this);
            }

            // loadTargets stores data in Realm and downloads images with blocking calls, so it
            // runs off the UI thread. The view updates are posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Map<String, Object> results = loadTargets(targetsProject);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Without a GLView the new targets are only stored and downloaded, and
                            // the project title is still shown.
                            if (glView != null) {
                                glView.easyARRenderer.loadTargets((String) results.get("json"), (Integer) results.get("size"));
                            }
                            rl_progress.setVisibility(View.GONE);
                            iv_progress.clearAnimation();
                            textView_project.setText(title);
                            rl_project.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Written by loadProject and read by projectdeviceObserver when the answer arrives, so a
     * second scan before that answer replaces the server that gets saved.
     */
    private String projectApiUrl;

    /**
     * A project code read by the camera: "<api_url>api/v2/projectdevice/<code>" or
     * "<api_url>api/v2/project/individual?hash=<hash>". Its targets are requested while
     * iv_progress turns.
     */
    public void loadProject(String text) {
        // Text without "api/v2/" is ignored and no spinner starts. For
        // "Sapi/v2/project/individual?hash=h1" the index is 1, projectApiUrl becomes "S", the
        // projectdevice prefix does not match, and the individual request is sent with hash "h1".
        int api = text.indexOf("api/v2/");
        if (api < 0) return;
        // Everything before "api/v2/" is taken as the server base; it is used both for the prefix
        // check below and for the request.
        projectApiUrl = text.substring(0, api);
        Uri uri = Uri.parse(text);

        rl_progress.setVisibility(View.VISIBLE);
        // One turn per second about the view's own centre, repeated without end. It is stopped by
        // clearAnimation in projectdeviceObserver, errorsObserver or showCamera.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        iv_progress.startAnimation(rotation);

        // For a projectdevice link, the last path segment of the parsed URI is sent as the project
        // code.
        if (text.startsWith(projectApiUrl + "api/v2/projectdevice/")) {
            viewModel.requestProjectdevice(projectApiUrl, uri.getLastPathSegment(), accountManager.device_id);
        } else {
            viewModel.requestProjectIndividual(projectApiUrl, accountManager.device_id, uri.getQueryParameter("hash"));
        }
    }

    /**
     * Restores the login button before leaving for the store page of this package, so the screen
     * is usable when the user comes back.
     */
    final MaterialDialog.SingleButtonCallback goToGooglePlayCallback = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            button_login.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            Utils.openAppInMarket(EasyARCameraActivity.this, getPackageName());
        }
    };

    /**
     * Any error stops both progress indicators, the bottom spinner and the project spinner if it
     * is visible, so the user can retry with the button.
     */
    Observer<String[]> errorsObserver = new Observer<String[]>() {
        @Override
        public void onChanged(@Nullable String[] errors) {
            button_login.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (rl_progress.getVisibility() == View.VISIBLE) {
                rl_progress.setVisibility(View.GONE);
                iv_progress.clearAnimation();
            }

            // The messages are joined into one toast; for example {"a", "b"} shows "a, b".
            Toasty.error(EasyARCameraActivity.this, TextUtils.join(", ", errors), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sets up the view model and account data, reads the launch URI, wires the views, then shows
     * cached news and starts the first targets request. Engine initialization and gesture wiring
     * follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_easyar);

        // Включение постоянной активности экрана
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Обнуляем внутренние константы
        EasyARRenderer.is_loaded = false;
        // These are static, so they outlive a finished instance. Resetting them here keeps a new
        // launch from inheriting the caller package, the interaction flag or the renderer's loaded
        // state.
        PACKAGE = null;
        INTERACTED = false;

        // The observers are bound to this activity's lifecycle and are registered before any
        // request is made below.
        viewModel = new ViewModelProvider(this).get(CameraViewModel.class);
        viewModel.targets.observe(this, targetsObserver);
        viewModel.news.observe(this, newsObserver);
        viewModel.newsLike.observe(this, newsLikeObserver);
        viewModel.newsView.observe(this, newsViewObserver);
        viewModel.errors.observe(this, errorsObserver);
        viewModel.projectdevice.observe(this, projectdeviceObserver);

        accountManager = new AccountManager(this);

        // Обновляем информацию об ID устройства
        if (accountManager.token != null && accountManager.device_id == null) {
            // A logged-in account without a device id gets the Android id. Any other account
            // without an id falls through to Utils.getDeviceId in the next check.
            accountManager.device_id = Utils.getAndroidId(this);
            accountManager.save(this);
        }

        if (accountManager.device_id == null) {
            accountManager.device_id = Utils.getDeviceId(this);
            accountManager.save(this);
        }

        // An "api_url" parameter replaces both the global production URL and the last-used API
        // URL, which news requests use.
        if (getIntent() != null && getIntent().getData() != null) {
            String API = getIntent().getData().getQueryParameter("api_url");
            if (API != null) {
                Application.API_PRODUCTION = API;
                accountManager.api_url_last = API;
            }
            action = getIntent().getData().getQueryParameter("action");
            PACKAGE = getIntent().getData().getQueryParameter("source");
        }

        // A single OkHttpClient is built per activity instance and shared by all target downloads.
        client = new OkHttpClient.Builder().build();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher));
        setSupportActionBar(toolbar);
        setTitle("");

        tv_toolbar_title = findViewById(R.id.tv_toolbar_title);
        // ACTION_DOWN restarts the 10-second timer and ACTION_UP cancels it. Returning true keeps
        // this view receiving the rest of the gesture, so the UP event reaches it.
        tv_toolbar_title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        titleTouchHandler.removeCallbacks(titleTouchRunnable);
                        titleTouchHandler.postDelayed(titleTouchRunnable, 10000);
                        break;
                    case MotionEvent.ACTION_UP:
                        titleTouchHandler.removeCallbacks(titleTouchRunnable);
                        break;
                }
                return true;
            }
        });

        iv_projects = findViewById(R.id.iv_projects);
        iv_projects2 = findViewById(R.id.iv_projects2);

        ll_projects = findViewById(R.id.ll_projects);
        ll_projects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectsClick();
            }
        });

        ll_projects2 = findViewById(R.id.ll_projects2);
        ll_projects2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectsClick();
            }
        });

        // The switcher mirrors itself by language: for "EN" the label sits on the left and the
        // circle on the right, and any other language swaps them.
        TextView tv_switcher = findViewById(R.id.tv_switcher);
        tv_switcher.setText(accountManager.language.equals("EN") ? "ENG" : "RUS");
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins((int) Utils.pxFromDp(this, 7), 0, (int) Utils.pxFromDp(this, 7), 0);
        labelParams.addRule(accountManager.language.equals("EN") ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        tv_switcher.setLayoutParams(labelParams);

        View view_switcher_circle = findViewById(R.id.view_switcher_circle);
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(
                (int) Utils.pxFromDp(this, 20), (int) Utils.pxFromDp(this, 20)
        );
        circleParams.setMargins((int) Utils.pxFromDp(this, 3), 0, (int) Utils.pxFromDp(this, 3), 0);
        circleParams.addRule(accountManager.language.equals("EN") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        circleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        view_switcher_circle.setLayoutParams(circleParams);

        // Before the camera has been shown the icon does nothing. A caller-launched session with
        // no news finishes; otherwise it returns to the news screen with a reload.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!IS_LOADED) {
                    return;
                }

                if (PACKAGE != null && (newsAdapter == null || newsAdapter.items.size() <= 0)) {
                    finish();
                    return;
                }

                showNews(true);
            }
        });

        srl = findViewById(R.id.srl);
        // Pull-to-refresh always restarts from page 1 of whichever feed is selected.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                is_loading = true;

                viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, null, is_news_all);
            }
        });

        rl_camera = findViewById(R.id.rl_camera);
        ll_intro = findViewById(R.id.ll_intro);
        viewBlack = findViewById(R.id.viewBlack);
        view_tap = findViewById(R.id.view_tap);

        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);

        rl_project = findViewById(R.id.rl_project);
        textView_project = findViewById(R.id.textView_project);

        rl_progress = findViewById(R.id.rl_progress);
        iv_progress = findViewById(R.id.iv_progress);
        progressBar = findViewById(R.id.progressBar);
        // Holding the login button for 10 seconds copies Application.httpLog to the clipboard,
        // shows a toast and vibrates for 5 ms.
        final Handler mHandler = new Handler();
        final Runnable mLongPressed = new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("httpLog", Application.httpLog.toString());
                clipboard.setPrimaryClip(clip);

                Toasty.success(EasyARCameraActivity.this, "Лог скопирован").show();

                ((Vibrator) EasyARCameraActivity.this.getSystemService(EasyARCameraActivity.VIBRATOR_SERVICE)).vibrate(5);
            }
        };
        button_login = findViewById(R.id.button_login);
        button_login.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mHandler.postDelayed(mLongPressed, 10000);
                        break;
                    case MotionEvent.ACTION_UP:
                        mHandler.removeCallbacks(mLongPressed);
                        break;
                }
                // Returning false lets the button still handle the touch as a normal click.
                return false;
            }
        });
        // Each press checks the storage and camera permissions first. It then either restarts the
        // already built camera or starts a targets request.
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withContext(EasyARCameraActivity.this)
                    .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multipleReport) {
                            // From Android 11 (API R) on, storage counts as granted without the
                            // grant. On older versions it must appear among the granted responses,
                            // like the camera permission.
                            boolean isStorage = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
                            boolean isCamera = false;

                            for (int i = 0; i < multipleReport.getGrantedPermissionResponses().size(); i++) {
                                if (multipleReport.getGrantedPermissionResponses().get(i).getPermissionName().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    isStorage = true;
                                }
                                if (multipleReport.getGrantedPermissionResponses().get(i).getPermissionName().equals(Manifest.permission.CAMERA)) {
                                    isCamera = true;
                                }
                            }

                            if (!isStorage || !isCamera) {
                                Toasty.error(EasyARCameraActivity.this, "Для работы приложения необходимо дать разрешение на использование камеры.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // When the camera screen has already been shown, device 0 is reopened
                            // at 1280x720 with the same start sequence onResume uses, and the
                            // camera screen is shown again.
                            if (IS_LOADED) {
                                if (glView != null) {
                                    if (glView.easyARRenderer.camera != null) {
                                        glView.easyARRenderer.camera.open(0);
                                        glView.easyARRenderer.camera.setSize(new Vec2I(1280, 720));
                                        glView.easyARRenderer.camera.start();
                                        glView.easyARRenderer.camera.setFocusMode(2);
                                    }
                                }

                                showCamera();
                            } else {
                                // The projects flag is false here. The button and spinner swap
                                // until targetsObserver or errorsObserver restores them.
                                viewModel.requestTargets(accountManager.api_urls, accountManager.device_id, false);
                                button_login.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    })
                    .onSameThread()
                    .check();
            }
        });

        // The cached news is shown before the first targets request, so the screen has content
        // while that request runs.
        showNews(false);

        projectsCheck();

        // An initialization failure is only logged. An UnsatisfiedLinkError from the native
        // library is caught, so the activity still opens.
        try {
            boolean init =
                Engine.initialize(
                    this,
                    "YOUR_EASYAR_LICENSE_KEY"
                );
            if (!init) {
                Log.e("HelloAR", "Initialization Failed.");
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        // onTouchEvent feeds this detector, and single taps and flings are routed to the active AR
        // targets.
        mSimpleListener = new GestureListener();
        mGestureDetector = new GestureDetector(getApplicationContext(), mSimpleListener);
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Active targets are tried in list order, and the first handler that reports a hit
                // sets INTERACTED and stops the loop. The tap is reported as consumed whether or
                // not a target hit.
                if (EasyARRenderer.targetsActive.size() > 0) {
                    for (int i = 0; i < EasyARRenderer.targetsActive.size(); i++) {
                        boolean result = false;

                        Targets targets = EasyARRenderer.targetsActive.get(i);
                        // Types not listed leave result false and are skipped. "poll" uses the
                        // same button handler as the long group above.
                        switch (targets.getType()) {
                            case "video":
                                result = TargetVideo.onTap(EasyARCameraActivity.this, e.getX(), e.getY(), targets);
                                break;
                            case "bvideo":
                            case "link":
                            case "youtube":
                            case "photo":
                            case "contact":
                            case "audio":
                            case "course":
                            case "book":
                            case "chat":
                            case "social":
                            case "document":
                            case "webinar":
                            case "test":
                                result = TargetButton.onTap(EasyARCameraActivity.this, e.getX(), e.getY(), targets);
                                break;
                            case "image":
                                result = TargetImage.onTap(EasyARCameraActivity.this, e.getX(), e.getY(), targets);
                                break;
                            case "poll":
                                result = TargetButton.onTap(EasyARCameraActivity.this, e.getX(), e.getY(), targets);
                                break;
                            case "gallery":
                            case "presentation":
                                result = TargetPresentation.onTap(EasyARCameraActivity.this, e.getX(), e.getY(), targets);
                                break;
                            case "menu":
                                result = TargetMenu.onTap(EasyARCameraActivity.this, e.getX(), e.getY(), targets);
                                break;
                        }

                        if (result) {
                            INTERACTED = true;
                            return true;
                        }
                    }
                }

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    /**
     * Opens the project list screen; both project buttons call this.
     */
    private void projectsClick() {
        Intent projectsIntent = new Intent(EasyARCameraActivity.this, ProjectsActivity.class);
        startActivity(projectsIntent);
    }
    /**
     * Runs at startup with the projects flag true, hiding the login button until targetsObserver
     * or errorsObserver restores it.
     */
    private void projectsCheck() {
        progressBar.setVisibility(View.VISIBLE);
        button_login.setVisibility(View.GONE);

        viewModel.requestTargets(accountManager.api_urls, accountManager.device_id, true);
    }
    /**
     * Refreshes the two project icons and decides whether the project buttons are shown; it is
     * called at startup, from showNews and from every onResume.
     */
    private void projectsCalculate() {
        ProjectsManager projectsManager = new ProjectsManager(EasyARCameraActivity.this, null, client);

        List<Projects> projects = projectsManager.getProjects();

        // The loop stops at the first partly downloaded project; one is enough to switch both
        // icons to the "part" drawable.
        boolean hasPartProject = false;
        for (int i = 0; i < projects.size(); i++) {
            if (projects.get(i).getIs_downloaded_part()) {
                hasPartProject = true;
                break;
            }
        }

        iv_projects.setImageDrawable(ContextCompat.getDrawable(this, hasPartProject ? R.drawable.ic_projects_part : R.drawable.ic_projects));
        iv_projects2.setImageDrawable(ContextCompat.getDrawable(this, hasPartProject ? R.drawable.ic_projects_part : R.drawable.ic_projects));
        // The tag carries the project count on the first button.
        ll_projects.setTag(projects.size());

        // Кнопки проектов видны, если есть проекты или авторизации и открыт экран новостей
        if (
                (projects.size() > 0 || viewModel.requestLogouts(accountManager.device_id, true) > 0 ||
                        ProjectLoginActivity.LOGGED_IN.size() > 0) && ll_intro.getVisibility() == View.VISIBLE
        ) {
            // The || chain short-circuits, so requestLogouts is queried only when there are no
            // stored projects. Because ll_intro must be visible, the buttons are always hidden
            // while the camera screen is up.
            ll_projects.setVisibility(View.VISIBLE);
            ll_projects2.setVisibility(View.VISIBLE);
        } else {
            ll_projects.setVisibility(View.GONE);
            ll_projects2.setVisibility(View.GONE);
        }
    }

    /**
     * Отображение непосредственно камеры
     */
    public void showCamera() {
        // Swaps to the camera layout, turns the toolbar icon into a back arrow, marks the activity
        // as loaded and running, and schedules a location request.
        ll_intro.setVisibility(View.GONE);
        rl_camera.setVisibility(View.VISIBLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The arrow is tinted with colorPrimaryDark so it shows as a back button on the camera
        // toolbar.
        Drawable arrow = getResources().getDrawable(R.drawable.ic_arrow_left_white_24dp);
        arrow.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);

        toolbar.setNavigationIcon(arrow);
        tv_toolbar_title.setText("");
        ll_projects.setVisibility(View.GONE);

        // From here on, back, toolbar navigation and onResume use their camera branches.
        IS_LOADED = true;

        toolbar.setVisibility(View.VISIBLE);
        button_login.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        isActivityRunning = true;

        // This also ends the project spinner started by loadProject, if one is running.
        if (rl_progress.getVisibility() == View.VISIBLE) {
            rl_progress.setVisibility(View.GONE);
            iv_progress.clearAnimation();
        }

        // The location request runs 3 seconds later, and any exception it throws is only printed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    requestLocation();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }, 3000);
    }

    /**
     * Отображение новостей
     */
    private void showNews(boolean isUpdate) {
        // With isUpdate false the list starts from the Realm cache and no request is sent. With
        // isUpdate true it starts empty and page 1 is requested at the end.
        List<News> newsList = new ArrayList<>();
        // copyFromRealm detaches the items, so the list stays usable after the Realm is closed.
        if (!isUpdate) {
            Realm realm = Realm.getDefaultInstance();
            try {
                newsList = realm.copyFromRealm(realm.where(News.class).findAll());
            } finally {
                realm.close();
            }
        }

        // These are the only assignments of iv_shadow and iv_logo; newsObserver relies on them
        // having been made here.
        iv_shadow = findViewById(R.id.iv_shadow);
        iv_logo = findViewById(R.id.iv_logo);
        if (newsList.size() > 0) {
            iv_shadow.setVisibility(View.VISIBLE);
            iv_logo.setVisibility(View.GONE);
            srl.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            iv_shadow.setVisibility(View.GONE);
            iv_logo.setVisibility(View.VISIBLE);
            srl.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }

        // A new adapter replaces the previous one on each call, so the adapter's items are the
        // ones that back, navigation and span lookups read.
        newsAdapter = new NewsAdapter(newsList, this);
        newsAdapter.setNewsListener(new NewsListener() {
            @Override
            public void onClick(News news) {
                // Items without a link do nothing. Otherwise the view is counted on the server
                // before opening.
                if (news.getLink() == null || news.getLink().length() == 0) return;

                // Returning from the opened item does not reload the feed, so the scroll position
                // and loaded pages remain.
                need_news_update = false;

                viewModel.requestNewsView(accountManager.api_url_last, accountManager.device_id, news.getId());

                // In-app links go to YoutubeActivity for "youtube" or "youtu.be", to PdfActivity
                // for ".pdf", and to WebviewActivity otherwise. The first matching substring wins.
                if (news.getIs_inside()) {
                    if (news.getLink().contains("youtube") || news.getLink().contains("youtu.be")) {
                        Intent i = new Intent(EasyARCameraActivity.this, YoutubeActivity.class);
                        i.putExtra("url", news.getLink());
                        i.putExtra("title", news.getTitle());
                        startActivity(i);
                    } else if (news.getLink().contains(".pdf")) {
                        Intent i = new Intent(EasyARCameraActivity.this, PdfActivity.class);
                        i.putExtra("url", news.getLink());
                        startActivity(i);
                    } else {
                        Intent webviewIntent = new Intent(EasyARCameraActivity.this, WebviewActivity.class);
                        webviewIntent.putExtra("title", news.getTitle());
                        webviewIntent.putExtra("url", news.getLink());
                        startActivity(webviewIntent);
                    }
                } else {
                    // External links go to any app handling ACTION_VIEW; a failure, such as no app
                    // being able to open the link, is only printed.
                    try {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()));
                        startActivity(browser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLike(News news) {
                viewModel.requestNewsLike(accountManager.api_url_last, accountManager.device_id, news.getId());
            }

            @Override
            public void onTag(News news) {
                need_news_update = false;

                Intent intent = new Intent(EasyARCameraActivity.this, NewsActivity.class);
                intent.putExtra("tag", news.getTag());
                startActivity(intent);
            }

            @Override
            public void onComment(News news) {
                // Comments open only for big items, using their comment URL in the web view.
                if (!news.getIs_big())
                    return;

                Intent webviewIntent = new Intent(EasyARCameraActivity.this, WebviewActivity.class);
                webviewIntent.putExtra("title", "Комментарий");
                webviewIntent.putExtra("url", news.getComment_url());
                startActivity(webviewIntent);
            }
        });
        // A two-column grid in which big items fill a whole row.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // For example, a big item returns span 2 and takes both columns, while a small
                // item returns 1 and shares the row.
                return newsAdapter.items.get(position).getIs_big() ? 2 : 1;
            }
        });

        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(gridLayoutManager);

        // Список тот же при каждом возврате к новостям: отступы и слушатель добавляются один раз
        SpacesItemNewsDecoration offset = new SpacesItemNewsDecoration();
        if (rv.getItemDecorationCount() == 0) {
            rv.addItemDecoration(offset);
        }
        rv.setItemAnimator(null);

        rv.setAdapter(newsAdapter);
        // Clearing first keeps repeated showNews calls from stacking scroll listeners on the same
        // RecyclerView.
        rv.clearOnScrollListeners();
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The next page is requested when the last visible position comes within four
                // items of the end. With 20 items this happens at position 16, unless a request or
                // refresh is already running.
                if (!is_loading && !srl.isRefreshing() && gridLayoutManager.findLastVisibleItemPosition() >= newsAdapter.getItemCount() - 4) {
                    srl.setRefreshing(true);
                    is_loading = true;

                    viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, null, is_news_all);
                }
            }
        });

        // This switches back to the news layout; the camera itself is stopped elsewhere, in
        // onPause and onResume.
        ll_intro.setVisibility(View.VISIBLE);
        rl_camera.setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher));
        tv_toolbar_title.setText("ARGUMENT");
        // The project buttons are recalculated after ll_intro is visible again, because their
        // visibility depends on it.
        projectsCalculate();

        isActivityRunning = false;

        // An update resets paging to page 1, with the spinner shown.
        if (isUpdate) {
            srl.setRefreshing(true);
            page = 1;
            is_loading = true;

            viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, null, is_news_all);
        }
    }

    /**
     * Функция для загрузки данных - скачивание таргетов и отображение на сцене
     */
    private void loadData() {
        // Reads all stored targets on a worker thread and prepares them with loadTargets. It then
        // builds a new GLView on the UI thread from that result and six asset textures.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so an empty store yields a JSON with no images and a size of 0.
                List<Targets> targetsFull = new ArrayList<>();

                Realm realm = Realm.getDefaultInstance();
                try {
                    targetsFull = realm.copyFromRealm(realm.where(Targets.class).findAll());
                } finally {
                    realm.close();
                }

                // This is a blocking download step, which is why all of loadData runs on its own
                // thread.
                final Map<String, Object> results = loadTargets(targetsFull);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The textures are loaded on the UI thread, in a fixed order, from the
                        // app's assets under VideoPlayback.
                        Vector<Texture> textures = new Vector<>();
                        textures.add(Texture.loadTextureFromApk("VideoPlayback/play.png", EasyARCameraActivity.this.getAssets()));
                        textures.add(Texture.loadTextureFromApk("VideoPlayback/busy.png", EasyARCameraActivity.this.getAssets()));
                        textures.add(Texture.loadTextureFromApk("VideoPlayback/error.png", EasyARCameraActivity.this.getAssets()));
                        textures.add(Texture.loadTextureFromApk("VideoPlayback/gallery_left.png", EasyARCameraActivity.this.getAssets()));
                        textures.add(Texture.loadTextureFromApk("VideoPlayback/gallery_right.png", EasyARCameraActivity.this.getAssets()));
                        textures.add(Texture.loadTextureFromApk("VideoPlayback/loading.png", EasyARCameraActivity.this.getAssets()));
                        // The new view replaces everything in the preview container, so repeated
                        // loads leave a single GLView there.
                        glView = new GLView(EasyARCameraActivity.this, textures, (String) results.get("json"), (Integer) results.get("size"));

                        ((ViewGroup) EasyARCameraActivity.this.findViewById(R.id.preview)).removeAllViews();
                        ((ViewGroup) EasyARCameraActivity.this.findViewById(R.id.preview)).addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                });
            }
        }).start();
    }
    /**
     * Stores the targets, downloads each target image that is missing or has a changed edited_at,
     * and returns "json", shaped as {"images":[{"image":path,"name":code,"size":[width,height]}]},
     * together with "size", the number of entries. The network calls block, so callers run it off
     * the UI thread.
     */
    public Map<String, Object> loadTargets(List<Targets> targetsFull) {
        // The target list itself is saved once, in one transaction, before the per-image work
        // starts.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(targetsFull);
            realm.commitTransaction();
        } finally {
            realm.close();
        }

        // Only targets that pass every step below are added here. For example, if 3 targets are
        // passed and one download fails, "size" is 2.
        JSONArray targets = new JSONArray();

        for (int i = 0; i < targetsFull.size(); i++) {
            // Each iteration opens its own Realm and closes it in finally, so a failure in one
            // target does not leave a Realm open for the next.
            realm = Realm.getDefaultInstance();
            try {
                // Смотрим, есть ли уже у нас такая картинка и не обновлялась ли она
                TargetsImageEdited targetsImageEdited = realm.where(TargetsImageEdited.class).equalTo("target_code", targetsFull.get(i).getCode()).findFirst();
                // Detaching the record lets its edited_at be changed outside a transaction;
                // copyToRealmOrUpdate then writes it back.
                if (targetsImageEdited != null) targetsImageEdited = realm.copyFromRealm(targetsImageEdited);
                Log.d(Constants.TAG, "EDITED ID: " + targetsFull.get(i).getCode() + " AT: " + (targetsImageEdited == null ? "null" : targetsImageEdited.getEdited_at()) + " / " + targetsFull.get(i).getEdited_at());
                // The image is downloaded when no record exists or when the stored edit time
                // differs from the target's. An identical time reuses the file already on disk.
                if (targetsImageEdited == null || !targetsImageEdited.getEdited_at().equals(targetsFull.get(i).getEdited_at())) {
                    // Грузим картинку
                    Request request = new Request.Builder()
                        .url(targetsFull.get(i).getApi_url() + "files/userdate/" + targetsFull.get(i).getAccount_id() + "/" + targetsFull.get(i).getProject_id() + "/" + targetsFull.get(i).getId() + "/target.jpg")
                        .build();
                    // try-with-resources closes the response whether the copy succeeds or throws.
                    try (Response response = client.newCall(request).execute()) {
                        // Ответ с ошибкой не сохраняем: картинка скачается в следующий раз
                        if (!response.isSuccessful()) {
                            throw new IOException("Не получается скачать изображение: " + response.code());
                        }

                        // Перезаписываем или создаем файл
                        File path = new File(getApplicationInfo().dataDir + "/" + targetsFull.get(i).getCode());
                        // Only one directory level is created, named after the target code,
                        // directly under the app's data directory.
                        if (!path.exists() && !path.mkdir()) {
                            throw new IOException("Не получается скачать изображение, проверьте разрешение на запись файлов");
                        }
                        File image = new File(getApplicationInfo().dataDir + "/" + targetsFull.get(i).getCode() + "/target.jpg");
                        if (!image.exists() && !image.createNewFile()) {
                            throw new IOException("Не получается скачать изображение, проверьте разрешение на запись файлов");
                        }
                        // The response body is streamed into the file, and the sink is closed
                        // before the record is updated.
                        try (BufferedSink sink = Okio.buffer(Okio.sink(image))) {
                            sink.writeAll(response.body().source());
                        }
                    }
                }

                // The record is only written after a successful download or when no download was
                // needed. A failed download therefore keeps the old edit time, and the image is
                // retried on the next load.
                realm.beginTransaction();
                if (targetsImageEdited == null) {
                    targetsImageEdited = new TargetsImageEdited();
                    targetsImageEdited.setTarget_code(targetsFull.get(i).getCode());
                }
                targetsImageEdited.setEdited_at(targetsFull.get(i).getEdited_at());
                realm.copyToRealmOrUpdate(targetsImageEdited);
                realm.commitTransaction();

                // The image path written into the JSON is the same path the file was saved to.
                JSONObject target = new JSONObject();
                target.put("image", getApplicationInfo().dataDir + "/" + targetsFull.get(i).getCode() + "/target.jpg");
                target.put("name", targetsFull.get(i).getCode());

                JSONArray size = new JSONArray();
                size.put(targetsFull.get(i).getWidth());
                size.put(targetsFull.get(i).getHeight());

                target.put("size", size);

                targets.put(target);
            } catch (Exception e) {
                // Any exception skips only this target; the loop goes on with the rest.
                e.printStackTrace();
            } finally {
                realm.close();
            }
        }

        // The array is wrapped in an "images" object, and its length is returned separately for
        // the renderer.
        Map<String, Object> results = new HashMap<>();
        results.put("json", "{\"images\":" + targets.toString() + "}");
        results.put("size", targets.length());

        return results;
    }

    /**
     * Handles every return to the screen: it reports back to a caller, refreshes the project
     * icons, and then either reloads news or restores the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A caller-launched session ends as soon as the renderer has loaded, returning RESULT_OK
        // with INTERACTED as "status".
        if (EasyARCameraActivity.PACKAGE != null && EasyARRenderer.is_loaded) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("status", EasyARCameraActivity.INTERACTED);
            EasyARCameraActivity.this.setResult(Activity.RESULT_OK, resultIntent);
            EasyARCameraActivity.this.finish();
        }

        // Run on every resume so that changes made in the project screens show on the icons.
        projectsCalculate();

        // Before the camera has been shown, news is reloaded from page 1 unless an opened item or
        // tag asked to skip it.
        if (!IS_LOADED) {
            if (need_news_update) {
                // The spinner is shown only while page is still 1, which is before any page has
                // been received.
                if (page == 1) {
                    srl.setRefreshing(true);
                }

                page = 1;
                is_loading = true;

                viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, null, is_news_all);
            }

            // The skip lasts for one resume only.
            need_news_update = true;
        } else {
            // Only the camera layout is handled here; a loaded activity showing news does nothing
            // more.
            if (ll_intro.getVisibility() == View.GONE) {
                // When lastBackgroundTime is at least 20000, the camera is stopped, the cached
                // news is shown and targets are fetched again. Below that, the existing camera is
                // reopened.
                if (lastBackgroundTime >= 20000) {
                    if (glView != null) {
                        if (glView.easyARRenderer.camera != null) {
                            glView.easyARRenderer.camera.stop();
                        }
                    }

                    showNews(false);
                    viewModel.requestTargets(accountManager.api_urls, accountManager.device_id, false);
                    button_login.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // Device 0 is reopened at 1280x720 in the same order as the login button uses.
                    if (glView != null) {
                        if (glView.easyARRenderer.camera != null) {
                            glView.easyARRenderer.camera.open(0);
                            glView.easyARRenderer.camera.setSize(new Vec2I(1280, 720));
                            glView.easyARRenderer.camera.start();
                            glView.easyARRenderer.camera.setFocusMode(2);
                        }
                    }

                    isActivityRunning = true;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Запрос координат, на который не пришел ответ, снимается вместе с экраном
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping the camera on pause frees it while the screen is hidden; onResume or the login
        // button opens it again.
        if (glView != null) {
            if (glView.easyARRenderer.camera != null) {
                glView.easyARRenderer.camera.stop();
            }
        }

        isActivityRunning = false;
    }

    /**
     * Asks for location only when Accounts.needLocation() is true. A denial stores nothing, and a
     * rationale prompt cancels the request.
     */
    private void requestLocation() {
        if (!Accounts.needLocation())
            return;

        // onSameThread delivers the result on the calling thread, so saveCoords runs there.
        Dexter.withContext(this)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    saveCoords();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // Координаты не сохраняются
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // Cancelling here ends the request without showing a rationale.
                    token.cancelPermissionRequest();
                }
            })
            .onSameThread()
            .check();
    }
    // Функция для сохранения координат + проверка на наличие разрешения
    private void saveCoords() {
        // Tries to get a single high-accuracy location fix and saves its latitude and longitude as
        // floats in accountManager.
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Без LocationManager считаем, что определение координат доступно
        boolean gps_enabled = lm == null;
        boolean network_enabled = false;
        boolean passive_enabled = false;

        // The passive provider counts as well, so any one enabled provider is enough.
        if (lm != null) {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            passive_enabled = lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        }

        // Получаем координаты, только если включена хотя бы одна из опций обнаружения координат и есть разрешение
        if ((gps_enabled || network_enabled || passive_enabled) &&
            (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        ) {
            // Either fine or coarse permission allows the request.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Only one callback is kept in the field, which onDestroy also uses to cancel it.
            final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Прежний запрос без ответа заменяется новым
            if (locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            // Passing null as the looper delivers the callbacks on the calling thread.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // The first non-null result is saved and the callback removes itself, so only
                    // one location is stored per request.
                    if (locationResult != null) {
                        Location location = locationResult.getLastLocation();
                        Log.d(Constants.TAG, "LOCATION: " + location.getLatitude() + " , " + location.getLongitude());
                        accountManager.lat = (float) location.getLatitude();
                        accountManager.lng = (float) location.getLongitude();
                        accountManager.save(EasyARCameraActivity.this);

                        fusedLocationClient.removeLocationUpdates(this);
                    }
                }
            }, null);
        } else {
            Log.d(Constants.TAG, "LOCATION: PERMISSION FALSE");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by child views reach the activity, and they are passed to the
        // gesture detector for taps and flings.
        mGestureDetector.onTouchEvent(event);

        // Returning false leaves the event unconsumed at activity level.
        return false;
    }

    /**
     * Before the camera has been shown, back closes the activity. On the camera screen it returns
     * to news with a reload, unless a caller launched it and there is no news. On the news screen
     * it finishes.
     */
    @Override
    public void onBackPressed() {
        if (!IS_LOADED) {
            finish();
            return;
        }

        if (rl_camera != null && rl_camera.getVisibility() == View.VISIBLE) {
            if (PACKAGE == null || (newsAdapter != null && newsAdapter.items.size() > 0)) {
                showNews(true);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Turns horizontal flings into slide changes on the first active presentation or gallery
     * target.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The distance is in pixels, and the velocity is in pixels per second as GestureDetector
         * reports it.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /*
         * If the user swipes their finger across the screen, and it matches our checks, then switch the slide.
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // The distance is measured from the down event to the up event of the fling.
            float distanceX = event2.getX() - event1.getX();
            float distanceY = event2.getY() - event1.getY();

            List<Targets> targetsActive = EasyARRenderer.targetsActive;

            if (targetsActive.size() > 0) {
                // A fling counts only if it is more horizontal than vertical and both the distance
                // and the speed exceed 100. For example, a move from x=300 to x=120 with a
                // 40-pixel vertical drift passes, giving distanceX -180.
                if (Math.abs(distanceX) > Math.abs(distanceY) &&
                        Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD &&
                        Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    for (int i = 0; i < targetsActive.size(); i++) {
                        if (targetsActive.get(i).getType().equals("presentation") ||
                                targetsActive.get(i).getType().equals("gallery")) {

                            // A positive distanceX, a swipe to the right, shows the previous
                            // slide, and a negative one shows the next. Only the first matching
                            // target changes.
                            if (distanceX > 0)
                                TargetPresentation.prevSlide(targetsActive.get(i));
                            else
                                TargetPresentation.nextSlide(targetsActive.get(i));

                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Every down event is reported as handled.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }
}
