/*
 * Draws a line drawable under every visible child of a RecyclerView, inset 16dp from each side of
 * the padded content area.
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

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public DividerDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.State state) {
        // Both ends sit 16dp inside the padding; with no padding, a 400px width and dpToPx(16)
        // returning 48, the line runs from 48 to 352.
        int left = recyclerView.getPaddingLeft() + AppUtils.dpToPx(16);
        int right = recyclerView.getWidth() - recyclerView.getPaddingRight() - AppUtils.dpToPx(16);
        int childCount =recyclerView.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // The line starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height. onDrawOver runs after the children are drawn, so it is
            // painted on top of them.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
