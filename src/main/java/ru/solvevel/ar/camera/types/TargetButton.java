/*
 * Draws a textured rectangle for a button-type target over the tracked image with OpenGL ES 2.0,
 * then projects its corners to screen space so later taps can be matched against it. render stores
 * the activity, builds the quad in the target's local plane, draws it with the program and buffers
 * from ImageRenderer, and finally stores the four projected corners per target id in coords. onTap
 * reads those corners, runs a point-in-rectangle test and, on a hit, calls click, which opens a
 * screen or link chosen by the target's type string. A tap can only match a target that has been
 * rendered successfully at least once.
 */
package ru.solvevel.ar.camera.types;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.opengl.GLES20;
import android.util.SparseArray;

import cn.easyar.Matrix44F;
import cn.easyar.TargetInstance;
import cn.easyar.Vec2F;

import com.google.gson.GsonBuilder;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import ru.solvevel.ar.activities.AudiosActivity;
import ru.solvevel.ar.activities.ContactActivity;
import ru.solvevel.ar.activities.PhotoActivity;
import ru.solvevel.ar.activities.PhotosActivity;
import ru.solvevel.ar.activities.PollActivity;
import ru.solvevel.ar.activities.VideoActivity;
import ru.solvevel.ar.activities.VideosActivity;
import ru.solvevel.ar.activities.YoutubeActivity;
import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.ImageRenderer;
import ru.solvevel.ar.models.Targets;

public class TargetButton {

    /**
     * Screen-space corners keyed by target id; each value maps "1" to upper left, "2" to upper
     * right, "3" to lower left and "4" to lower right as Vec2F. An entry is replaced on every
     * successful render of that id and nothing in this class removes it, so onTap always sees the
     * last drawn position.
     */
    private static SparseArray<Map<String, Object>> coords = new SparseArray<>();
    /**
     * Overwritten on every render; the screen corners of the next hit test are projected through
     * it.
     */
    private static EasyARCameraActivity activity;

    /**
     * Отрисовка на OpenGL кнопки
     *
     * @param activity Активити камера
     * @param projection Матрица 4*4
     * @param instance Объект, характеризующий таргет в сцене
     * @param target Таргет
     */
    public static void render(EasyARCameraActivity activity, Matrix44F projection, TargetInstance instance, Targets target) {
        // Must be set before calcScreenCoordsOf runs at the end of this method, because the corner
        // projection reads the static field rather than the parameter.
        TargetButton.activity = activity;

        // When the content check fails, nothing is drawn and any corners stored earlier for this
        // id stay as they were.
        if (!TargetUtils.checkContent(activity, target, "content.png")) return;

        Integer width;
        Integer height;

        // The explicit position size is used only when both values are present; otherwise the
        // width is kept and the height follows the content aspect ratio, e.g. width 200 with
        // content 800x600 gives round(200 * 600 / 800) = 150. A content width of zero makes the
        // float division infinite or NaN, which Math.round turns into Integer.MAX_VALUE or 0.
        if (target.getPosition_width() != null && target.getPosition_height() != null) {
            width = target.getPosition_width();
            height = target.getPosition_height();
        } else {
            width = target.getWidth();
            height = Math.round(target.getWidth().floatValue() * target.getContent_height().floatValue() / target.getContent_width().floatValue());
        }

        // The offset is the position times -2, so position_x = 10 moves the quad's centre to x =
        // -20 and, with width 200, spans x from -120 to 80.
        float scaleX = -2.0f;
        float scaleY = -2.0f;

        scaleX *= target.getPosition_x();
        scaleY *= target.getPosition_y();

        // Corners lie in the target's local plane at z = 0, in the order right-bottom, right-top,
        // left-top, left-bottom; the texture coordinates and index buffer bound below are read per
        // vertex in this same order.
        float faceBlackBoxCoords[] = {
                width / 2f + scaleX, -height / 2f + scaleY, 0.0f, // 0
                width / 2f + scaleX,  height / 2f + scaleY, 0.0f, // 1
                -width / 2f + scaleX,  height / 2f + scaleY, 0.0f, // 2
                -width / 2f + scaleX, -height / 2f + scaleY, 0.0f  // 3
        };
        // Кадр таргета
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
        FloatBuffer floatBuffer = FloatBuffer.wrap(faceBlackBoxCoords); // convert float[] to FloatBuffer
        // vbo_coord_box is also written by TargetImage and TargetLoading, so the vertices are
        // uploaded again on every call; the size is 12 floats times 4 bytes = 48 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.limit() * Float.BYTES, floatBuffer, GLES20.GL_DYNAMIC_DRAW);

        // Standard alpha blending, so transparent texels let what is behind show through; blending
        // and depth testing stay enabled after this method returns.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glUseProgram(ImageRenderer.program_box); // start using the buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
        GLES20.glEnableVertexAttribArray(ImageRenderer.pos_coord_box);
        GLES20.glVertexAttribPointer(ImageRenderer.pos_coord_box, 3, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_tex_box);
        GLES20.glEnableVertexAttribArray(ImageRenderer.pos_tex_box);
        // Texture coordinates are two unsigned bytes per vertex, read without normalization, so a
        // stored 1 already means the texture edge.
        GLES20.glVertexAttribPointer(ImageRenderer.pos_tex_box, 2, GLES20.GL_UNSIGNED_BYTE, false, 0, 0);
        // Uploads the target pose and the camera projection as two 4x4 matrices without
        // transposing them.
        GLES20.glUniformMatrix4fv(ImageRenderer.pos_trans_box, 1, false, instance.poseGL().data, 0);
        GLES20.glUniformMatrix4fv(ImageRenderer.pos_proj_box, 1, false, projection.data, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ImageRenderer.vbo_faces_box);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, EasyARRenderer.targetsTextures.get(target.getCode()).mTextureID[0]);
        // Draws the four indices from vbo_faces_box as a triangle fan, which covers the quad with
        // two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // stop using the texture

        // Runs after drawing with the same width and height used for the vertices, so the hit area
        // matches the drawn size.
        calcScreenCoordsOf(width, height, instance.poseGL().data, target);
    }

    /**
     * Projects the four quad corners to screen coordinates through TargetUtils, using the static
     * activity and the current pose, and replaces this target's entry in coords.
     */
    private static void calcScreenCoordsOf(Integer width, Integer height, float[] pose, Targets target) {
        Vec2F coordsUpperLeft = TargetUtils.getMarkerUpperLeftCorner(activity, width, height, pose, target);
        Vec2F coordsUpperRight = TargetUtils.getMarkerUpperRightCorner(activity, width, height, pose, target);
        Vec2F coordsLowerLeft = TargetUtils.getMarkerLowerLeftCorner(activity, width, height, pose, target);
        Vec2F coordsLowerRight = TargetUtils.getMarkerLowerRightCorner(activity, width, height, pose, target);
        Map<String, Object> coordsHash = new HashMap<>();
        coordsHash.put("1", coordsUpperLeft);
        coordsHash.put("2", coordsUpperRight);
        coordsHash.put("3", coordsLowerLeft);
        coordsHash.put("4", coordsLowerRight);
        coords.put(target.getId(), coordsHash);
    }

    /**
     * Обработчик касания
     *
     * @param activity Активити камера
     * @param _x X-координата касания
     * @param _y Y-координата касания
     * @param target Таргет
     * @return Индикатор касания
     */
    public static boolean onTap(EasyARCameraActivity activity, float _x, float _y, Targets target) {
        // The touch y is shifted by the gap between the GL view height and the fourth viewport
        // component before it is compared with the projected corners, e.g. a view of 1920 with a
        // viewport value of 1800 adds 120.
        float minus = activity.glView.getHeight() - activity.glView.easyARRenderer.viewport.data[3];
        float y = _y + minus;
        // No stored corners means no successful render yet, and inRectangle would dereference a
        // null map, so the tap is rejected first.
        if (coords.get(target.getId()) == null) return false;
        if (!inRectangle(_x, y, target.getId())) return false;
        click(activity, target);
        return true;
    }

    /**
     * Projects the tap onto two adjacent edges: it is inside when 0 <= (P-UL)·(UR-UL) <= |UR-UL|²
     * and 0 <= (P-UR)·(LR-UR) <= |LR-UR|², which also works for rotated quads. Vectors are rounded
     * to whole pixels first. With UL (0,0), UR (100,0), LR (100,50), tap (30,20) gives ac 3000 <=
     * 10000 and ad 1000 <= 2500, a hit; tap (30,60) gives ad 3000 > 2500, a miss.
     */
    private static boolean inRectangle(float x, float y, Integer id) {
        float[] upperLeft;
        float[] upperRight;
        float[] lowerLeft;
        float[] lowerRight;

        upperLeft = ((Vec2F) coords.get(id).get("1")).data;
        upperRight = ((Vec2F) coords.get(id).get("2")).data;
        lowerLeft = ((Vec2F) coords.get(id).get("3")).data;
        lowerRight = ((Vec2F) coords.get(id).get("4")).data;
        Point vectorManh0 = new Point(Math.round(upperRight[0] - upperLeft[0]), Math.round(upperRight[1] - upperLeft[1]));
        Point vectorPoint0 = new Point(Math.round(x - upperLeft[0]), Math.round(y - upperLeft[1]));
        Point vectorManh1 = new Point(Math.round(lowerRight[0] - upperRight[0]), Math.round(lowerRight[1] - upperRight[1]));
        Point vectorPoint1 = new Point(Math.round(x - upperRight[0]), Math.round(y - upperRight[1]));
        float ac = vectorPoint0.x * vectorManh0.x + vectorPoint0.y * vectorManh0.y;
        float ab = vectorManh0.x * vectorManh0.x + vectorManh0.y * vectorManh0.y;
        float ad = vectorPoint1.x * vectorManh1.x + vectorPoint1.y * vectorManh1.y;
        float ap = vectorManh1.x * vectorManh1.x + vectorManh1.y * vectorManh1.y;
        return 0 <= ac && ac <= ab && 0 <= ad && ad <= ap;
    }

    /**
     * Обработчик клика
     *
     * @param context Контекст активити
     * @param target Таргет
     */
    public static void click(Context context, Targets target) {
        // Dispatches on the type string, which must not be null because equals is called on it;
        // contact and audio pass the whole target as JSON under "target", while poll and youtube
        // pass only its code.
        if (target.getType().equals("contact")) {
            Intent intent_contact = new Intent(context, ContactActivity.class);
            intent_contact.putExtra("target", new GsonBuilder().create().toJson(target));
            context.startActivity(intent_contact);
        } else if (target.getType().equals("poll")) {
            Intent intent_poll = new Intent(context, PollActivity.class);
            intent_poll.putExtra("target_code", target.getCode());
            context.startActivity(intent_poll);
        } else if (target.getType().equals("audio")) {
            Intent intent_audio = new Intent(context, AudiosActivity.class);
            intent_audio.putExtra("target", new GsonBuilder().create().toJson(target));
            context.startActivity(intent_audio);
        } else if (target.getType().equals("photo")) {
            // Exactly one photo opens the single view with that photo also serialized under
            // "photo"; zero or several photos open the list screen. getPhotos must return a
            // non-null list.
            if (target.getPhotos().size() == 1) {
                Intent intent_photo = new Intent(context, PhotoActivity.class);
                intent_photo.putExtra("target", new GsonBuilder().create().toJson(target));
                intent_photo.putExtra("photo", new GsonBuilder().create().toJson(target.getPhotos().get(0)));
                context.startActivity(intent_photo);
            } else {
                Intent intent_photos = new Intent(context, PhotosActivity.class);
                intent_photos.putExtra("target", new GsonBuilder().create().toJson(target));
                context.startActivity(intent_photos);
            }
        } else if (target.getType().equals("bvideo")) {
            // Same split as for photos: one video passes its id together with the target code, any
            // other count opens the video list by code alone.
            if (target.getVideos().size() == 1) {
                Intent intent_video = new Intent(context, VideoActivity.class);
                intent_video.putExtra("target_code", target.getCode());
                intent_video.putExtra("video_id", target.getVideos().get(0).getId());
                context.startActivity(intent_video);
            } else {
                Intent intent_videos = new Intent(context, VideosActivity.class);
                intent_videos.putExtra("target_code", target.getCode());
                context.startActivity(intent_videos);
            }
        } else if (target.getType().equals("youtube")) {
            Intent intent_youtube = new Intent(context, YoutubeActivity.class);
            intent_youtube.putExtra("target_code", target.getCode());
            context.startActivity(intent_youtube);
        } else {
            // Every other type opens a link through TargetUtils.clickContent; "document" replaces
            // the content link with a download URL joined directly from api_url, project id and
            // target id, e.g. "base/" with 7 and 42 gives base/7/targets/42/document/download.
            String url = target.getContent_link();
            if (target.getType().equals("document")) {
                url = target.getApi_url() + target.getProject_id() + "/targets/" + target.getId() + "/document/download";
            }
            // A null or empty URL makes the click do nothing, while onTap still reports the tap as
            // handled.
            if (url != null && url.length() > 0) {
                TargetUtils.clickContent(context, target, url, target.getContent_text());
            }
        }
    }
}
