package accessibility;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {

  /**
   * Sets the max scroll position along the X axis.
   *
   * @param record The accessibility record
   * @param maxScrollX the max X scroll position
   */
  public static void setMaxScrollX(final AccessibilityRecord record, final int maxScrollX) {
    // Below this platform version the call is skipped and the record keeps whatever value it had.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      record.setMaxScrollX(maxScrollX);
    }
  }

  /**
   * Sets the max scroll position along the Y axis.
   *
   * @param record The accessibility record
   * @param maxScrollY the max Y scroll position
   */
  public static void setMaxScrollY(final AccessibilityRecord record, final int maxScrollY) {
    // Same version check as setMaxScrollX; older platforms leave the value unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      record.setMaxScrollY(maxScrollY);
    }
  }

  /**
   * Set the source
   *
   * @param record The accessibility record
   * @param source The source view
   * @param virtualDescendantId The identifier of a virtual descendant
   */
  public static void setSource(final AccessibilityRecord record, final View source, final int virtualDescendantId) {
    // Below Jelly Bean nothing is set, so both the source view and the virtual descendant id are
    // dropped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      record.setSource(source, virtualDescendantId);
    }
  }
}
