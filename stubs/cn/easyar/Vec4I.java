/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

public class Vec4I {
    public int[] data;

    public Vec4I(int x, int y, int z, int w) {
        data = new int[]{x, y, z, w};
    }
}
