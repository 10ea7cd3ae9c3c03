/*
 * Shows a web page in a WebView with JavaScript on. The title and address come from the pair that
 * page() returns, so a subclass can change where the page comes from by overriding page() alone,
 * as YoutubeActivity does.
 */
package ru.solvevel.ar.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import es.dmoral.toasty.Toasty;

import ru.solvevel.ar.R;

/**
 * Shows the web page of the "url" extra under the "title" extra.
 */
public class WebviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        String[] page = page();
        // page() may return null or a pair with no url; either case closes the screen with an
        // error before the WebView loads anything.
        if (page == null || page[1] == null || page[1].length() == 0) {
            Toasty.error(this, "Страница не найдена", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A missing title leaves the toolbar blank instead of showing "null".
        setTitle(page[0] != null ? page[0] : "");

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the screen, not in the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(page[1]);
    }

    /**
     * The title and url of the page to show.
     */
    protected String[] page() {
        // Index 0 is the title and index 1 the url; either is null when its extra is absent.
        return new String[]{getIntent().getStringExtra("title"), getIntent().getStringExtra("url")};
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
