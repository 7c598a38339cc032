package phone.settings

/**
 * The activity hosting the phone settings screens (PhoneSettingsActivity).
 */
interface PhoneSettingsHost {
    /** Shows the dialer's contact sources screen. */
    fun openSourcesScreen()
}
