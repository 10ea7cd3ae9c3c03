/* Stand-in for PhotoDraweeView (not served): a Fresco image view that fits the loaded image to its size. */
package me.relex.photodraweeview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the size of the image that was set and shows it whole. */
    public void update(int imageWidth, int imageHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) return;
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        requestLayout();
    }
}
