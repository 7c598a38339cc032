/*
 * Plain mutable holder of a session timestamp and text fields, with the non-null note and label
 * defaulting to empty.
 */
package app.chat

class SessionDetails {

    var timestamp: Long = 0
    var note: String = ""
    var title: String? = null
    var label: String = ""
    var name: String? = null
    var subject: String? = null

    // The value is not stored.
    fun setDuration(duration: Long) {

    }

    companion object
}
