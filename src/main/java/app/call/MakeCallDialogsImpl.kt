/*
 * Builds and shows the callback set-up prompt with AlertDialog.Builder in the app's AlertDialog
 * style, wiring the caller's listeners to its two buttons.
 */
package app.call

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.snetconnect.mobile6.R

class MakeCallDialogsImpl : MakeCallDialogs {

    override fun showConfirmDialog(
        context: Context,
        negative: DialogInterface.OnClickListener?,
        positive: DialogInterface.OnClickListener
    ) {
        // When negative is null, a listener that only dismisses the dialog stands in for it.
        AlertDialog.Builder(context, R.style.AlertDialog)
            .setTitle(R.string.callback)
            .setMessage(R.string.setup_callback_first)
            .setPositiveButton(R.string.set_callback, positive)
            .setNegativeButton(R.string.cancel, negative ?: DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            .show()
    }
}
