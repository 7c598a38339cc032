/*
 * Contract for acting on a SolsaBex contact: one method opens its details, and two call a given
 * number with its display name, by callback or directly.
 */
package app.contacts2

import android.content.Context
import solsabex.SolsaBexContactWithNumbers

/**
 * What the phone book screen does with a contact: show its details, or call one of its numbers
 * through a callback or directly.
 */
interface ContactCallHandler {
    fun showContactInfo(context: Context, contact: SolsaBexContactWithNumbers)

    fun callWithCallback(context: Context, number: String, name: String)

    fun callDirectly(context: Context, number: String, name: String)
}
