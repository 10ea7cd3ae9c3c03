/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

/** An image the tracker looks for, known by its name. */
public class ImageTarget {
    private final String name;
    private final String image;
    private final Vec2F size;

    public ImageTarget(String name, String image, Vec2F size) {
        this.name = name;
        this.image = image;
        this.size = size;
    }

    public String name() {
        return name;
    }
}
