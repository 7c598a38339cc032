/*
 * Groups the meeting service's error strings, the Status each maps to and the Result handed back;
 * fromError is where a raw error text turns into a Status.
 */
package api

/**
 * What creating, starting and joining a meeting came to: a status, the server's error text and, once joined,
 * the url to open.
 */
object MeetingLaunch {

    /** Error texts that the meeting service answers with. */
    const val ERROR_NO_LICENSE = "no_license"
    const val ERROR_NOT_FOUND = "not_found"
    const val ERROR_NOT_PARTICIPANT = "not_participant"

    enum class Status {
        RESPONSE_SUCCESS,
        RESPONSE_NO_LICENSE,
        RESPONSE_DEFAULT_ERROR,
        RESPONSE_MEETING_NOT_FOUND;

        companion object {
            /**
             * No error at all means the meeting service gave no answer, so it counts as not found.
             */
            fun fromError(error: String?): Status = when (error) {
                // For example, null or "not_found" gives RESPONSE_MEETING_NOT_FOUND and
                // "no_license" gives RESPONSE_NO_LICENSE; every other text gives
                // RESPONSE_DEFAULT_ERROR, and RESPONSE_SUCCESS never comes from here.
                null, ERROR_NOT_FOUND -> RESPONSE_MEETING_NOT_FOUND
                ERROR_NO_LICENSE -> RESPONSE_NO_LICENSE
                else -> RESPONSE_DEFAULT_ERROR
            }
        }
    }

    data class Result(val code: Status, val message: String?, val url: String?)
}
