/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

/** Draws the camera picture behind the content; with no camera there is nothing to draw. */
public class Renderer {
    public void render(Frame frame, Vec4I viewport) {
    }
}
