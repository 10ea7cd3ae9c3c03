package ru.solvevel.ar.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The layer over the camera picture that Utils.renderBlack draws on; it shows nothing by itself.
 */
public class BlackView extends View {

    public BlackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
