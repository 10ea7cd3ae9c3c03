/*
 * Shows a paged two-column feed of news items filtered by the tag passed in the launching intent.
 * Pages come from CameraViewModel and reach NewsAdapter through LiveData observers. The fields
 * page and is_loading are shared by the initial load, pull-to-refresh and the infinite-scroll
 * listener, and keep their requests from overlapping. Taps on items send a like, open an in-app
 * viewer or hand the link to another app.
 */
package ru.solvevel.ar.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.NewsAdapter;
import ru.solvevel.ar.listeners.NewsListener;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.News;
import ru.solvevel.ar.viewmodels.CameraViewModel;

public class NewsActivity extends BaseActivity {

    private NewsAdapter newsAdapter;
    private CameraViewModel viewModel;
    private SwipeRefreshLayout srl;

    /**
     * Next page number to request. A refresh resets it to 1, and newsObserver advances it after
     * each delivered page.
     */
    private int page = 1;
    private String tag;
    /**
     * True while a page request is outstanding. While it is set, the scroll listener sends no new
     * request.
     */
    private boolean is_loading = false;

    /**
     * Stops the spinner and hands the list to the adapter with the page it was requested for, then
     * advances page. For example, the first request asks for page 1, this call passes 1, and page
     * is left at 2 for the next scroll request. An empty list leaves is_loading set, so scrolling
     * asks for nothing more until a refresh returns items.
     */
    Observer<List<News>> newsObserver = new Observer<List<News>>() {
        @Override
        public void onChanged(List<News> news) {

            srl.setRefreshing(false);
            newsAdapter.setItems(news, page);
            page++;
            if (news.size() > 0) {
                is_loading = false;
            }
        }
    };

    /**
     * Updates one item: the map carries the news id, the new like count and the liked flag, cast
     * to Integer, Integer and Boolean.
     */
    Observer<Map<String, Object>> newsLikeObserver = new Observer<Map<String, Object>>() {
        @Override
        public void onChanged(Map<String, Object> map) {

            newsAdapter.setLike(
                    (Integer)map.get("news_id"),
                    (Integer)map.get("likes"),
                    (Boolean)map.get("is_liked")
            );
        }
    };

    Observer<Map<String, Object>> newsViewObserver = new Observer<Map<String, Object>>() {
        @Override
        public void onChanged(Map<String, Object> map) {

            newsAdapter.setView(
                    (Integer)map.get("news_id"),
                    (Integer)map.get("views")
            );
        }
    };

    /**
     * Clears the spinner and shows every error message, joined by commas, in one long toast.
     */
    Observer<String[]> errorsObserver = new Observer<String[]>() {
        @Override
        public void onChanged(String[] errors) {

            srl.setRefreshing(false);
            Toasty.error(NewsActivity.this, TextUtils.join(", ", errors), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        AccountManager accountManager = new AccountManager(this);

        // The tag extra is both the title and the filter sent with every news request.
        tag = getIntent().getStringExtra("tag");

        // The observers are bound to this activity's lifecycle, so results arrive only while it is
        // started.
        viewModel = new ViewModelProvider(this).get(CameraViewModel.class);
        viewModel.news.observe(this, newsObserver);
        viewModel.newsLike.observe(this, newsLikeObserver);
        viewModel.newsView.observe(this, newsViewObserver);
        viewModel.errors.observe(this, errorsObserver);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle("#" + tag);

        srl = findViewById(R.id.srl);
        // Pull-to-refresh restarts at page 1. The layout shows its own spinner for a user-started
        // refresh, and newsObserver or errorsObserver later clears it.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                page = 1;
                is_loading = true;
                viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, tag, null);
            }
        });

        newsAdapter = new NewsAdapter(new ArrayList<News>(), this);
        newsAdapter.setNewsListener(new NewsListener() {
            @Override
            public void onLike(News news) {

                viewModel.requestNewsLike(accountManager.api_url_last, accountManager.device_id, news.getId());
            }

            @Override
            public void onComment(News news) {

                // Only big items open their comment page. On other items this tap does nothing.
                if (news.getIs_big()) {
                    Intent intent = new Intent(NewsActivity.this, WebviewActivity.class);
                    intent.putExtra("title", "Комментарий");
                    intent.putExtra("url", news.getComment_url());
                    startActivity(intent);
                }
            }

            @Override
            public void onTag(News news) {

            }

            @Override
            public void onClick(News news) {

                // Items without a link ignore clicks and record no view.
                if (news.getLink() != null && news.getLink().length() != 0) {

                    // Records a view before opening the link. The new count comes back through
                    // newsViewObserver.
                    viewModel.requestNewsView(accountManager.api_url_last, accountManager.device_id, news.getId());

                    // In-app links are routed by substring: YouTube hosts go to YoutubeActivity,
                    // anything containing .pdf goes to PdfActivity with only a url extra so it
                    // downloads the file, and the rest go to WebviewActivity.
                    if (news.getIs_inside()) {

                        if (news.getLink().contains("youtube") || news.getLink().contains("youtu.be")) {

                            Intent intent = new Intent(NewsActivity.this, YoutubeActivity.class);
                            intent.putExtra("url", news.getLink());
                            intent.putExtra("title", news.getTitle());
                            startActivity(intent);
                        } else if (news.getLink().contains(".pdf")) {

                            Intent intent = new Intent(NewsActivity.this, PdfActivity.class);
                            intent.putExtra("url", news.getLink());
                            startActivity(intent);
                        } else {

                            Intent intent = new Intent(NewsActivity.this, WebviewActivity.class);
                            intent.putExtra("title", news.getTitle());
                            intent.putExtra("url", news.getLink());
                            startActivity(intent);
                        }
                    } else {

                        // External links go to whichever app handles ACTION_VIEW. If none does,
                        // the exception is printed and the tap is dropped.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getLink()));
                            startActivity(intent);
                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        // Big items span both columns and the rest take one. The lookup reads the adapter's items
        // directly by position.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                if (newsAdapter.items.get(position).getIs_big()) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });

        RecyclerView rv = findViewById(R.id.rv);
        rv.setLayoutManager(gridLayoutManager);
        // With no item animator, like and view updates redraw the item in place without the
        // default change animation.
        rv.setItemAnimator(null);
        rv.setAdapter(newsAdapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // Fires once the last visible position is within four of the end: with 20 items,
                // that is when position 16 becomes visible. The is_loading and isRefreshing checks
                // stop repeated scroll events from sending duplicate requests.
                if (gridLayoutManager.findLastVisibleItemPosition() >= newsAdapter.getItemCount() - 4) {

                    if (!is_loading && !srl.isRefreshing()) {

                        srl.setRefreshing(true);
                        is_loading = true;
                        viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, tag, null);
                    }
                }
            }
        });

        // The initial load turns the spinner on itself, since the user did not start it. This also
        // keeps the scroll listener from requesting page 1 a second time.
        page = 1;
        is_loading = true;
        srl.setRefreshing(true);
        viewModel.requestNews(accountManager.api_url_last, accountManager.device_id, accountManager.language, page, tag, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
