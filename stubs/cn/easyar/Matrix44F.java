/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

/** A 4x4 matrix in OpenGL's column-major order. */
public class Matrix44F {
    public float[] data;

    public Matrix44F(float[] data) {
        this.data = data;
    }
}
