package keytone

/**
 * Plays the tone of a dialer key. KeyTonePlayer is the implementation.
 */
interface KeyToneListener {

    /** @param keyCode the KeyEvent code of the key pressed (0-9, star, pound) */
    fun onKeyTone(keyCode: Int)
}
