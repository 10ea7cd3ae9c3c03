/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

/** A target found in a frame, with its pose. */
public class TargetInstance {
    private final ImageTarget target;
    private final float[] pose;

    public TargetInstance(ImageTarget target, Matrix44F pose) {
        this.target = target;
        this.pose = pose.data.clone();
    }

    public ImageTarget target() {
        return target;
    }

    /** A new copy of the pose each call. */
    public Matrix44F poseGL() {
        return new Matrix44F(pose.clone());
    }
}
