// Stand-in for the BadgeView library's QBadgeView (q.rorbin:badgeview), not served by the registry. It draws the
// count in a red circle at the top end of the view it is bound to (it attaches itself as an overlay of the target);
// a number of 0 or hide() removes it.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private float offsetX;
    private float offsetY;
    private View target;

    public QBadgeView(Context context) {
        super(context);
        circle.setColor(Color.RED);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        number = badgeNum;
        setVisibility(number == 0 ? GONE : VISIBLE);
        invalidate();
        if (target != null) target.invalidate();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return number;
    }

    @Override
    public Badge setGravityOffset(float x, float y, boolean isDpValue) {
        offsetX = isDpValue ? dp(x) : x;
        offsetY = isDpValue ? dp(y) : y;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        text.setTextSize(isSpValue ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View targetView) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        target = targetView;
        if (targetView instanceof ViewGroup) {
            ((ViewGroup) targetView).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setVisibility(number == 0 ? GONE : VISIBLE);
        return this;
    }

    @Override
    public View getTargetView() {
        return target;
    }

    @Override
    public void hide(boolean animate) {
        // The animate flag is ignored here, so the badge always disappears at once. The library
        // instead plays a disappearing animation for hide(true) when it can.
        setBadgeNumber(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (number == 0) return;
        // A negative number is drawn as its figure, such as "-1". The library shows a plain dot
        // with no text for any number below 0.
        String label = number > 99 ? "99+" : String.valueOf(number);
        float radius = Math.max(text.getTextSize(), text.measureText(label) / 2f + dp(3));
        float cx = getWidth() - offsetX - radius;
        float cy = offsetY + radius;
        canvas.drawCircle(cx, cy, radius, circle);
        canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2f, text);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
