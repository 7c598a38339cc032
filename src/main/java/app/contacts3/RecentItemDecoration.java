/*
 * Groups recent entries by day in a RecyclerView. The first row of each day gets extra top space
 * with a bold date header drawn into it. Rows followed by a same-day row get bottom space and an
 * inset divider beneath them. The grouping compares each item with its neighbour in the adapter's
 * current paged list, and applies only when the adapter is a RecentAdapter. Offsets are set in
 * getItemOffsets, dividers are drawn under the rows in onDraw, and headers are drawn over them in
 * onDrawOver.
 */
package app.contacts3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedList;

import com.snetconnect.mobile6.R;

import app.util.AppUtils;
import app.util.Logger;

import app.chat.ConversationItem;
import app.chat.Recent;

public class RecentItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Re-created by inflateHeader at the start of each onDrawOver. It is never attached to the
     * parent, only measured, laid out and drawn onto the canvas.
     */
    private TextView dateView;
    private Drawable divider;
    private Context context;

    public RecentItemDecoration(Context context) {
        Logger.debug("RecentItemDecoration", "RecentItemDecoration: ");
        this.context = context;
    }

    private String getHeaderText(RecentAdapter adapter, int pos) {
        Recent lm = getItemAt(adapter, pos);
        return lm != null ? lm.getDateLabel(context) : "";
    }

    private void drawHeaders(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View view = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(view);

            if(parent.getAdapter() instanceof RecentAdapter) {
                RecentAdapter adapter = (RecentAdapter)parent.getAdapter();

                if(isGroupStart(adapter, pos)) {
                    String text = getHeaderText(adapter, pos);
                    dateView.setText(text);
                    dateView.setTypeface(null, Typeface.BOLD);
                    measureAndLayout(dateView, parent);
                    c.save();
                    // Centers the header horizontally and puts its bottom 10 pixels above the
                    // row's top, inside the 40dp gap reserved by getItemOffsets. For example,
                    // canvas width 1080 and header width 300 give x = 540 - 150 = 390.
                    c.translate(c.getWidth() / 2 - dateView.getWidth() / 2 , view.getTop() - dateView.getHeight() - 10);
                    dateView.draw(c);
                    c.restore();
                }
            }
        }
    }

    /**
     * The header is detached from any hierarchy, so it must be measured and laid out by hand
     * before drawing. Its width follows its layout params against the parent width minus
     * horizontal padding, and its height is unconstrained. It is placed at the origin, so the
     * canvas translation alone positions it.
     */
    private void measureAndLayout(View header, ViewGroup parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
        header.measure(childWidth, childHeight);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    private void inflateHeader(RecyclerView parent) {
        this.dateView = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.decoration_item_recent_date, parent, false);
    }

    private void loadDivider(RecyclerView parent) {
        int[] attrs = new int[] { android.R.attr.listDivider };
        TypedArray a = parent.getContext().obtainStyledAttributes(attrs);
        this.divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Returns null for a missing list or an out-of-range position such as
     * RecyclerView.NO_POSITION.
     */
    private Recent getItemAt(RecentAdapter adapter, int pos) {
        PagedList<ConversationItem> recents = adapter.getCurrentList();
        return recents != null && pos >= 0 && pos < recents.size() ? (Recent)recents.get(pos) : null;
    }

    /**
     * True for position 0 and for any row whose day differs from the previous row's. Negative
     * positions, a missing list or null neighbours give false.
     */
    private boolean isGroupStart(RecentAdapter adapter, int pos) {
        PagedList<ConversationItem> recents = adapter.getCurrentList();
        if(recents == null) {
            return false;
        } else {
            if(pos == 0) {
                return true;
            } else if(pos > 0) {
                Recent curr = recents.get(pos);
                Recent prev = recents.get(pos - 1);
                return curr != null && prev != null ? !curr.isSameDayAs(prev) : false;
            } else {
                return false;
            }
        }
    }

    /**
     * True only when a next row exists and falls on the same day, so the last row of each day and
     * of the list give false. Spacing and dividers therefore appear between same-day rows.
     */
    private boolean isGroupEnd(RecentAdapter adapter, int pos) {
        PagedList<ConversationItem> recents = adapter.getCurrentList();

        if(recents == null) {
            return false;
        } else {
            if(pos >= 0 && pos + 1 < recents.size()) {
                Recent curr = recents.get(pos);
                Recent next = recents.get(pos + 1);
                return curr != null && next != null ? curr.isSameDayAs(next) : false;
            } else {
                return false;
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if(parent.getAdapter() instanceof RecentAdapter) {
            RecentAdapter adapter = (RecentAdapter)parent.getAdapter();
            if(this.isGroupStart(adapter, parent.getChildAdapterPosition(view))) {
                // The 40dp top gap reserves room for the date header drawn in drawHeaders.
                outRect.top = AppUtils.dpToPx(40);
            }

            if(this.isGroupEnd(adapter, parent.getChildAdapterPosition(view))) {
                // This value is in raw pixels, not dp, so its on-screen size varies with screen
                // density.
                outRect.bottom = 16;
            }

        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Logger.debug("RecentItemDecoration", "onDraw: ");
        super.onDraw(c, parent, state);
        // Re-reads the theme's listDivider on every draw, so the divider is always set before
        // drawDividers uses it.
        this.loadDivider(parent);
        this.drawDividers(c, parent);
    }

    private void drawDividers(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            int pos = parent.getChildAdapterPosition(child);
            if(parent.getAdapter() instanceof RecentAdapter && this.isGroupEnd((RecentAdapter)parent.getAdapter(), pos)) {
                // The divider starts at the row's bottom edge plus its margin and spans its
                // intrinsic height. It is inset 61dp from the left padding and 16dp from the
                // right. At density 2 with no padding and width 1080, it runs from x 122 to 1048.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + this.divider.getIntrinsicHeight();
                this.divider.setBounds(left + this.dpToPx(61), top, right - this.dpToPx(16),
                        bottom);
                this.divider.draw(c);
            }
        }

    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, this.context.getResources().getDisplayMetrics()));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Logger.debug("RecentItemDecoration", "onDrawOver: ");
        super.onDrawOver(c, parent, state);
        // Inflating must come first, because drawHeaders writes to dateView without a null check.
        this.inflateHeader(parent);
        this.drawHeaders(c, parent);
    }
}
