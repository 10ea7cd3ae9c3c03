/*
 * Lists a target's photos, read from the JSON target extra, in a two-column grid spaced by
 * SpacesItemDecoration. Tapping a photo opens PhotoActivity and passes both the target and that
 * photo serialised back to JSON, because PhotoActivity needs both extras.
 */
package ru.solvevel.ar.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import ru.solvevel.ar.R;
import ru.solvevel.ar.adapters.PhotosAdapter;
import ru.solvevel.ar.listeners.PhotosListener;
import ru.solvevel.ar.models.Photos;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.SpacesItemDecoration;

public class PhotosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photos);

        // The target extra is required: its account colour tints the up arrow, and its photo list
        // feeds the adapter.
        Targets target = new GsonBuilder().create().fromJson(getIntent().getStringExtra("target"), Targets.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle("");

        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        PhotosAdapter adapter = new PhotosAdapter(target.getPhotos(), target, this);
        adapter.setPhotosListener(new PhotosListener() {
            @Override
            public void onClick(Photos photo) {

                Intent intent = new Intent(PhotosActivity.this, PhotoActivity.class);
                // Gson writes both objects, in the same format that PhotoActivity parses back with
                // Gson.
                intent.putExtra("target", new GsonBuilder().create().toJson(target));
                intent.putExtra("photo", new GsonBuilder().create().toJson(photo));
                startActivity(intent);
            }
        });

        RecyclerView rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        rv.addItemDecoration(new SpacesItemDecoration(25));
        rv.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
