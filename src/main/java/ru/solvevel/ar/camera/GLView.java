package ru.solvevel.ar.camera;

import android.opengl.GLSurfaceView;

import java.util.Vector;

/**
 * The camera's GL surface. Made once the targets are loaded; it opens the camera screen as soon as
 * its renderer is ready.
 */
public class GLView extends GLSurfaceView {

    public EasyARRenderer easyARRenderer;

    public GLView(EasyARCameraActivity activity, Vector<Texture> textures, String json, int size) {
        super(activity);
        setEGLContextClientVersion(2);
        easyARRenderer = new EasyARRenderer(activity, textures, json, size);
        setRenderer(easyARRenderer);

        if (EasyARRenderer.is_loaded) {
            activity.showCamera();
        }
    }
}
