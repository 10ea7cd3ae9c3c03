/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

/**
 * The camera device. It opens only for an initialized engine, which this stand-in never has, so
 * open() answers false and frame() holds nothing.
 */
public class CameraDevice {
    private boolean opened = false;

    public boolean open(int camera) {
        opened = false;
        return opened;
    }

    public boolean setSize(Vec2I size) {
        return opened;
    }

    public boolean setFocusMode(int mode) {
        return opened;
    }

    public boolean start() {
        return opened;
    }

    public boolean stop() {
        return opened;
    }

    public Frame frame() {
        return new Frame();
    }

    /** A perspective projection for the given aspect (width / height) and clip planes. */
    public Matrix44F projectionGL(float aspect, float near, float far) {
        float[] m = new float[16];
        android.opengl.Matrix.perspectiveM(m, 0, 45f, aspect, near, far);
        return new Matrix44F(m);
    }
}
