/*
 * A single static helper, exposed to Java callers as TextSizes.setSp, that applies a whole-number
 * size in sp units.
 */
package app.text

import android.util.TypedValue
import android.widget.TextView

/** Text sizes of message bubbles. */
object TextSizes {

    /** Sets the view's text size in sp (scaled with the user's font size); a null view is skipped. */
    @JvmStatic
    fun setSp(sp: Int, view: TextView?) {
        view?.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
    }
}
