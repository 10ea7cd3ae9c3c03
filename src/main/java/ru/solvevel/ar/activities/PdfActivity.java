/*
 * Displays a PDF, either from a file already stored under the app's data directory for the target
 * passed as JSON, or by downloading it from the url extra on a worker thread. The target is
 * optional; when present, it also tints the up arrow with its account colour. The swipe layout is
 * disabled as a gesture and serves only as a loading spinner during the download. In both paths,
 * links tapped inside the document are handed to other apps through ACTION_VIEW.
 */
package ru.solvevel.ar.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.google.gson.GsonBuilder;

import es.dmoral.toasty.Toasty;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.solvevel.ar.R;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class PdfActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf);

        // Gson returns null when the target extra is missing, and a null target selects the
        // download path below.
        Targets target = new GsonBuilder().create().fromJson(getIntent().getStringExtra("target"), Targets.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle("");

        if (target != null) {

            // Tints the up arrow with the target account's colour.
            toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        // Without a target (e.g. opened from a news link) the PDF is always downloaded from the url extra
        File file = target != null ? new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/presentation.pdf") : null;

        // The stored copy is used only when Utils.isLocalFileExist accepts it for this target.
        // Otherwise the file is downloaded.
        if (file != null && Utils.isLocalFileExist(this, target, file)) {

            PDFView pdfView = findViewById(R.id.pdfView);
            pdfView.fromFile(file)
                    .linkHandler(new LinkHandler() {
                        @Override
                        public void handleLinkEvent(LinkTapEvent event) {

                            // Opens the tapped link in a new task. A link that no app can handle
                            // is printed and ignored.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getLink().getUri()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }
                        }
                    })
                    .load();

        } else {

            swipeRefreshLayout.setRefreshing(true);

            // OkHttp's execute() blocks, and Android forbids network calls on the main thread, so
            // the request runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        OkHttpClient.Builder builder = new OkHttpClient.Builder();

                        final Response response = builder.build().newCall(new Request.Builder().url(getIntent().getStringExtra("url")).get().build()).execute();

                        // Views may only be touched on the UI thread, so the spinner and PDFView
                        // are updated through runOnUiThread. The document is read from the
                        // response body stream.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                swipeRefreshLayout.setRefreshing(false);

                                PDFView pdfView = findViewById(R.id.pdfView);
                                pdfView
                                        .fromStream(response.body().byteStream())
                                        .linkHandler(new LinkHandler() {
                                            @Override
                                            public void handleLinkEvent(LinkTapEvent event) {

                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getLink().getUri()));
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                } catch (Exception ex) {

                                                    ex.printStackTrace();
                                                }
                                            }
                                        })
                                        .load();
                            }
                        });
                    } catch (Exception e) {

                        // Any exception while building or executing the request ends here. The
                        // spinner is cleared and an error toast is shown on the UI thread.
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                swipeRefreshLayout.setRefreshing(false);

                                Toasty.error(PdfActivity.this, "Ошибка при получении инструктажа, попробуйте позже").show();
                            }
                        });
                    }
                }
            }).start();
        }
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
