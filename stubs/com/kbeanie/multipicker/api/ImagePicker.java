/*
 * Stand-in for the multipicker library's ImagePicker (not served): asks the system for an image
 * (request code 3111), then copies the chosen one, scaled down to the maximum size, to a JPEG file
 * in the app's cache and hands its path to the callback.
 */
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

public class ImagePicker {

    private final Activity activity;
    private ImagePickerCallback callback;
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void ensureMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 3111);
    }

    /**
     * Decodes, scales and writes on the calling thread and calls back before returning, whereas
     * the library does this work on a background thread.
     */
    public void submit(Intent data) {
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalArgumentException("Not an image: " + data.getData());
            float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            callback.onImagesChosen(Collections.singletonList(new ChosenImage(file.getPath())));
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }
}
