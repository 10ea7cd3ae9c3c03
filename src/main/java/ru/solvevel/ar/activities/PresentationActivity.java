package ru.solvevel.ar.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.PresentationAdapter;
import ru.solvevel.ar.listeners.PresentationListener;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Constants;
import ru.solvevel.ar.utils.Utils;

public class PresentationActivity extends BaseActivity {

    private PresentationAdapter presentationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);

        // The target is parsed from the "target" extra with Gson, not loaded from Realm, so the
        // screen shows whatever the caller serialised.
        Targets target = new GsonBuilder().create().fromJson(getIntent().getStringExtra("target"), Targets.class);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("");
        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        // The display width in pixels is measured here and passed to the adapter.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        List<String> list = new ArrayList<>();
        // Only the types "presentation" and "gallery" add items; any other type leaves the list
        // empty and the adapter gets no paths.
        if (target.getType().equals("presentation")) {
            // Page files are numbered from 0: a content_count of 3 gives p-0.jpg, p-1.jpg and
            // p-2.jpg, both locally and on the server.
            for (int i=0; i<target.getContent_count(); i++) {
                File file = new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/presentation/p-" + i + ".jpg");
                // The remote URL ends with the URL-encoded edited_at as its query string, so the
                // address changes whenever edited_at changes.
                String path = Utils.isLocalFileExist(this, target, file) ? "file://" + file.getAbsolutePath() :
                        target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/presentation/p-" + i + ".jpg?" + URLEncoder.encode(target.getEdited_at());
                list.add(path);
            }
        }
        else if (target.getType().equals("gallery")) {
            for (int i=0; i<target.getGalleries().size(); i++) {
                // The file name is the gallery item's id with its ext appended directly, with no
                // separator added by this code; the same name is used for the local file and the
                // server URL.
                File file = new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/gallery/" + target.getGalleries().get(i).getId() + target.getGalleries().get(i).getExt());
                String path = Utils.isLocalFileExist(this, target, file) ? "file://" + file.getAbsolutePath() :
                        target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/gallery/" + target.getGalleries().get(i).getId() + target.getGalleries().get(i).getExt() + "?" + URLEncoder.encode(target.getEdited_at());
                Log.d(Constants.TAG, "PATH" + i + " : " + path);
                list.add(path);
            }
        }

        presentationAdapter = new PresentationAdapter(list, target, displaymetrics.widthPixels, this);
        // Item taps are received but do nothing.
        presentationAdapter.setPresentationListener(new PresentationListener() {
            @Override
            public void onItem(int position) { }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(presentationAdapter);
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
