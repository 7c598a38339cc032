package app.phone

/**
 * What the dialer asks of the device: whether a call can be placed now, and whether the device
 * is a phone that can take a callback. PhoneUtilsImpl is the implementation.
 */
interface PhoneUtils {

    /** True while a network connection is up. */
    fun isReady(): Boolean

    /** True when the device has telephony, so a callback can ring it. */
    fun isAllowed(): Boolean
}
