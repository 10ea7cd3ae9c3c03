/*
 * Shows one zoomable image for a target, loaded by Fresco into a PhotoDraweeView. Targets of type
 * photo show the chosen photo and use its title. Any other type shows the target's content.png
 * with an empty title. The image comes from the app's data directory when stored there, and
 * otherwise from a URL built from the target's ids. A progress bar stays visible until Fresco
 * reports the final image.
 */
package ru.solvevel.ar.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.relex.photodraweeview.PhotoDraweeView;

import ru.solvevel.ar.R;
import ru.solvevel.ar.models.Photos;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class PhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);

        // Both extras must be present for photo targets: the target is dereferenced
        // unconditionally, and the photo whenever the type is photo.
        Photos photo = new GsonBuilder().create().fromJson(getIntent().getStringExtra("photo"), Photos.class);
        Targets target = new GsonBuilder().create().fromJson(getIntent().getStringExtra("target"), Targets.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (target.getType().equals("photo")) {

            setTitle(photo.getTitle());
        } else {

            setTitle("");
        }

        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final PhotoDraweeView imageView = findViewById(R.id.imageView);

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        try {

            if (target.getType().equals("photo")) {

                File file = new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/photos/" + photo.getId() + ".jpg");
                if (Utils.isLocalFileExist(this, target, file)) {

                    controllerBuilder.setUri(Uri.fromFile(file));
                } else {

                    // The remote path is api_url, then files/userdate/ with the account, project
                    // and target ids, then photos, the photo id and .jpg, with the URL-encoded
                    // edited_at as the query. For account 3, project 7, target 12 and photo 5 this
                    // gives files/userdate/3/7/12/photos/5.jpg followed by ? and the encoded
                    // edited_at, so editing the target changes the URL.
                    controllerBuilder.setUri(Uri.parse(target.getApi_url() + "files/userdate/" +
                            target.getAccount_id()+"/"+
                            target.getProject_id()+"/"+
                            target.getId()+"/photos/"+
                            photo.getId()+".jpg?"+
                            URLEncoder.encode(target.getEdited_at(), "UTF-8")));
                }
            } else {

                File file = new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/content.png");
                if (Utils.isLocalFileExist(this, target, file)) {

                    controllerBuilder.setUri(Uri.fromFile(file));
                } else {

                    // Same layout without the photos folder, ending in content.png plus the
                    // encoded edited_at.
                    controllerBuilder.setUri(Uri.parse(target.getApi_url() + "files/userdate/" +
                            target.getAccount_id()+"/"+
                            target.getProject_id()+"/"+
                            target.getId()+"/"+
                            "content.png?"+
                            URLEncoder.encode(target.getEdited_at(), "UTF-8")));
                }
            }
        } catch (UnsupportedEncodingException e) {

            // UTF-8 is a charset every Java runtime supports, so this is not reached in practice.
            // If it were, no URI would be set.
            e.printStackTrace();
        }

        // Passing the view's current controller lets Fresco reuse it instead of building a new
        // one.
        controllerBuilder.setOldController(imageView.getController());
        controllerBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, Animatable anim) {

                super.onFinalImageSet(id, imageInfo, anim);

                // Once the final image is known, the progress bar is hidden and the view is given
                // the image's real width and height, so zooming scales from the actual dimensions.
                if (imageInfo != null && imageView != null) {

                    progressBar.setVisibility(View.GONE);
                    imageView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }
        });
        imageView.setController(controllerBuilder.build());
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
