/*
 * Value pair passed when a chat starts a meeting; default asks for an instant meeting with
 * duration 0.
 */
package options

/**
 * How a meeting started from a chat is created: its type (2 = instant: created, started and joined at once)
 * and its duration in minutes.
 */
data class MeetingOptions(val type: Int, val duration: Int) {
    companion object {
        val default = MeetingOptions(2, 0)
    }
}
