/*
 * Stand-in for the EasyAR AR engine, its camera device and renderer: they can't be had here and an
 * engine is not rebuilt. initialize() is the engine's licence check: this stand-in always refuses
 * it, so the camera device never opens and the tracker never reports targets. Frames that hold
 * target instances can only be made by hand (tests), behind that check.
 */
package cn.easyar;

import android.app.Activity;

public class Engine {
    /** The licence check: always refused here. */
    public static boolean initialize(Activity activity, String key) {
        return false;
    }
}
