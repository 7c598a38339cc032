package app.util

/**
 * Wrapper class for interface/functions to return result of operation
 */
sealed class Outcome<out T>(val value: T? = null, val message: String? = null) {

    /**
     * A success never carries a message.
     */
    class Success<out T>(value: T) : Outcome<T>(value, null)

    class Failure<out T>(message: String, value: T? = null) : Outcome<T>(value, message)

    /**
     * The flag is ignored, so an idle outcome has neither a value nor a message.
     */
    class Idle<out T>(flag: Boolean) : Outcome<T>(null, null)
}
