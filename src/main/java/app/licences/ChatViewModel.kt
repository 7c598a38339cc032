/*
 * Holds one LicenceModel and builds its text on each read. The property is null until setLicence
 * is first called.
 */
package app.licences

import androidx.databinding.BaseObservable

/**
 * Observable text of one licence, bound by the list row (view_item_licence, which shows its first
 * line: the name) and by the detail page (fragment_licence_detail, which shows all of it).
 * setLicence reuses the same object for another licence and tells the binding that the text changed.
 */
class ChatViewModel : BaseObservable() {

    private var licence: LicenceModel? = null

    /**
     * Name, type and link each take one line, and a blank line then separates them from the
     * licence text.
     */
    val text: String?
        get() = licence?.let { "${it.name}\n${it.type}\n${it.link}\n\n${it.licenceText}" }

    fun setLicence(licenceModel: LicenceModel) {
        licence = licenceModel
        notifyPropertyChanged(TEXT)
    }

    private companion object {
        /** The binding id of the text property, as the licence bindings read it. */
        const val TEXT = 3
    }
}
