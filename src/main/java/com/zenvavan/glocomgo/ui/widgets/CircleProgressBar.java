/*
 * Draws a circular progress ring: a faint full track, an arc whose sweep is progress over max, an
 * optional filled inner disc, and a drawable centred inside the ring. Styled attributes set the
 * colours, stroke and range once at construction, and init builds the paints from them. onMeasure
 * then squares the view and computes the oval, disc and drawable bounds that onDraw reuses on
 * every frame. Setters update paints or values and invalidate so the next draw picks them up.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zenvavan.glocomgo.StyleableAttributes;
import com.snetconnect.mobile6.R;

public class CircleProgressBar extends View {
    /**
     * Stroke width in pixels, shared by both ring paints and used to inset the oval so the stroke
     * stays inside the view.
     */
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * Angle where the arc begins. Canvas measures degrees clockwise from three o'clock, so -90
     * starts the arc at the top.
     */
    private int startAngle = -90;
    private int color = Color.DKGRAY;
    private RectF ovalBounds;
    private Rect drawableBounds;
    private Drawable innerDrawable;
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint innerPaint;
    private int innerColor;
    private int drawableColor = Color.DKGRAY;
    private int centerX, centerY;
    private int innerRadius;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        ovalBounds = new RectF();
        drawableBounds = new Rect();
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                StyleableAttributes.CIRCLE_PROGRESS_BAR,
                0, 0);

        try {
            // Indexes are positions in the CIRCLE_PROGRESS_BAR attribute array; each getter falls
            // back to the field's current default when the attribute is not set.
            strokeWidth = a.getDimension(3, strokeWidth);
            progress = a.getFloat(0, progress);
            color = a.getColor(6, color);
            min = a.getInt(2, min);
            max = a.getInt(1, max);
            // The drawable colour defaults to the bar colour read just above, so this read must
            // stay after it.
            drawableColor = a.getColor(4, color);
            innerColor = a.getColor(5, innerColor);
        } finally {
            a.recycle();
        }

        // The inner disc paint exists only when an inner colour attribute was given; onMeasure and
        // onDraw test it for null to skip the disc.
        if (innerColor != 0) {
            innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            innerPaint.setColor(withAlpha(Color.DKGRAY, 0.5f));
            innerPaint.setStyle(Paint.Style.FILL);
        }
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track is the bar colour with its alpha scaled to 30 percent; see withAlpha.
        trackPaint.setColor(withAlpha(color, 0.3f));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        if (innerDrawable == null)
            innerDrawable = getResources().getDrawable(R.drawable.ic_transparent, null);
        else
            innerDrawable.mutate().setColorFilter(drawableColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Scales the colour's existing alpha rather than replacing it, and keeps RGB. Example: DKGRAY
     * has alpha 255, so 0.3 gives round(76.5) = 77; a colour that is already half transparent ends
     * up lower still.
     */
    public int withAlpha(int originalColor, float alpha) {
        return Color.argb(
                Math.round(Color.alpha(originalColor) * alpha),
                Color.red(originalColor),
                Color.green(originalColor),
                Color.blue(originalColor)
        );
    }

    /**
     * Applies the bounds from the last measure so the transparent drawable can draw without a new
     * layout pass.
     */
    public void resetInnerDrawable() {
        innerDrawable = getResources().getDrawable(R.drawable.ic_transparent, null);
        innerDrawable.setBounds(drawableBounds);
        invalidate();
    }
    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (innerPaint != null) {
            canvas.drawCircle(centerX, centerY, innerRadius, innerPaint);
        }
        canvas.drawOval(ovalBounds, trackPaint);
        // Sweep in degrees from the start angle. Example: progress 25 with max 100 gives 90, a
        // quarter ring from the top to three o'clock.
        float angle = 360 * progress / max;
        canvas.drawArc(ovalBounds, startAngle, angle, false, progressPaint);
        innerDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the allowed width and height so the view is square, then derives
        // all drawing geometry from that side.
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        // Insets by half the stroke because a stroke is centred on its path. Example: side 200 and
        // stroke 4 give an oval from 2 to 198.
        ovalBounds.set(
                strokeWidth / 2 + 0,
                strokeWidth / 2 + 0,
                min - strokeWidth / 2,
                min - strokeWidth / 2);
        // The drawable fills the middle three fifths; side 200 gives bounds from 40 to 160.
        drawableBounds.set(min / 5, min / 5, min - (min / 5), min - (min / 5));
        if (innerPaint != null) {
            // Radius and centre both equal half the side, which puts the disc in the middle, e.g.
            // 100 for side 200.
            innerRadius = min/2;
            centerX = centerY = innerRadius;
        }
        innerDrawable.setBounds(drawableBounds);
    }

    public void setColor(int color) {
        this.color = color;
        trackPaint.setColor(withAlpha(color, 0.3f));
        progressPaint.setColor(color);
        invalidate();
        // requestLayout follows invalidate so a measure pass runs as well as a redraw.
        requestLayout();
    }

    public void setInnerDrawable(int resId) {
        innerDrawable = getResources().getDrawable(resId, null);
        innerDrawable.setBounds(drawableBounds);
        // mutate keeps the colour filter from reaching other users of the same drawable resource;
        // SRC_IN paints the drawable's opaque pixels solid in drawableColor.
        innerDrawable.mutate().setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        ObjectAnimator objectAnimator = ObjectAnimator
                .ofFloat(this, "progress", progress);
        objectAnimator.setDuration(500);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.start();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
        // A new stroke changes the oval inset, so layout must run again to recompute the bounds.
        requestLayout();
    }
}
