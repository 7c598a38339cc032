/*
 * Sizes itself as a square whose side is the screen width divided by a scale, with a separate
 * scale for tall screens. Both scales can come from XML attributes read once in the constructor.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenvavan.glocomgo.StyleableAttributes;

import app.util.AppUtils;

public class ScaleFrameLayout extends FrameLayout {

    private float defaultScale = 6f;
    private float tabletScale = 5.5f;

    public ScaleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttributes.switchAttrs, 0, 0);
            // The defaults match the field initializers, so an absent attribute gives the same
            // scale as passing no attribute set.
            defaultScale = a.getFloat(0, 6f);
            tabletScale = a.getFloat(1, 5.5f);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square of a fixed fraction of the screen width, ignoring the parent's specs.
        float scale = AppUtils.isTallScreen() ? tabletScale : defaultScale;
        // On a screen 1080 px wide, 1080 / 6 gives 180 px. On a tall screen, 1080 / 5.5 = 196.36,
        // which truncates to 196 px.
        int size = (int) (AppUtils.getScreenWidth() / scale);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        );
    }
}
