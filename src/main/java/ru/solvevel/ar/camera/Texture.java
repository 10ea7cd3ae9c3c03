/*
 * Wraps a decoded Bitmap and turns it into a GL texture when upload() runs on the GL thread.
 * EasyARRenderer uploads the icon textures when a surface is created, and TargetUtils uploads
 * content textures as they are checked. The bitmap is kept after upload, so the same Texture can
 * be uploaded again into a new context.
 */
package ru.solvevel.ar.camera;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An image for OpenGL. It is decoded when made and uploaded by upload() on the GL thread, which
 * fills mTextureID.
 */
public class Texture {

    /**
     * Zero until upload(); each upload generates a new texture name and overwrites this one.
     */
    public int[] mTextureID = new int[1];

    private Bitmap bitmap;

    private Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Returns null when the asset can't be read or decoded.
     */
    public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
        // try-with-resources closes the asset stream on every path, including a decode that
        // throws.
        try (InputStream stream = assets.open(fileName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            return bitmap == null ? null : new Texture(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the file can't be decoded.
     */
    public static Texture loadTextureFromFile(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new Texture(bitmap);
    }

    public void upload() {
        // The bitmap is copied as ARGB_8888 so the buffer holds R, G, B, A bytes, matching the
        // GL_RGBA / GL_UNSIGNED_BYTE upload below.
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(pixels);
        // Rewound so that glTexImage2D reads from the first pixel.
        pixels.position(0);

        GLES20.glGenTextures(1, mTextureID, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES 2.0 accepts sizes that are not powers of two only with clamp-to-edge wrapping and
        // no mipmaps, as set here.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Unbinding stops later texture calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
