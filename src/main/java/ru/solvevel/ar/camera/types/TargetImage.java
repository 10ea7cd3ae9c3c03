/*
 * Draws a target's content image as a textured quad over the tracked image and makes it tappable.
 * render follows the same steps as in TargetButton: size the quad, upload it to the shared buffers
 * of ImageRenderer, draw it, then store its projected screen corners under the target id. onTap
 * corrects the touch y, tests it against those corners and calls click, which opens the content
 * link when there is one and otherwise shows the image in PhotoActivity. The coords map and
 * activity field belong to this class alone, so images and buttons keep separate hit areas even
 * for the same target id.
 */
package ru.solvevel.ar.camera.types;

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

import ru.solvevel.ar.activities.PhotoActivity;
import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.ImageRenderer;
import ru.solvevel.ar.models.Targets;

public class TargetImage {

    /**
     * Last projected corners per target id, with keys "1" to "4" for upper left, upper right,
     * lower left and lower right; overwritten on each successful render and never cleared in this
     * class.
     */
    private static SparseArray<Map<String, Object>> coords = new SparseArray<>();
    private static EasyARCameraActivity activity;

    /**
     * Отрисовка на OpenGL картинки
     *
     * @param activity Активити камера
     * @param projection Матрица 4*4
     * @param instance Объект, характеризующий таргет в сцене
     * @param target Таргет
     */
    public static void render(EasyARCameraActivity activity, Matrix44F projection, TargetInstance instance, Targets target) {
        // Overwritten on every render; the screen corners of the next hit test are projected
        // through it.
        TargetImage.activity = activity;

        // A failed content check returns before drawing and before the stored corners are updated.
        if (!TargetUtils.checkContent(activity, target, "content.png")) return;

        Integer width;
        Integer height;

        // Both position values must be set to be used; otherwise the height comes from the content
        // aspect ratio, e.g. width 300 with content 600x900 gives round(300 * 900 / 600) = 450.
        if (target.getPosition_width() != null && target.getPosition_height() != null) {
            width = target.getPosition_width();
            height = target.getPosition_height();
        } else {
            width = target.getWidth();
            height = Math.round(target.getWidth().floatValue() * target.getContent_height().floatValue() / target.getContent_width().floatValue());
        }

        float scaleX = -2.0f;
        float scaleY = -2.0f;

        // Offsets are -2 times the position, so position_y = -5 shifts the quad by +10 units along
        // y in the target plane.
        scaleX *= target.getPosition_x();
        scaleY *= target.getPosition_y();

        float faceBlackBoxCoords[] = {
                width / 2f + scaleX, -height / 2f + scaleY, 0.0f, // 0
                width / 2f + scaleX,  height / 2f + scaleY, 0.0f, // 1
                -width / 2f + scaleX,  height / 2f + scaleY, 0.0f, // 2
                -width / 2f + scaleX, -height / 2f + scaleY, 0.0f  // 3
        };
        // Кадр таргета
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
        FloatBuffer floatBuffer = FloatBuffer.wrap(faceBlackBoxCoords); // convert float[] to FloatBuffer
        // Uploaded again on each call because the other target types write their own vertices into
        // the same buffer; 12 floats occupy 48 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.limit() * Float.BYTES, floatBuffer, GLES20.GL_DYNAMIC_DRAW);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glUseProgram(ImageRenderer.program_box); // start using the buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
        GLES20.glEnableVertexAttribArray(ImageRenderer.pos_coord_box);
        GLES20.glVertexAttribPointer(ImageRenderer.pos_coord_box, 3, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_tex_box);
        GLES20.glEnableVertexAttribArray(ImageRenderer.pos_tex_box);
        // Two unsigned bytes per vertex, read without normalization.
        GLES20.glVertexAttribPointer(ImageRenderer.pos_tex_box, 2, GLES20.GL_UNSIGNED_BYTE, false, 0, 0);
        GLES20.glUniformMatrix4fv(ImageRenderer.pos_trans_box, 1, false, instance.poseGL().data, 0);
        GLES20.glUniformMatrix4fv(ImageRenderer.pos_proj_box, 1, false, projection.data, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ImageRenderer.vbo_faces_box);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture is looked up by target code and must already exist in targetsTextures when
        // this runs.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, EasyARRenderer.targetsTextures.get(target.getCode()).mTextureID[0]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // stop using the texture

        // Runs after the draw with the same size, and relies on the static activity set at the top
        // of render.
        calcScreenCoordsOf(width, height, instance.poseGL().data, target);
    }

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
        // Shifts the touch y by the view height minus the fourth viewport component so it lines up
        // with the projected corners.
        float minus = activity.glView.getHeight() - activity.glView.easyARRenderer.viewport.data[3];
        float y = _y + minus;
        // Taps are rejected until a successful render has stored corners for this id.
        if (coords.get(target.getId()) == null) return false;
        if (!inRectangle(_x, y, target.getId())) return false;
        click(activity, target);
        return true;
    }

    /**
     * Inside when the tap's projections on the top edge and on the right edge both fall between 0
     * and that edge's squared length; e.g. with UL (0,0), UR (100,0), LR (100,50), tap (99,49)
     * gives ac 9900 <= 10000 and ad 2450 <= 2500, a hit.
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
     * @param activity Активити камера
     * @param target Таргет
     */
    public static void click(EasyARCameraActivity activity, Targets target) {
        // A non-empty content link takes priority; a null or empty link makes the tap open
        // PhotoActivity with the whole target serialized as JSON.
        if (target.getContent_link() != null && target.getContent_link().length() > 0) {
            TargetUtils.clickContent(activity, target, target.getContent_link(), target.getContent_text());
        } else {
            Intent intent = new Intent(activity, PhotoActivity.class);
            intent.putExtra("target", new GsonBuilder().create().toJson(target));
            activity.startActivity(intent);
        }
    }
}
