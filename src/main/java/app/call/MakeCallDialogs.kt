package app.call

import android.content.Context
import android.content.DialogInterface

/**
 * The dialogs the dialer shows around placing a call. MakeCallDialogsImpl is the implementation.
 */
interface MakeCallDialogs {

    /**
     * Tells the user that callback needs their own number first and offers to set it. The
     * positive button runs positive; the negative one runs negative, or only closes the dialog
     * when it is null.
     */
    fun showConfirmDialog(
        context: Context,
        negative: DialogInterface.OnClickListener?,
        positive: DialogInterface.OnClickListener
    )
}
