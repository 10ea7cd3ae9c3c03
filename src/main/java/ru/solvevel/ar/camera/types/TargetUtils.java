package ru.solvevel.ar.camera.types;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.Matrix;

import cn.easyar.Vec2F;


import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import ru.solvevel.ar.activities.PdfActivity;
import ru.solvevel.ar.activities.WebviewActivity;
import ru.solvevel.ar.activities.YoutubeActivity;
import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.Texture;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

/**
 * Content files of targets, screen geometry of their quads, and the opening of their links.
 */
public class TargetUtils {

    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_LOADED = 3;
    public static final int STATUS_FAILED = 4;

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * True when the file of the target, at its current edited_at, is on disk and its texture is the
     * target's texture. Otherwise the download starts, once, and the answer is false. Runs on the
     * GL thread.
     */
    public static boolean checkContent(EasyARCameraActivity activity, Targets target, String file) {
        String key = target.getCode() + target.getEdited_at() + file;
        Integer status = EasyARRenderer.targetsContentImageStatus.get(key);
        if (status != null && status == STATUS_LOADED && EasyARRenderer.targetsTextures.get(target.getCode()) != null) {
            return true;
        }
        if (status != null && (status == STATUS_DOWNLOADING || status == STATUS_FAILED)) {
            return false;
        }

        File local = new File(activity.getApplicationInfo().dataDir + "/" + target.getCode() + "/" + file);
        if ((status != null && status == STATUS_DOWNLOADED) || Utils.isLocalFileExist(activity, target, local)) {
            Texture texture = Texture.loadTextureFromFile(local.getPath());
            if (texture == null) {
                EasyARRenderer.targetsContentImageStatus.put(key, STATUS_FAILED);
                return false;
            }
            texture.upload();
            EasyARRenderer.targetsTextures.put(target.getCode(), texture);
            EasyARRenderer.targetsContentImageStatus.put(key, STATUS_LOADED);
            return true;
        }

        EasyARRenderer.targetsContentImageStatus.put(key, STATUS_DOWNLOADING);
        new Thread(() -> {
            try {
                local.getParentFile().mkdirs();
                Request request = new Request.Builder()
                        .url(target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/" + file)
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
                    BufferedSink sink = Okio.buffer(Okio.sink(local));
                    sink.writeAll(response.body().source());
                    sink.close();
                }
                EasyARRenderer.targetsContentImageStatus.put(key, STATUS_DOWNLOADED);
            } catch (Exception e) {
                e.printStackTrace();
                EasyARRenderer.targetsContentImageStatus.put(key, STATUS_FAILED);
            }
        }).start();
        return false;
    }

    /**
     * True while a content file of the target, at its current edited_at, is downloading.
     */
    public static boolean isDownloading(Targets target) {
        String prefix = target.getCode() + target.getEdited_at();
        synchronized (EasyARRenderer.targetsContentImageStatus) {
            for (Map.Entry<String, Integer> entry : EasyARRenderer.targetsContentImageStatus.entrySet()) {
                if (entry.getKey().startsWith(prefix) && entry.getValue() != null && entry.getValue() == STATUS_DOWNLOADING) return true;
            }
        }
        return false;
    }

    public static Vec2F getMarkerUpperLeftCorner(EasyARCameraActivity activity, Integer width, Integer height, float[] pose, Targets target) {
        return corner(activity, -width / 2f, height / 2f, pose, target);
    }

    public static Vec2F getMarkerUpperRightCorner(EasyARCameraActivity activity, Integer width, Integer height, float[] pose, Targets target) {
        return corner(activity, width / 2f, height / 2f, pose, target);
    }

    public static Vec2F getMarkerLowerLeftCorner(EasyARCameraActivity activity, Integer width, Integer height, float[] pose, Targets target) {
        return corner(activity, -width / 2f, -height / 2f, pose, target);
    }

    public static Vec2F getMarkerLowerRightCorner(EasyARCameraActivity activity, Integer width, Integer height, float[] pose, Targets target) {
        return corner(activity, width / 2f, -height / 2f, pose, target);
    }

    /**
     * Projects a corner of the quad drawn at (-2 * position_x, -2 * position_y) to view pixels,
     * y down from the top of the GL view.
     */
    private static Vec2F corner(EasyARCameraActivity activity, float x, float y, float[] pose, Targets target) {
        EasyARRenderer renderer = activity.glView.easyARRenderer;
        float[] point = {x - 2f * target.getPosition_x(), y - 2f * target.getPosition_y(), 0f, 1f};
        float[] eye = new float[4];
        float[] clip = new float[4];
        Matrix.multiplyMV(eye, 0, pose, 0, point, 0);
        Matrix.multiplyMV(clip, 0, renderer.projection.data, 0, eye, 0);
        int[] viewport = renderer.viewport.data;
        float screenX = viewport[0] + (clip[0] / clip[3] + 1f) / 2f * viewport[2];
        float screenY = activity.glView.getHeight() - (viewport[1] + (clip[1] / clip[3] + 1f) / 2f * viewport[3]);
        return new Vec2F(screenX, screenY);
    }

    /**
     * Distance of point p from the line through a and b; NaN when a and b are the same point.
     */
    public static double getDist(float[] a, float[] b, float[] p) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        return Math.abs(dx * (p[1] - a[1]) - dy * (p[0] - a[0])) / Math.sqrt(dx * dx + dy * dy);
    }

    public static double distanceVec2F(Vec2F a, Vec2F b) {
        return Math.hypot(b.data[0] - a.data[0], b.data[1] - a.data[1]);
    }

    /**
     * Opens a link as the news does: YouTube in its screen, a PDF in the PDF screen, a partner app
     * in the store, a web page in the web screen, and anything else in the system's viewer.
     */
    public static void clickContent(Context context, Targets target, String url, String text) {
        if (context instanceof Activity && Utils.checkLinkPartnerApp((Activity) context, url)) return;

        if (url.contains("youtube") || url.contains("youtu.be")) {
            Intent intent = new Intent(context, YoutubeActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", text);
            context.startActivity(intent);
        } else if (url.contains(".pdf")) {
            Intent intent = new Intent(context, PdfActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("title", text);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
