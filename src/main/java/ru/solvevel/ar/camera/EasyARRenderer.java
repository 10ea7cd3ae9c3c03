/*
 * Drives the AR camera screen from the GL thread. The constructor clears the shared target caches,
 * loads tracker images from JSON and starts the camera. Each frame draws the camera image into a
 * viewport that covers the view, then, for each tracked target, looks it up by name, reports its
 * first sighting, and either opens the login screen or hands the target to the renderer for its
 * type. The static maps are shared with the target type classes and the tap code, and they are
 * cleared when the next renderer is made. A QR code seen in a frame loads a project when it
 * differs from the last code loaded.
 */
package ru.solvevel.ar.camera;

import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import cn.easyar.CameraDevice;
import cn.easyar.Frame;
import cn.easyar.ImageTarget;
import cn.easyar.ImageTracker;
import cn.easyar.Matrix44F;
import cn.easyar.Renderer;
import cn.easyar.TargetInstance;
import cn.easyar.Vec2F;
import cn.easyar.Vec2I;
import cn.easyar.Vec4I;

import com.google.gson.GsonBuilder;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.solvevel.ar.activities.ProjectLoginActivity;
import ru.solvevel.ar.camera.types.TargetButton;
import ru.solvevel.ar.camera.types.TargetImage;
import ru.solvevel.ar.camera.types.TargetLoading;
import ru.solvevel.ar.camera.types.TargetMenu;
import ru.solvevel.ar.camera.types.TargetPresentation;
import ru.solvevel.ar.camera.types.TargetUtils;
import ru.solvevel.ar.camera.types.TargetVideo;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Constants;

/**
 * Loads the targets into the tracker, opens the camera and, each frame, draws every tracked target
 * by its type.
 */
public class EasyARRenderer implements GLSurfaceView.Renderer {

    /**
     * Set once the constructor has started the camera; GLView reads it right after building the
     * renderer.
     */
    public static boolean is_loaded = false;
    /**
     * Target code to target, read from Realm on first sight. Dropping an entry has it read again.
     */
    public static Map<String, Targets> targets = Collections.synchronizedMap(new HashMap<String, Targets>());
    /**
     * The targets tracked in the last frame, which taps and swipes read.
     */
    public static List<Targets> targetsActive = new ArrayList<>();
    /**
     * Target code to the texture of its content.
     */
    public static Map<String, Texture> targetsTextures = Collections.synchronizedMap(new HashMap<String, Texture>());
    /**
     * play, busy, error, gallery_left, gallery_right, loading: in the order loadData makes them.
     */
    public static Vector<Texture> mTextures = new Vector<>();
    /**
     * Content key (code + edited_at + file) to its TargetUtils.STATUS_* state; null means not looked at.
     */
    public static Map<String, Integer> targetsContentImageStatus = Collections.synchronizedMap(new HashMap<String, Integer>());

    public CameraDevice camera;
    /**
     * Holds the camera's 1280x720 size until onSurfaceChanged fits it to the view; the first
     * projection is built from this aspect.
     */
    public Vec4I viewport = new Vec4I(0, 0, 1280, 720);
    public Matrix44F projection;

    private final EasyARCameraActivity activity;
    private final ImageTracker tracker = new ImageTracker();
    private final Renderer background = new Renderer();
    /**
     * Codes already reported to the view model, so each target is reported once per renderer.
     */
    private final Set<String> viewed = new HashSet<>();
    /**
     * The last QR code handed to loadProject; seeing the same code again does not reload the
     * project every frame.
     */
    private String projectCode;

    public EasyARRenderer(EasyARCameraActivity activity, Vector<Texture> textures, String json, int size) {
        this.activity = activity;
        mTextures = textures;
        // Cached targets, textures, content states and video players belong to the previous
        // renderer and GL context, so they are dropped before this renderer loads the tracker.
        targets.clear();
        targetsTextures.clear();
        targetsContentImageStatus.clear();
        TargetVideo.release();

        loadTargets(json, size);

        camera = new CameraDevice();
        camera.open(0);
        camera.setSize(new Vec2I(1280, 720));
        camera.start();
        camera.setFocusMode(2);
        // The aspect is viewport width over height, here 1280/720 ≈ 1.78, with the near and far
        // planes at 0.2 and 500.
        projection = camera.projectionGL(viewport.data[2] / (float) viewport.data[3], 0.2f, 500f);

        is_loaded = true;
    }

    /**
     * Adds the first size images of a {"images": [{"image", "name", "size": [w, h]}]} json to the
     * tracker.
     */
    public void loadTargets(String json, int size) {
        try {
            JSONArray images = new JSONObject(json).getJSONArray("images");
            // Stops at size or at the end of the array, whichever comes first: size 10 with 4
            // images loads 4.
            for (int i = 0; i < size && i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                JSONArray imageSize = image.getJSONArray("size");
                tracker.loadTarget(new ImageTarget(image.getString("name"), image.getString("image"),
                        new Vec2F((float) imageSize.getDouble(0), (float) imageSize.getDouble(1))));
            }
        } catch (Exception e) {
            // A malformed entry ends the loop. Images loaded before it stay in the tracker, and
            // the camera still starts.
            Log.e(Constants.TAG, "Targets not loaded: " + e.getMessage());
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        ImageRenderer.init();
        for (Texture texture : mTextures) {
            // Slots whose asset failed to load are null and are skipped. Uploading must happen
            // here, on the GL thread, in the new context.
            if (texture != null) texture.upload();
        }
        // Textures of the old surface are gone: content is loaded again from disk.
        targetsTextures.clear();
        // The map's own lock is held while iterating, as a synchronized map requires. LOADED
        // content drops back to DOWNLOADED, so TargetUtils.checkContent decodes the file already
        // on disk into a new texture instead of downloading it again.
        synchronized (targetsContentImageStatus) {
            for (Map.Entry<String, Integer> entry : targetsContentImageStatus.entrySet()) {
                if (entry.getValue() != null && entry.getValue() == TargetUtils.STATUS_LOADED) entry.setValue(TargetUtils.STATUS_DOWNLOADED);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The upright 1280x720 camera image covers the view, aspect kept and centred.
        float scale = Math.max(width / 720f, height / 1280f);
        // For a 1080x1920 view, scale = max(1.5, 1.5) = 1.5, giving 1080x1920 at offset (0,0). For
        // 1080x2340, scale = 2340/1280 ≈ 1.828, giving 1316x2340 at x offset (1080-1316)/2 = -118,
        // so the image overflows both sides equally.
        int w = Math.round(720 * scale);
        int h = Math.round(1280 * scale);
        viewport = new Vec4I((width - w) / 2, (height - h) / 2, w, h);
        // The projection follows the viewport's portrait aspect, so poses line up with the
        // stretched background.
        projection = camera.projectionGL(w / (float) h, 0.2f, 500f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        render(camera.frame());
    }

    public void render(Frame frame) {
        GLES20.glViewport(viewport.data[0], viewport.data[1], viewport.data[2], viewport.data[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        background.render(frame, viewport);

        // A fresh list is built and assigned to targetsActive after the loop, instead of clearing
        // the shared list in place while taps read it.
        List<Targets> active = new ArrayList<>();
        for (TargetInstance instance : frame.targetInstances()) {
            // Tracker names are looked up as target codes; a name with no matching target is
            // skipped and is not drawn.
            Targets target = target(instance.target().name());
            if (target == null) continue;
            active.add(target);

            // Set.add returns false for a code already seen, so requestTargetView runs only on the
            // first frame a target is tracked.
            if (viewed.add(target.getCode())) {
                activity.viewModel.requestTargetView(target);
            }

            // While login is needed the target is not drawn. IS_ACTIVE stops later frames from
            // opening more login screens while one is open, and the target is passed to that
            // screen as Gson JSON.
            if (needsLogin(target)) {
                if (!ProjectLoginActivity.IS_ACTIVE) {
                    ProjectLoginActivity.IS_ACTIVE = true;
                    Intent intent = new Intent(activity, ProjectLoginActivity.class);
                    intent.putExtra("target", new GsonBuilder().create().toJson(target));
                    activity.startActivity(intent);
                }
                continue;
            }

            // Gallery and presentation share one renderer, and any type not listed is drawn as a
            // button.
            switch (target.getType()) {
                case "video":
                    TargetVideo.render(activity, projection, instance, target);
                    break;
                case "gallery":
                case "presentation":
                    TargetPresentation.render(activity, projection, instance, target);
                    break;
                case "menu":
                    TargetMenu.render(activity, projection, instance, target);
                    break;
                case "image":
                    TargetImage.render(activity, projection, instance, target);
                    break;
                default:
                    TargetButton.render(activity, projection, instance, target);
                    break;
            }

            // The loading overlay is drawn over whatever the type drew while any content file of
            // the target downloads.
            if (TargetUtils.isDownloading(target)) {
                TargetLoading.render(activity, projection, instance, target);
            }
        }
        targetsActive = active;

        // Only a change of code starts a load, which runs on the UI thread. The same code seen
        // again loads once, but two codes seen in turn reload on each switch.
        for (String code : frame.qrCodes()) {
            if (!code.equals(projectCode)) {
                projectCode = code;
                activity.runOnUiThread(() -> activity.loadProject(code));
            }
        }
    }

    /**
     * Checks the cache first, then Realm. A found target is copied out before the Realm closes and
     * then cached; a missing one is not cached, so it is queried again on each frame it is
     * tracked.
     */
    private static Targets target(String code) {
        Targets target = targets.get(code);
        if (target == null) {
            Realm realm = Realm.getDefaultInstance();
            try {
                target = realm.where(Targets.class).equalTo("code", code).findFirst();
                if (target != null) {
                    target = realm.copyFromRealm(target);
                    targets.put(code, target);
                }
            } finally {
                realm.close();
            }
        }
        return target;
    }

    private static boolean needsLogin(Targets target) {
        return target.getProject_used_auth() != null && target.getProject_used_auth() == 1
                && (target.getUser() == null || !Integer.valueOf(1).equals(target.getUser().getVerification()))
                && !ProjectLoginActivity.LOGGED_IN.contains(target.getApi_url() + "_" + target.getAccount_id());
    }
}
