/*
 * Each video target gets one player, made the first frame the target is tracked: a MediaPlayer
 * that writes into a SurfaceTexture backing an external GL texture. Each frame places the target's
 * quad from its position fields, draws the latest video frame once playback has started, and draws
 * an icon on top until the video plays. The quad's projected corners are stored so onTap can tell
 * whether a tap hit it. State goes from PREPARING to READY on prepare or completion, moves between
 * READY and PLAYING on taps, and goes to ERROR on any failure.
 */
package ru.solvevel.ar.camera.types;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.SparseArray;
import android.view.Surface;

import cn.easyar.Matrix44F;
import cn.easyar.TargetInstance;
import cn.easyar.Vec2F;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.ImageRenderer;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

/**
 * Plays a video target's video.mp4 on the target (the downloaded copy, else the server's), with the
 * busy icon while it prepares, the play icon while it stands and the error icon when it fails. A
 * tap on it toggles play and pause.
 */
public class TargetVideo {

    /**
     * These states choose the icon slot in EasyARRenderer.mTextures: PREPARING shows busy (1),
     * ERROR shows error (2), and READY shows play (0).
     */
    private static final int PREPARING = 0;
    private static final int READY = 1;
    private static final int PLAYING = 2;
    private static final int ERROR = 3;

    /**
     * Video frames arrive as an external OES texture, which needs this extension and
     * samplerExternalOES; the box program's sampler2D can't read them.
     */
    private static final String VIDEO_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vtexcoord;\n"
            + "uniform samplerExternalOES texture;\n"
            + "void main(void) {\n"
            + "    gl_FragColor = texture2D(texture, vtexcoord);\n"
            + "}\n";

    /**
     * Zero until the first player opens; it is linked then, on the GL thread.
     */
    private static int program_video;

    private static class Player {
        MediaPlayer mediaPlayer;
        SurfaceTexture surfaceTexture;
        int[] texture = new int[1];
        /**
         * Written by MediaPlayer callbacks and taps and read by the GL thread each frame, hence
         * volatile.
         */
        volatile int state = PREPARING;
        /**
         * Stays false until the first start, so until then only the icon is drawn and no video
         * frame.
         */
        volatile boolean played = false;
    }

    /**
     * Keyed by target code; only release() empties it.
     */
    private static final Map<String, Player> players = new HashMap<>();
    /**
     * Maps target id to the quad's projected corners as last drawn: "1" upper-left, "2"
     * upper-right, "4" lower-right. onTap needs only these three.
     */
    private static final SparseArray<Map<String, Object>> coords = new SparseArray<>();

    /**
     * Stops and drops every player; a new renderer has a new GL context.
     */
    public static void release() {
        for (Player player : players.values()) {
            player.mediaPlayer.release();
            player.surfaceTexture.release();
        }
        players.clear();
    }

    public static void render(EasyARCameraActivity activity, Matrix44F projection, TargetInstance instance, Targets target) {
        Player player = players.get(target.getCode());
        // A target's player is opened here on the GL thread, because open() creates GL textures.
        if (player == null) {
            player = open(activity, target);
            players.put(target.getCode(), player);
        }

        Integer width;
        Integer height;
        // An explicit position size wins. Otherwise the width is kept and the height follows the
        // content's aspect: width 300 with 1920x1080 content gives round(300*1080/1920) = 169.
        if (target.getPosition_width() != null && target.getPosition_height() != null) {
            width = target.getPosition_width();
            height = target.getPosition_height();
        } else {
            width = target.getWidth();
            height = Math.round(target.getWidth().floatValue() * target.getContent_height().floatValue() / target.getContent_width().floatValue());
        }
        // Uses the same offset as TargetUtils.corner, so the stored tap corners match the drawn
        // quad.
        float x = -2.0f * target.getPosition_x();
        float y = -2.0f * target.getPosition_y();
        float[] pose = instance.poseGL().data;

        if (player.played && player.state != ERROR) {
            // updateTexImage latches the newest decoded frame into the external texture; it must
            // run on the thread that owns the GL context.
            player.surfaceTexture.updateTexImage();
            draw(program_video, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, player.texture[0], x, y, width, height, pose, projection);
        }
        if (player.state != PLAYING) {
            int icon = player.state == PREPARING ? 1 : player.state == ERROR ? 2 : 0;
            // The icon is a square a third of the shorter side, centred on the quad: 300x169 gives
            // 169/3 = 56.
            int size = Math.min(width, height) / 3;
            draw(ImageRenderer.program_box, GLES20.GL_TEXTURE_2D, EasyARRenderer.mTextures.get(icon).mTextureID[0], x, y, size, size, pose, projection);
        }

        // The corners are recomputed every frame, so taps follow the latest pose.
        Map<String, Object> corners = new HashMap<>();
        corners.put("1", TargetUtils.getMarkerUpperLeftCorner(activity, width, height, pose, target));
        corners.put("2", TargetUtils.getMarkerUpperRightCorner(activity, width, height, pose, target));
        corners.put("4", TargetUtils.getMarkerLowerRightCorner(activity, width, height, pose, target));
        coords.put(target.getId(), corners);
    }

    private static Player open(EasyARCameraActivity activity, Targets target) {
        final Player player = new Player();
        if (program_video == 0) {
            program_video = ImageRenderer.program(ImageRenderer.VERTEX_SHADER, VIDEO_FRAGMENT_SHADER);
        }
        GLES20.glGenTextures(1, player.texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, player.texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The SurfaceTexture wraps the external texture just made; the Surface handed to the
        // MediaPlayer below writes into it.
        player.surfaceTexture = new SurfaceTexture(player.texture[0]);

        player.mediaPlayer = new MediaPlayer();
        player.mediaPlayer.setOnPreparedListener(mp -> player.state = READY);
        // Completion returns the player to READY, so the play icon shows again and the next tap
        // plays from the start.
        player.mediaPlayer.setOnCompletionListener(mp -> player.state = READY);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            player.state = ERROR;
            return true;
        });
        try {
            File file = new File(activity.getApplicationInfo().dataDir + "/" + target.getCode() + "/video.mp4");
            // The downloaded copy is played when Utils.isLocalFileExist accepts it. Otherwise the
            // server URL is streamed, using the path layout that TargetUtils downloads from.
            Uri uri = Utils.isLocalFileExist(activity, target, file) ? Uri.fromFile(file)
                    : Uri.parse(target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/video.mp4");
            player.mediaPlayer.setDataSource(activity, uri);
            player.mediaPlayer.setSurface(new Surface(player.surfaceTexture));
            // prepareAsync returns at once; the prepared listener moves the state to READY later.
            player.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            player.state = ERROR;
        }
        return player;
    }

    private static void draw(int program, int textureTarget, int texture, float x, float y, float width, float height, float[] pose, Matrix44F projection) {
        // The corners follow the order of ImageRenderer's texture and index buffers (right-bottom,
        // right-top, left-top, left-bottom), at z 0 in the target plane.
        float[] quad = {
                x + width / 2f, y - height / 2f, 0,
                x + width / 2f, y + height / 2f, 0,
                x - width / 2f, y + height / 2f, 0,
                x - width / 2f, y - height / 2f, 0
        };
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
        FloatBuffer buffer = FloatBuffer.wrap(quad);
        // 12 floats of 4 bytes each, 48 bytes in all, refill the shared position buffer on every
        // draw.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.limit() * Float.BYTES, buffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);
        // Locations are looked up by name on each draw, because this method serves both the box
        // program and the video program.
        int coord = GLES20.glGetAttribLocation(program, "coord");
        int tex = GLES20.glGetAttribLocation(program, "texcoord");
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_tex_box);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_UNSIGNED_BYTE, false, 0, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "trans"), 1, false, pose, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "proj"), 1, false, projection.data, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ImageRenderer.vbo_faces_box);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Video frames bind as GL_TEXTURE_EXTERNAL_OES and icons as GL_TEXTURE_2D; the texture
        // target must match the program's sampler.
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindTexture(textureTarget, 0);
    }

    /**
     * A tap on the video quad plays a video that stands and pauses one that plays.
     */
    public static boolean onTap(EasyARCameraActivity activity, float x, float _y, Targets target) {
        // The same frame as TargetButton's taps.
        float y = _y + activity.glView.getHeight() - activity.glView.easyARRenderer.viewport.data[3];
        // A target not drawn yet, or one with no player, has no quad to hit.
        Map<String, Object> corners = coords.get(target.getId());
        Player player = players.get(target.getCode());
        if (corners == null || player == null) return false;

        float[] a = ((Vec2F) corners.get("1")).data;
        float[] b = ((Vec2F) corners.get("2")).data;
        float[] d = ((Vec2F) corners.get("4")).data;
        // Projects the tap onto edges a→b and b→d; the tap is inside the quad only when each dot
        // product lies between 0 and the squared edge length. With a=(0,0), b=(100,0), d=(100,50)
        // and a tap at (40,20): ab=4000 is within 0..10000, and bd=0*(-60)+50*20=1000 is within
        // 0..2500, so the tap hits.
        float ab = (b[0] - a[0]) * (x - a[0]) + (b[1] - a[1]) * (y - a[1]);
        float bd = (d[0] - b[0]) * (x - b[0]) + (d[1] - b[1]) * (y - b[1]);
        float abab = (b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]);
        float bdbd = (d[0] - b[0]) * (d[0] - b[0]) + (d[1] - b[1]) * (d[1] - b[1]);
        if (ab < 0 || ab > abab || bd < 0 || bd > bdbd) return false;

        // A hit while PREPARING or in ERROR still returns true but changes nothing.
        if (player.state == PLAYING) {
            player.mediaPlayer.pause();
            player.state = READY;
        } else if (player.state == READY) {
            player.mediaPlayer.start();
            // played stays true through pauses, so the paused frame keeps drawing under the play
            // icon.
            player.played = true;
            player.state = PLAYING;
        }
        return true;
    }
}
