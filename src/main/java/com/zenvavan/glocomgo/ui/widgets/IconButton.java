/*
 * Builds a vertical icon-over-label button by inflating a layout into itself and setting up the
 * two child views from XML attributes when the view is created. The constructor runs
 * applyAttributes, which assigns iconView and labelView. setEnabled and the three setters then act
 * on those same views, so they depend on the constructor having run. The icon's minimum size comes
 * from the screen width divided by one of two divisors, chosen by AppUtils.isTallScreen.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavan.glocomgo.StyleableAttributes;
import com.snetconnect.mobile6.R;

import app.util.AppUtils;

public class IconButton extends LinearLayout {

    private ImageView iconView;
    private TextView labelView;

    /**
     * These divisors of the screen width set the icon's minimum size. XML attributes at indices 5
     * and 6 can replace them; without those attributes these values stay.
     */
    private float sizeDivisor = 5.9f;
    private float tabletSizeDivisor = 5.3f;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Clearing the children first leaves the freshly inflated layout's views as the only
        // children that the findViewById calls below can match.
        removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_icon_button, this, true);
        iconView = findViewById(R.id.view_icon_button_icon);
        labelView = findViewById(R.id.view_icon_button_label);
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttributes.buttonAttrs, 0, 0);
            int iconResId = a.getResourceId(3, 0);
            String label = a.getString(4);
            int background = a.getResourceId(0, 0);
            int padding = a.getDimensionPixelSize(1, 0);
            // The default of -1 marks the attribute as absent. Only a positive size overrides the
            // icon width and height the layout already defines.
            int iconSize = a.getDimensionPixelSize(2, -1);
            sizeDivisor = a.getFloat(5, sizeDivisor);
            tabletSizeDivisor = a.getFloat(6, tabletSizeDivisor);
            a.recycle();

            iconView.setPadding(padding, padding, padding, padding);
            if (iconSize > 0) {
                iconView.getLayoutParams().height = iconSize;
                iconView.getLayoutParams().width = iconSize;
            }
            if (iconResId != 0) {
                iconView.setVisibility(VISIBLE);
                iconView.setImageResource(iconResId);
            }
            // TextUtils.isEmpty treats a missing attribute (null) and an empty string alike, and
            // both remove the label from the layout.
            if (TextUtils.isEmpty(label)) {
                labelView.setVisibility(GONE);
            } else {
                labelView.setVisibility(VISIBLE);
                labelView.setText(label);
            }
            if (background != 0) {
                iconView.setBackgroundResource(background);
            }

        } else {
            // Without an attribute set, the button shows the delete icon and the trash_can label.
            iconView.setImageResource(R.drawable.ic_delete_24dp);
            labelView.setText(R.string.trash_can);
        }

        // Minimum icon size is a fraction of the screen width.
        if (AppUtils.isTallScreen()) {
            iconView.setMinimumHeight((int) (AppUtils.getScreenWidth() / tabletSizeDivisor));
            iconView.setMinimumWidth((int) (AppUtils.getScreenWidth() / tabletSizeDivisor));
        } else {
            iconView.setMinimumHeight((int) (AppUtils.getScreenWidth() / sizeDivisor));
            iconView.setMinimumWidth((int) (AppUtils.getScreenWidth() / sizeDivisor));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The children get the same state, so any state-dependent drawables or text colors on them
        // follow the button.
        iconView.setEnabled(enabled);
        labelView.setEnabled(enabled);
    }

    public void setIconBackground(int drawableResId) {
        iconView.setBackgroundResource(drawableResId);
    }

    public void setIconResId(int iconResId) {
        iconView.setImageResource(iconResId);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }
}
