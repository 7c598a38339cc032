/*
 * Declares a callback that performs a SpanAction on a view and reports whether it ran. Seven empty
 * final SpanAction subclasses act as the action kinds, and SpanAction's applyExtras does nothing
 * unless a kind overrides it.
 */
package accessibility;

import android.os.Bundle;
import android.view.View;

public interface AccessibilityActionListener {

  /**
   * Performs the given action on the view.
   *
   * @return whether the action was performed
   */
  boolean performAction(View view, SpanAction action);

  final class SpanKindD extends SpanAction {
  }

  final class SpanKindF extends SpanAction {
  }

  final class SpanKindE extends SpanAction {
  }

  final class SpanKindH extends SpanAction {
  }

  final class SpanKindG extends SpanAction {
  }

  final class SpanKindC extends SpanAction {
  }

  final class SpanKindB extends SpanAction {
  }

  abstract class SpanAction {

    public void applyExtras(final Bundle extras) {
    }
  }
}
