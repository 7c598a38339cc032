/*
 * A clickable text span that, when clicked, asks its AccessibilityNodeInfoCompat node to perform
 * an action and passes a Bundle with this span's id.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Span that forwards its click to the callback, passing its span id in the action arguments.
 */
public final class AccessibilityClickableSpan extends ClickableSpan {
  private final AccessibilityNodeInfoCompat callback;
  private final int position;
  private final int spanId;

  public AccessibilityClickableSpan(final int spanId, final AccessibilityNodeInfoCompat callback, final int position) {
    this.spanId = spanId;
    this.callback = callback;
    this.position = position;
  }

  @Override
  public void onClick(final View view) {
    final Bundle extras = new Bundle();
    extras.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    // The stored position is used as the action id given to performAction, so the node runs that
    // action with the id bundle as its arguments.
    callback.performAction(position, extras);
  }
}
