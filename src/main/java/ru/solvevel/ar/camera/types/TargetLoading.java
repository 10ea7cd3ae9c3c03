/*
 * Draws a fixed-size textured square on the tracked target and turns it a little further on every
 * call, so it spins while frames keep coming. It uses the same program and buffers from
 * ImageRenderer as the other target types, but takes its texture from EasyARRenderer.mTextures
 * instead of the target's own content. It stores no screen corners and has no tap handling.
 */
package ru.solvevel.ar.camera.types;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cn.easyar.Matrix44F;
import cn.easyar.TargetInstance;

import java.nio.FloatBuffer;

import ru.solvevel.ar.camera.EasyARCameraActivity;
import ru.solvevel.ar.camera.EasyARRenderer;
import ru.solvevel.ar.camera.ImageRenderer;
import ru.solvevel.ar.models.Targets;

/**
 * Вращающийся индикатор загрузки поверх таргета
 */
public class TargetLoading {

    /**
     * One counter shared by all targets and calls, so the spin speed follows the number of render
     * calls: two targets drawn in one frame advance it by 10 degrees.
     */
    private static int  rotation = 0;

    public static void render(EasyARCameraActivity activity, Matrix44F projection, TargetInstance instance, Targets target) {

        // Fixed 100 by 100 square in target units, independent of the target's size and position
        // fields.
        float width = 100;
        float height = 100;

        float scaleX = -2.0f;
        float scaleY = -2.0f;

        float faceBoxCoords[] = {
                width / 2f + scaleX, -height / 2f + scaleY, 0.0f, // 0
                width / 2f + scaleX,  height / 2f + scaleX, 0.0f, // 1
                -width / 2f + scaleX,  height / 2f + scaleY, 0.0f, // 2
                -width / 2f + scaleX, -height / 2f + scaleY, 0.0f  // 3
        };
        float[] poseData = instance.poseGL().data;
        // Steps 5 degrees per call; after 360 the next step reaches 365 and resets to 0, so the
        // sequence 0, 5, ..., 360 repeats every 73 calls.
        if ((rotation += 5) > 360) rotation = 0;
        // Rotates about the local z axis, the normal of the target plane, by rewriting poseData in
        // place before it is uploaded as the transform below.
        Matrix.rotateM(poseData,0, rotation,0f,0f,1f);
        // Кадр таргета
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ImageRenderer.vbo_coord_box); // switch on the buffer
        FloatBuffer floatBuffer = FloatBuffer.wrap(faceBoxCoords); // convert float[] to FloatBuffer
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
        GLES20.glVertexAttribPointer(ImageRenderer.pos_tex_box, 2, GLES20.GL_UNSIGNED_BYTE, false, 0, 0);

        GLES20.glUniformMatrix4fv(ImageRenderer.pos_trans_box, 1, false, poseData, 0);
        GLES20.glUniformMatrix4fv(ImageRenderer.pos_proj_box, 1, false, projection.data, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ImageRenderer.vbo_faces_box);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, EasyARRenderer.mTextures.get(5).mTextureID[0]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // stop using the texture
    }

}
