// Stand-in for androidx.constraintlayout.utils.widget.ImageFilterView of constraintlayout 2.x, whose resources
// the API 29 aapt here cannot compile (constraintlayout 1.1.3 is used instead). The app only shows and hides an
// icon with it, so it is a plain image view; the image filters (saturation, contrast, crossfade...) are not
// drawn.
package androidx.constraintlayout.utils.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageFilterView extends AppCompatImageView {

    public ImageFilterView(Context context) {
        super(context);
    }

    public ImageFilterView(Context context, AttributeSet attrs) {
        // ImageFilterView's own attributes in attrs, such as saturation, are ignored here.
        super(context, attrs);
    }

    public ImageFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
