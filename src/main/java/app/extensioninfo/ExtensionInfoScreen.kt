/*
 * A caller passes a Context and the contact with its numbers, and the implementation decides how
 * the screen opens.
 */
package app.extensioninfo

import android.content.Context
import solsabex.SolsaBexContactWithNumbers

/**
 * Opens the details screen of a phone book contact.
 */
interface ExtensionInfoScreen {
    fun show(context: Context, contact: SolsaBexContactWithNumbers)
}
