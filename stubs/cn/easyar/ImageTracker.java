/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

import java.util.ArrayList;
import java.util.List;

/** Holds the images to look for; without the engine it never finds them. */
public class ImageTracker {
    private final List<ImageTarget> targets = new ArrayList<>();

    public void loadTarget(ImageTarget target) {
        targets.add(target);
    }

    public List<ImageTarget> targets() {
        return targets;
    }
}
