/*
 * Builds the textured-quad program and three buffers that the target renderers share: a position
 * buffer that each draw refills, a fixed texture-coordinate buffer and a fixed index buffer. This
 * is done again for each new GL surface. The vertex shader multiplies each corner by the target
 * pose and then the projection, and the fragment shader samples one 2D texture. TargetVideo links
 * the same vertex shader with its own fragment shader.
 */
package ru.solvevel.ar.camera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The shared "box" program that every target type draws its textured quad with: four corners
 * (right-bottom, right-top, left-top, left-bottom) drawn as a 4-index triangle fan.
 */
public class ImageRenderer {

    /**
     * These handles belong to the current GL context; init() runs again after the surface is
     * recreated, from EasyARRenderer.onSurfaceCreated.
     */
    public static int program_box;
    public static int pos_coord_box;
    public static int pos_tex_box;
    public static int pos_trans_box;
    public static int pos_proj_box;
    /**
     * Empty after init(); each draw uploads its own corner positions into it.
     */
    public static int vbo_coord_box;
    public static int vbo_tex_box;
    public static int vbo_faces_box;

    public static final String VERTEX_SHADER =
            "uniform mat4 trans;\n"
            + "uniform mat4 proj;\n"
            + "attribute vec4 coord;\n"
            + "attribute vec2 texcoord;\n"
            + "varying vec2 vtexcoord;\n"
            + "void main(void) {\n"
            + "    vtexcoord = texcoord;\n"
            + "    gl_Position = proj * trans * coord;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vtexcoord;\n"
            + "uniform sampler2D texture;\n"
            + "void main(void) {\n"
            + "    gl_FragColor = texture2D(texture, vtexcoord);\n"
            + "}\n";

    /**
     * Builds the program and buffers; runs on the GL thread when the surface is created.
     */
    public static void init() {
        program_box = program(VERTEX_SHADER, FRAGMENT_SHADER);
        pos_coord_box = GLES20.glGetAttribLocation(program_box, "coord");
        pos_tex_box = GLES20.glGetAttribLocation(program_box, "texcoord");
        pos_trans_box = GLES20.glGetUniformLocation(program_box, "trans");
        pos_proj_box = GLES20.glGetUniformLocation(program_box, "proj");

        int[] buffers = new int[3];
        GLES20.glGenBuffers(3, buffers, 0);
        vbo_coord_box = buffers[0];
        vbo_tex_box = buffers[1];
        vbo_faces_box = buffers[2];

        // Unnormalized unsigned bytes, one pair per corner, in the corners' order.
        byte[] tex = {1, 1, 1, 0, 0, 0, 0, 1};
        // Because the attribute is read unnormalized, bytes 0 and 1 become texture coordinates 0.0
        // and 1.0 directly: right-bottom gets (1,1) and left-top gets (0,0).
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo_tex_box);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, tex.length, ByteBuffer.allocateDirect(tex.length).put(tex).position(0), GLES20.GL_STATIC_DRAW);

        // In a fan, indices 0..3 make triangles (0,1,2) and (0,2,3), which together cover the
        // quad.
        short[] faces = {0, 1, 2, 3};
        // Native order, because GL reads the shorts in the platform's byte order.
        ByteBuffer facesBuffer = ByteBuffer.allocateDirect(faces.length * 2).order(ByteOrder.nativeOrder());
        facesBuffer.asShortBuffer().put(faces);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbo_faces_box);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, faces.length * 2, facesBuffer, GLES20.GL_STATIC_DRAW);
    }

    /**
     * Each call makes a new program with two new shader objects; TargetVideo calls it once and
     * keeps the handle.
     */
    public static int program(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
