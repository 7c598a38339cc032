/*
 * Draws a line drawable under each visible RecyclerView child, like the plain divider, but with
 * its left end indented further so the line skips each row's leading area.
 */
package app.conference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

import app.util.AppUtils;

public class IndentedDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public IndentedDividerDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.State state) {
        int left = recyclerView.getPaddingLeft() + AppUtils.dpToPx(16);
        // The right end sits 16dp inside the padding, the same as the plain divider.
        int right = recyclerView.getWidth() - recyclerView.getPaddingRight() - AppUtils.dpToPx(16);
        int childCount =recyclerView.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            // The left end moves a further 61dp right. With no padding, dpToPx(16) returning 48
            // and dpToPx(61) returning 183, the line starts at 231.
            divider.setBounds(left + AppUtils.dpToPx(61), top, right, bottom);
            divider.draw(c);
        }
    }
}
