/*
 * Inflates a keypad key layout that holds a number line plus either a text line or an icon, and
 * fills these from XML attributes at construction. applyAttributes looks up the three child views
 * and decides whether the text or the icon is shown. With no attribute set, the views keep
 * whatever the layout defines.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.StyleableAttributes;
import com.snetconnect.mobile6.R;

public class KeypadButton extends FrameLayout {

    private TextView numberView;
    private TextView textView;
    private ImageView iconView;

    public KeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.view_keypad_button, this, true);
        numberView = findViewById(R.id.view_keypad_button_number);
        textView = findViewById(R.id.view_keypad_button_text);
        iconView = findViewById(R.id.view_keypad_button_icon);
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttributes.cardAttrs, 0, 0);
            String number = a.getString(0);
            String text = a.getString(2);
            Drawable icon = a.getDrawable(1);
            // Value is read but not applied.
            a.getFloat(3, 6f);
            a.recycle();

            // A missing attribute yields null, which TextView shows as empty text.
            numberView.setText(number);
            textView.setText(text);
            // When an icon is given it takes the text slot. The text view is hidden even if text
            // was supplied, although that text was still set just above.
            if (icon != null) {
                iconView.setImageDrawable(icon);
                iconView.setVisibility(VISIBLE);
                textView.setVisibility(GONE);
            } else {
                textView.setVisibility(VISIBLE);
                iconView.setVisibility(GONE);
            }


        }
    }
}
