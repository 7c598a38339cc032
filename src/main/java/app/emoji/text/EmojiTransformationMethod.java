/*
 * Wraps another TransformationMethod so that displayed text also goes through EmojiCompat emoji
 * processing. getTransformation applies the wrapped method first and then EmojiCompat, while focus
 * changes are only forwarded. A null wrapped method is allowed and skipped in both paths.
 */
package app.emoji.text;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod wrapped;

    EmojiTransformationMethod(TransformationMethod wrapped) {
        this.wrapped = wrapped;
    }

    public TransformationMethod getWrapped() {
        return this.wrapped;
    }

    @Override
    public CharSequence getTransformation(CharSequence charSequence, View view) {
        // Layout previews in the editor skip both the wrapped transform and emoji processing.
        if (view.isInEditMode()) {
            return charSequence;
        }
        TransformationMethod transformationMethod = this.wrapped;
        // The wrapped transform runs first, so EmojiCompat sees its output, for example masked
        // password characters rather than the raw text.
        if (transformationMethod != null) {
            charSequence = transformationMethod.getTransformation(charSequence, view);
        }
        // Null text passes through. Otherwise processing runs only once EmojiCompat has loaded (state 1), and the
        // transformed text is returned as-is in every other case.
        return (charSequence == null || EmojiCompat.get().getLoadState() != 1) ? charSequence : EmojiCompat.get().process(charSequence);
    }

    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean z, int i, Rect rect) {
        // Focus changes matter only to the wrapped method, so they go straight to it when one is
        // set.
        TransformationMethod transformationMethod = this.wrapped;
        if (transformationMethod != null) {
            transformationMethod.onFocusChanged(view, charSequence, z, i, rect);
        }
    }
}
