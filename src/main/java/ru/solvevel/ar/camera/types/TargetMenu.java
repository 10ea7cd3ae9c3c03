/*
 * Draws a textured quad for a tracked target with its content.png image and turns later screen
 * taps on it into link clicks. render sizes the quad and places it around the target offset. It
 * draws the quad with the shared box program and buffers from ImageRenderer, then stores the
 * quad's four projected screen corners and the content count under the target id. onTap reads that
 * entry, so it returns false until render has run for the target. It then tests the tap against
 * the corners and picks a link by which band along the left edge the tap falls in.
 */
package ru.solvevel.ar.camera.types;

import android.graphics.Point;
import android.opengl.GLES20;
import android.util.SparseArray;

import cn.easyar.Matrix44F;
import cn.easyar.TargetInstance;
import cn.easyar.Vec2F;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.ImageRenderer;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class TargetMenu {

  /**
   * Screen corners keyed by target id: "1" upper-left, "2" upper-right, "3" lower-left, "4"
   * lower-right, plus "count"; each render replaces the entry for that id.
   */
  private static SparseArray<Map<String,Object>> coords = new SparseArray<>();
  /**
   * Last activity given to render; calcScreenCoordsOf projects corners through it.
   */
  private static EasyARCameraActivity activity;

  public static void render(
    final EasyARCameraActivity activity,
    Matrix44F projection,
    TargetInstance instance,
    final Targets targets
  ) {

    TargetMenu.activity = activity;

    // When content.png is not ready per checkContent nothing is drawn and the stored corners keep
    // their previous values.
    if (!TargetUtils.checkContent(activity, targets, "content.png")) {
      return;
    }

    Integer width;
    Integer height;
    // An explicit size wins; otherwise height follows the content aspect ratio, e.g. width 200
    // with 400×300 content gives round(200*300/400) = 150.
    if (targets.getPosition_width() != null && targets.getPosition_height() != null) {
      width = targets.getPosition_width();
      height = targets.getPosition_height();
    } else {
      width = targets.getWidth();
      height = Math.round(targets.getWidth().floatValue() * targets.getContent_height() / (float)targets.getContent_width());
    }

    /*
     * Координаты вершин прямоугольника
     * на основании ширины и высоты
     */
    float x = -2.0f * targets.getPosition_x();
    float y = -2.0f * targets.getPosition_y();
    // Corners run right-bottom, right-top, left-top, left-bottom at z 0, centred on minus twice
    // the target position; this local array shadows the static coords field.
    float[] coords = new float[]{
      x + width / 2f, y - height / 2f, 0,
      x + width / 2f, y + height / 2f, 0,
      x - width / 2f, y + height / 2f, 0,
      x - width / 2f, y - height / 2f, 0
    };
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
    FloatBuffer buffer = FloatBuffer.wrap(coords);
    // The vertex buffer is shared by every box draw, so it is refilled on each call: 12 floats × 4
    // bytes = 48 bytes.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.limit() * Float.BYTES, buffer, GLES20.GL_DYNAMIC_DRAW);

    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);

    /*
     * Подключаем шейдер
     */
    GLES20.glUseProgram(ImageRenderer.program_box);

    /*
     * Передаем данные на отрисовку
     */
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
    GLES20.glEnableVertexAttribArray(ImageRenderer.pos_coord_box);
    GLES20.glVertexAttribPointer(ImageRenderer.pos_coord_box, 3, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_tex_box);
    GLES20.glEnableVertexAttribArray(ImageRenderer.pos_tex_box);
    GLES20.glVertexAttribPointer(ImageRenderer.pos_tex_box, 2, GLES20.GL_UNSIGNED_BYTE, false, 0, 0);

    GLES20.glUniformMatrix4fv(ImageRenderer.pos_trans_box, 1, false, instance.poseGL().data, 0);
    GLES20.glUniformMatrix4fv(ImageRenderer.pos_proj_box, 1, false, projection.data, 0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ImageRenderer.vbo_faces_box);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, EasyARRenderer.targetsTextures.get(targets.getCode()).mTextureID[0]);

    /*
     * Рисуем элемент
     */
    GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    /*
     * Рассчитываем координаты новых вершин для обработки нажатий по эелементу
     */
    calcScreenCoordsOf(width, height, instance.poseGL().data, targets);

  }

  private static void calcScreenCoordsOf(
    Integer width,
    Integer height,
    float[] pose,
    Targets targets
  ) {
    Vec2F c3dUL = TargetUtils.getMarkerUpperLeftCorner(activity, width, height, pose, targets);
    Vec2F c3dUR = TargetUtils.getMarkerUpperRightCorner(activity, width, height, pose, targets);
    Vec2F c3dLL = TargetUtils.getMarkerLowerLeftCorner(activity, width, height, pose, targets);
    Vec2F c3dLR = TargetUtils.getMarkerLowerRightCorner(activity, width, height, pose, targets);

    Map<String, Object> data = new HashMap<String, Object>();
    data.put("1", c3dUL);
    data.put("2", c3dUR);
    data.put("3", c3dLL);
    data.put("4", c3dLR);
    data.put("count", targets.getContent_count());

    TargetMenu.coords.put(targets.getId(), data);
  }

  /**
   * Проверка попадания точки нажатия в прямоугольник
   *
   * @param x           float Нажатие по экрану
   * @param y           float
   * @param target_id Integer Ид. цели
   *
   */
  private static boolean inRectangle(float x, float y, Integer target_id) {

    // A missing entry for target_id throws here, so onTap checks for it first.
    float[] a = ((Vec2F) TargetMenu.coords.get(target_id).get("1")).data;
    float[] b = ((Vec2F) TargetMenu.coords.get(target_id).get("2")).data;
    float[] c = ((Vec2F) TargetMenu.coords.get(target_id).get("3")).data;
    float[] d = ((Vec2F) TargetMenu.coords.get(target_id).get("4")).data;

    // Вектор стороны AB
    Point l = new Point(Math.round(b[0] - a[0]), Math.round(b[1] - a[1]));
    // Вектор от A к точке нажатия
    Point p1 = new Point(Math.round(x - a[0]), Math.round(y - a[1]));
    // Вектор стороны BD
    Point z = new Point(Math.round(d[0] - b[0]), Math.round(d[1] - b[1]));
    // Вектор от B к точке нажатия
    Point p2 = new Point(Math.round(x - b[0]), Math.round(y - b[1]));

    // The tap lies between the ends of AB when 0 ≤ AB·AP ≤ |AB|², and the same for BD, which
    // bounds it in the parallelogram spanned by AB and BD. Example: A(0,0), B(100,0), D(100,50),
    // tap (30,20): AB·AP = 3000 within 0..10000, BD·BP = (0,50)·(-70,20) = 1000 within 0..2500, so
    // it is inside.
    float scalarP1A = l.x * p1.x + l.y * p1.y;
    float scalarP1B = l.x * l.x + l.y * l.y;
    float scalarP2A = z.x * p2.x + z.y * p2.y;
    float scalarP2B = z.x * z.x + z.y * z.y;

    return (
          (0<=scalarP1A) && (scalarP1A<=scalarP1B) &&
          (0<=scalarP2A) && (scalarP2A<=scalarP2B)
        );
  }

  /**
   * Отлавливаем нажатие по области цели
   *
   * @param x float
   * @param y_ float
   * @param targets Targets
   */
  public static boolean onTap(EasyARCameraActivity activity, float x, float y_, Targets targets) {
    // The raw tap y is shifted up by the toolbar and status bar heights before it is compared with
    // the stored corners.
    final float y = y_ - activity.toolbar.getHeight() - Utils.getStatusBarHeight(activity);
    if (TargetMenu.coords.get(targets.getId()) == null) {
      return false;
    }
    if (!inRectangle(x, y, targets.getId())) {
      return false;
    }
    float[] point1 = ((Vec2F) TargetMenu.coords.get(targets.getId()).get("1")).data;
    float[] point2 = ((Vec2F) TargetMenu.coords.get(targets.getId()).get("2")).data;
    float[] point3 = ((Vec2F) TargetMenu.coords.get(targets.getId()).get("3")).data;
    float[] point4 = ((Vec2F) TargetMenu.coords.get(targets.getId()).get("4")).data;
    Integer count = (Integer)TargetMenu.coords.get(targets.getId()).get("count");

    // getDist pairs the tap with the two upper corners; a NaN result is treated as a miss.
    double dist = TargetUtils.getDist(point1, point2, new float[]{x, y});
    if (Double.isNaN(dist)) {
      return false;
    }

    // The left edge, UL to LL by distanceVec2F, is split into count equal bands and i is the band
    // holding dist; e.g. an edge of 300 with count 3 gives bands of 100, so dist 150 yields i = 1.
    int i = (int)(dist / (TargetUtils.distanceVec2F(((Vec2F) TargetMenu.coords.get(targets.getId()).get("1")), ((Vec2F) TargetMenu.coords.get(targets.getId()).get("3"))) / count.floatValue()));

    // With no link at index i the tap is still reported as handled.
    if (targets.getLinks() != null && targets.getLinks().size() > i) {
      TargetUtils.clickContent(activity, targets, targets.getLinks().get(i).getLink(), targets.getContent_text());
    }

    return true;
  }
}
