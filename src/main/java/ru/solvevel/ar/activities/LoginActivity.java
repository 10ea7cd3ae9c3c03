/*
 * Lets the user submit a device login for a target, made of an optional photo picked with
 * ImagePicker and the text typed in the edit field. The button shows a blocking loading dialog and
 * hands the target, the photo path and the text to LoginViewModel. The activity then waits on the
 * view model's device and errors LiveData. A device saves its name and edit time to AccountManager
 * and closes the screen, while errors are listed in a dialog. Either outcome dismisses the loading
 * dialog, which is built once in onCreate.
 */
package ru.solvevel.ar.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.List;

import ru.solvevel.ar.R;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Devices;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;
import ru.solvevel.ar.viewmodels.LoginViewModel;

public class LoginActivity extends BaseActivity
{
    private ImagePicker imagePicker;
    private ImageView imageView;
    /**
     * Original path of the chosen image. It stays null when no image was picked and is sent as it
     * is.
     */
    private String path = null;
    private LoginViewModel viewModel;
    private MaterialDialog dialogLoading;

    /**
     * Success path: stores the returned device's edited_at and name in AccountManager, then
     * finishes and returns to the previous screen.
     */
    Observer<Devices> deviceObserver = new Observer<Devices>()
    {
        @Override
        public void onChanged(final Devices device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialogLoading.dismiss();

                    AccountManager manager = new AccountManager(LoginActivity.this);
                    manager.device_edited_at = device.getEdited_at();
                    manager.device_name = device.getName();
                    manager.save(LoginActivity.this);

                    finish();
                }
            });
        }
    };

    Observer<String[]> errorsObserver = new Observer<String[]>()
    {
        @Override
        public void onChanged(final String[] errors)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialogLoading.dismiss();

                    // Errors are joined with commas, so {"Bad code", "No photo"} becomes "Bad
                    // code, No photo".
                    new MaterialDialog.Builder(LoginActivity.this).content(TextUtils.join(", ", errors)).negativeText("Закрыть").theme(Theme.LIGHT).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // ViewModelProvider keyed on this activity returns the same LoginViewModel across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        // With this activity as the owner, updates arrive only while it is started, and the
        // observers are removed on destroy.
        viewModel.device.observe(this, deviceObserver);
        viewModel.errors.observe(this, errorsObserver);

        Gson gson = new GsonBuilder().create();
        final Targets target = gson.fromJson(getIntent().getStringExtra("target"), Targets.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("");

        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // imagePicker is assigned below. It is read at click time, after onCreate has
                // finished.
                imagePicker.pickImage();
            }
        });

        imagePicker = new ImagePicker(this);
        // Chosen images are scaled to fit within 600 by 600 pixels.
        imagePicker.ensureMaxSize(600, 600);
        imagePicker.setImagePickerCallback(new ImagePickerCallback()
        {
            @Override
            public void onImagesChosen(List<ChosenImage> images)
            {
                // Only the first image counts. An empty list leaves path and the preview
                // unchanged.
                if (images.size() > 0)
                {
                    path = images.get(0).getOriginalPath();

                    Bitmap myBitmap = BitmapFactory.decodeFile(path);
                    imageView.setImageBitmap(myBitmap);
                }
            }

            @Override
            public void onError(String s)
            {

            }
        });

        final EditText editText = findViewById(R.id.editText);

        // Indeterminate progress dialog that cannot be cancelled. It is shown on each submit, and
        // only the observers dismiss it.
        dialogLoading = new MaterialDialog.Builder(this).content("Загрузка").progress(true, 0).cancelable(false).theme(Theme.LIGHT).build();

        // Both gradient stops are the same account color, which gives a flat fill. Its 30 dp
        // corners are converted to pixels.
        int[] colors = {Color.parseColor(target.getAccount().getColor()), Color.parseColor(target.getAccount().getColor())};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(Utils.pxFromDp(this, 30));

        Button button = findViewById(R.id.button);
        button.setBackground(gd);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialogLoading.show();

                // The text is sent as typed, with no check here.
                viewModel.requestDeviceLogin(target, path, editText.getText().toString());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 3111 is the image picker's request code
        if (resultCode == Activity.RESULT_OK && requestCode == 3111 && data != null)
        {
            imagePicker.submit(data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes the screen, and the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
