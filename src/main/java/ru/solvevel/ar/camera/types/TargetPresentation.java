/*
 * Draws one slide of a presentation or gallery target between two arrow buttons and handles taps
 * on them. render draws both arrows, then wraps the static position into the slide count, checks
 * that the slide file is ready, draws it, and saves its projected corners under the target id.
 * onTap reads those corners to choose between previous slide, next slide and opening the full
 * view. nextSlide and prevSlide only move position and reset a status entry, so the change appears
 * on the next render. position, file and activity are static and shared by all targets.
 */
package ru.solvevel.ar.camera.types;

import android.content.Intent;
import android.opengl.GLES20;
import android.util.SparseArray;

import cn.easyar.Matrix44F;
import cn.easyar.TargetInstance;
import cn.easyar.Vec2F;

import com.google.gson.GsonBuilder;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import ru.solvevel.ar.activities.PdfActivity;
import ru.solvevel.ar.activities.PresentationActivity;
import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.ImageRenderer;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class TargetPresentation {
  /**
   * Set by render; used by calcScreenCoordsOf and to start activities in onTap.
   */
  private static EasyARCameraActivity activity;

  /**
   * Projected corners per target id, "1" UL, "2" UR, "3" LL, "4" LR, replaced on each render that
   * gets past the content check.
   */
  private static SparseArray<Map<String,Object>> coords = new SparseArray<>();
  /**
   * Current slide index shared by every target; one step of nextSlide or prevSlide can take it out
   * of range, and the next render brings it back.
   */
  public static Integer position = 0;
  /**
   * Relative path of the slide last chosen by render; nextSlide and prevSlide use it to key the
   * status reset.
   */
  private static String file;

  public static void render(
    final EasyARCameraActivity activity,
    Matrix44F projection,
    TargetInstance instance,
    Targets targets
  ) {

    TargetPresentation.activity = activity;

    /**
     * Рисуем кнопки управления
     */
    TargetPresentation.renderArrows(true, projection, instance, targets);
    TargetPresentation.renderArrows(false, projection, instance, targets);

    /**
     * Рисуем элемент
     */
    Integer width = 100;
    Integer height = width;
    if (targets.getType().equals("presentation")) {

      // -1 (prevSlide from slide 0) wraps to the last slide, and the modulo wraps the count back
      // to 0; e.g. with 5 slides, 5 becomes 0 and -1 becomes 4.
      if (TargetPresentation.position == -1) {
        TargetPresentation.position = targets.getContent_count() - 1;
      }
      TargetPresentation.position = Math.abs(TargetPresentation.position % targets.getContent_count());

      if (targets.getPosition_width() != null && targets.getPosition_height() != null) {
        width = targets.getPosition_width();
        height = targets.getPosition_height();
      } else {
        width = targets.getWidth();
        // Height keeps the content aspect ratio, e.g. width 200 with 400×300 content gives 150.
        height = Math.round(targets.getWidth().floatValue() * targets.getContent_height() / (float)targets.getContent_width());
      }

      // Проверяем наличие файлов, и ставим закачку, если нужна
      file = "presentation/p-" + TargetPresentation.position + ".jpg";
      if (!TargetUtils.checkContent(TargetPresentation.activity, targets, file)) {
        return;
      }
    } else if (targets.getType().equals("gallery")) {
      if (targets.getGalleries().size() == 0) {
        return;
      }

      if (TargetPresentation.position == -1) {
        TargetPresentation.position = targets.getGalleries().size() - 1;
      }
      TargetPresentation.position = Math.abs(TargetPresentation.position % targets.getGalleries().size());

      if (targets.getPosition_width() != null && targets.getPosition_height() != null) {
        width = targets.getPosition_width();
        height = targets.getPosition_height();
      } else {
        width = targets.getWidth();
        // In a gallery the aspect ratio comes from the current image, so the quad can change shape
        // from slide to slide.
        height = Math.round(targets.getWidth().floatValue() * targets.getGalleries().get(TargetPresentation.position).getHeight() / (float)targets.getGalleries().get(TargetPresentation.position).getWidth());
      }

      // The file name is the gallery item id followed by its extension.
      file = "gallery/" + targets.getGalleries().get(TargetPresentation.position).getId() + targets.getGalleries().get(TargetPresentation.position).getExt();

      if (!TargetUtils.checkContent(TargetPresentation.activity, targets, file)) {
        return;
      }
    }

    /*
     * Координаты вершин прямоугольника
     * на основании ширины и высоты
     */
    float x = -2.0f * targets.getPosition_x();
    float y = -2.0f * targets.getPosition_y();
    float[] coords = new float[]{
      x + width / 2f, y - height / 2f, 0,
      x + width / 2f, y + height / 2f, 0,
      x - width / 2f, y + height / 2f, 0,
      x - width / 2f, y - height / 2f, 0
    };
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
    FloatBuffer buffer = FloatBuffer.wrap(coords);
    // The shared vertex buffer must be refilled here because renderArrows has just written the
    // arrow quads into it.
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
    // The texture is looked up by target code, so the key is the same for every slide.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, EasyARRenderer.targetsTextures.get(targets.getCode()).mTextureID[0]);

    /*
     * Рисуем элемент
     */
    GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    /*
     * Рассчитываем координаты новых вершин для обработки нажатий по эелементу
     */
    TargetPresentation.calcScreenCoordsOf(width, height, instance.poseGL().data, targets);
  }

  /**
   * Draws one 30-wide arrow beside the content, half the content width plus 40 left or right of
   * its centre; e.g. width 200 puts each arrow 140 from the centre.
   */
  public static void renderArrows(
    Boolean left,
    Matrix44F projection,
    TargetInstance instance,
    Targets targets
  ) {
    Integer width;
    Integer height;
    if (targets.getPosition_width() != null && targets.getPosition_height() != null) {
      width = targets.getPosition_width();
      height = targets.getPosition_height();
    } else {
      width = targets.getWidth();
      height = Math.round(targets.getWidth() * targets.getContent_height() / (float)targets.getContent_width());
    }

    /*
     * Координаты вершин кнопки
     * сбоку от элемента
     */
    float x = -2.0f * targets.getPosition_x() + (left ? -1 : 1) * (width / 2f + 40f);
    float y = -2.0f * targets.getPosition_y();
    width = 30;
    // 30 × 1.7152… = 51.46, rounded to a height of 51.
    height = Math.round(width*1.715277777777778f);
    float[] coords = new float[]{
      x + width / 2f, y - height / 2f, 0,
      x + width / 2f, y + height / 2f, 0,
      x - width / 2f, y + height / 2f, 0,
      x - width / 2f, y - height / 2f, 0
    };
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box);
    FloatBuffer buffer = FloatBuffer.wrap(coords);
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
    // Entries 4 and 3 of mTextures give the left and right arrow images.
    GLES20.glBindTexture(
      GLES20.GL_TEXTURE_2D,
      (left ? EasyARRenderer.mTextures.get(4).mTextureID[0] : EasyARRenderer.mTextures.get(3).mTextureID[0])
    );

    /*
     * Рисуем элемент
     */
    GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  /**
   * Same corner projection as in TargetMenu; it needs the activity that render sets first.
   */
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

    TargetPresentation.coords.put(targets.getId(), data);
  }

  public static boolean onTap(
    final EasyARCameraActivity activity,
    float x,
    float y_,
    Targets targets
  ) {

    // The tap y is shifted up by the toolbar and status bar heights to match the stored corners.
    final float y = y_ - activity.toolbar.getHeight() - Utils.getStatusBarHeight(activity);
    if (TargetPresentation.coords.get(targets.getId()) == null) {
      return false;
    }

    float[] point1 = ((Vec2F) TargetPresentation.coords.get(targets.getId()).get("1")).data;
    float[] point2 = ((Vec2F) TargetPresentation.coords.get(targets.getId()).get("2")).data;
    float[] point3 = ((Vec2F) TargetPresentation.coords.get(targets.getId()).get("3")).data;
    float[] point4 = ((Vec2F) TargetPresentation.coords.get(targets.getId()).get("4")).data;

    // dist1 and dist2 pair the tap with the left corners (UL, LL) and the right corners (UR, LR),
    // and dist3 and dist4 pair it with the top and bottom pairs. w and h pair an edge with the
    // opposite corner, which gives reference sizes on the same measure.
    double dist1 = TargetUtils.getDist(point1, point3, new float[]{x, y});
    double dist2 = TargetUtils.getDist(point2, point4, new float[]{x, y});
    double dist3 = TargetUtils.getDist(point1, point2, new float[]{x, y});
    double dist4 = TargetUtils.getDist(point3, point4, new float[]{x, y});

    double w = TargetUtils.getDist(point1, point3, point2);
    double h = TargetUtils.getDist(point1, point2, point3);


    // A tap counts when it is no more than 60 past the reference size on all four measures, so a
    // band around the quad where the arrows sit is included; NaN on the side measures rejects it.
    if (
      dist1 - w < 60 &&
      dist2 - w < 60 &&
      dist3 - h < 60 &&
      dist4 - h < 60 &&
      !Double.isNaN(dist1) &&
      !Double.isNaN(dist2)
    ) {

      // A dist2 above w puts the tap beyond the left side, where the previous arrow is drawn, and
      // a dist1 above w puts it beyond the right side, by the next arrow; otherwise it is on the
      // slide itself.
      if (dist2 > w) {
        // prev
        TargetPresentation.prevSlide(targets);

      } else if (dist1 > w) {
        // next
        TargetPresentation.nextSlide(targets);

      } else {
        if (targets.getType().equals("presentation")) {
          Intent intent = new Intent(TargetPresentation.activity, PdfActivity.class);
          // The whole target is passed as Gson JSON, and the PDF url is built from api_url and the
          // account, project and target ids.
          intent.putExtra("target", new GsonBuilder().create().toJson(targets));
          intent.putExtra(
            "url",
              targets.getApi_url() + "files/userdate/"+targets.getAccount_id()+"/"+targets.getProject_id()+"/"+targets.getId()+"/presentation.pdf"
          );
          TargetPresentation.activity.startActivity(intent);
        } else {
          Intent intent = new Intent(TargetPresentation.activity, PresentationActivity.class);
          intent.putExtra("target", new GsonBuilder().create().toJson(targets));
          TargetPresentation.activity.startActivity(intent);
        }
      }
      return true;
    }
    return false;
  }

  public static void nextSlide(Targets targets) {
    TargetPresentation.position += 1;
    // Clears the status entry keyed by code + edited_at + file for the slide shown last; the next
    // render picks and checks the new file.
    EasyARRenderer.targetsContentImageStatus.put(targets.getCode() + targets.getEdited_at() + file, null);
  }

  public static void prevSlide(Targets targets) {
    // Going below 0 gives -1, which render turns into the last slide.
    TargetPresentation.position -= 1;
    EasyARRenderer.targetsContentImageStatus.put(targets.getCode() + targets.getEdited_at() + file, null);
  }
}
