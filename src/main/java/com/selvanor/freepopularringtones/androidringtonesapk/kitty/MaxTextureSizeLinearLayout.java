/*
 * LinearLayout that records the hardware canvas's maximum bitmap width and height into the static
 * MaxTextureSize fields during its first draw, then stops drawing itself.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    @SuppressWarnings("unused")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing the flag makes the first draw happen.
        setWillNotDraw(false);
    }

    @SuppressWarnings("unused")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is switched off again after one pass, so the limits are read once; on a software
        // canvas they are not recorded.
        setWillNotDraw(true);
    }
}
