/*
 * Finds the target whose code matches the "target_code" extra in Realm and keeps a detached copy
 * of it. If one is found, the screen gets a toolbar tinted with the target's account color and a
 * list of the target's videos. A tap on a row passes the target code and the video id to
 * VideoActivity. If no target matches, an error toast shows and the screen closes before the
 * toolbar or list is set up.
 */
package ru.solvevel.ar.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.VideosAdapter;
import ru.solvevel.ar.listeners.VideosListener;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.models.Videos;

/**
 * Lists the videos of the target of the "target_code" extra; a tap opens one in VideoActivity.
 */
public class VideosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);

        Targets target;
        // The Realm is closed in finally however the query ends, so the target must be copied out
        // first: a managed object can't be read after its Realm closes.
        Realm realm = Realm.getDefaultInstance();
        try {
            target = realm.where(Targets.class).equalTo("code", getIntent().getStringExtra("target_code")).findFirst();
            if (target != null) {
                // copyFromRealm gives an unmanaged copy, so getAccount(), getVideos() and
                // getCode() below read the copy and not the closed Realm.
                target = realm.copyFromRealm(target);
            }
        } finally {
            realm.close();
        }
        // An unknown code finds nothing; the return stops the rest of onCreate from running on a
        // screen that is finishing.
        if (target == null) {
            Toasty.error(this, "Видео не найдено", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("");
        // The navigation icon exists because setDisplayHomeAsUpEnabled ran above. The account
        // color goes through Color.parseColor, which throws on a string it can't parse.
        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        final String code = target.getCode();
        VideosAdapter adapter = new VideosAdapter(target.getVideos(), target, this);
        adapter.setVideosListener(new VideosListener() {
            @Override
            public void onClick(Videos video) {
                // Only the code and the video id travel in the intent, not the target object.
                Intent intent = new Intent(VideosActivity.this, VideoActivity.class);
                intent.putExtra("target_code", code);
                intent.putExtra("video_id", video.getId());
                startActivity(intent);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the event still falls through to the base
        // handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
