/*
 * Draws a horizontally centred text label above each RecyclerView row that the callback marks as a
 * section start. getItemOffsets reserves headerHeight pixels of top space for those rows.
 * onDrawOver inflates one label on first use, then walks the visible children. For each header row
 * it rebinds the label's text, measures it, lays it out and draws it onto the canvas. Because a
 * single view is reused, each header is fully drawn before the next one is bound. The callback
 * alone decides which positions are headers and what text they show.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;

public class ChatSessionHeaderDecoration extends RecyclerView.ItemDecoration {

    private final int headerHeight;
    /**
     * Supplies both the header test and the label text for an adapter position.
     */
    private final SectionCallback callback;
    /**
     * One label shared by every header. It is inflated lazily on the first draw because inflation
     * needs the parent's context.
     */
    private TextView headerView;

    public ChatSessionHeaderDecoration(int headerHeight, SectionCallback callback) {
        this.headerHeight = headerHeight;
        this.callback = callback;
    }

    private void drawHeader(Canvas canvas, View listItem, View header) {
        canvas.save();
        // The x offset centres the label using integer division; for example, a canvas width of
        // 1080 and a label width of 300 give 540 - 150 = 390. The y offset puts the label's bottom
        // 10 pixels above the row's top.
        canvas.translate(canvas.getWidth()/2 - header.getWidth()/2, listItem.getTop() - header.getHeight()-10);
        header.draw(canvas);
        canvas.restore();
    }

    private void measureHeader(View header, ViewGroup parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // An unspecified height mode lets the label take whatever height its layout params and
        // text require.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidth, childHeight);
        // Laying out at the origin gives the view bounds so that draw works; the actual placement
        // comes from translating the canvas in drawHeader.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    private TextView inflateHeader(RecyclerView parent) {
        // attachToRoot is false, so the label is never added to the RecyclerView and is only drawn
        // by hand.
        return (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_messages_rv_decorator, parent, false);
    }

    @Override
    public void getItemOffsets(@NonNull Rect rect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(rect, view, parent, state);

        // For a row that is being removed, the position can be RecyclerView.NO_POSITION (-1), and
        // it is passed to the callback unchanged.
        int itemPosition = parent.getChildAdapterPosition(view);
        if(callback.isHeader(itemPosition)) {
            rect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        if(headerView == null) {
            headerView = inflateHeader(parent);
        }

        int childCount = parent.getChildCount();
        for(int i=0;i<childCount;i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The text is fetched for every visible child, including rows that are not headers.
            String headerTitle = callback.getHeaderText(position);
            if (callback.isHeader(position)) {
                headerView.setText(headerTitle);
                measureHeader(headerView, parent);
                drawHeader(canvas, child, headerView);
            }
        }
    }

    public interface SectionCallback {
        boolean isHeader(int position);
        String getHeaderText(int position);
    }
}
