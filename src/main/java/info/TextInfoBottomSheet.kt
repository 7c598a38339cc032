/*
 * Builds a padded, selectable text view inside a scroll view from the text stored in its
 * arguments; newInstance is the way to create the sheet with that text.
 */
package info

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet that shows one text in full (a chat's "more info"), scrollable when long and
 * selectable for copying. Its view is built here, as no layout exists for it.
 */
class TextInfoBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        val textView = TextView(context).apply {
            // Without arguments, or with a null text, the sheet shows an empty string.
            text = arguments?.getString(EXTRA_TEXT).orEmpty()
            setTextIsSelectable(true)
            setPadding(padding, padding, padding, padding)
        }
        return ScrollView(context).apply { addView(textView) }
    }

    companion object {
        private const val EXTRA_TEXT = "TextInfoBottomSheet.EXTRA_TEXT"

        /**
         * The text goes into the fragment's arguments, which Android restores when it recreates
         * the fragment, rather than into a field.
         */
        fun newInstance(text: String?): TextInfoBottomSheet =
            TextInfoBottomSheet().apply {
                arguments = Bundle().apply { putString(EXTRA_TEXT, text) }
            }
    }
}
