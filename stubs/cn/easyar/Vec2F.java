/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

public class Vec2F {
    public float[] data;

    public Vec2F(float x, float y) {
        data = new float[]{x, y};
    }
}
