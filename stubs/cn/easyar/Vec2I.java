/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

public class Vec2I {
    public int[] data;

    public Vec2I(int x, int y) {
        data = new int[]{x, y};
    }
}
