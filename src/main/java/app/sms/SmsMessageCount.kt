/*
 * Works out how many SMS messages a text needs and how many characters remain in the last one.
 * countText picks an encoding by checking the text against two character sets and adds one per
 * extension character. It then chooses a single-message or per-part limit from ENCODING_LIMITS and
 * stores length, maxLength and numberOfMessages. remainingChars and isWithinLimit read those
 * stored values, so they are only current after countText.
 */
package app.sms

import com.zenvavan.glocomgo.ui.sms.SmsEncoding

data class SmsMessageCount(
    var length: Int = 0,
    var maxLength: Int = 160,
    var numberOfMessages: Int = 0
) {
    companion object {
        /**
         * The first value is the limit for a single message and the second is the per-part limit
         * used once the text is longer than the first.
         */
        private val ENCODING_LIMITS = hashMapOf(
            SmsEncoding.GSM_7BIT to arrayOf(160, 153),
            SmsEncoding.GSM_7BIT_EX to arrayOf(160, 153),
            SmsEncoding.UTF_16 to arrayOf(70, 67)
        )
    }

    /**
     * Example: 200 GSM characters with maxLength 153 leaves 200 % 153 = 47, so 106 remain; 306
     * characters fill the parts exactly and give 0; length 0 gives the full maxLength.
     */
    val remainingChars: Int
        get() {
            val maxLength = if (length % maxLength > 0) {
                maxLength - length % maxLength
            } else {
                if (length > 0) {
                    0
                } else {
                    maxLength
                }
            }
            return maxLength
        }

    /**
     * Whether the text fits in at most four messages.
     */
    val isWithinLimit: Boolean
        get() = numberOfMessages <= 4

    fun countText(text: String) {
        val string = text.toString()
        var length = string.length

        var encoding: SmsEncoding
        // Empty text and text made only of the first listed set count as GSM_7BIT; adding the
        // bracket, brace and other extra characters gives GSM_7BIT_EX, and anything else falls
        // back to UTF_16.
        if (string.matches("""^[@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà]*$""".toRegex()) || length == 0) {

            encoding = SmsEncoding.GSM_7BIT
        } else if (string.matches("""^[@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà\^\{\}\\\[\~\]\|\€]*$""".toRegex())) {
            encoding = SmsEncoding.GSM_7BIT_EX
        } else {
            encoding = SmsEncoding.UTF_16
        }

        if (encoding == SmsEncoding.GSM_7BIT_EX) {
            // Each extension character counts twice, so "a{b" is length 4 rather than 3.
            length += """[\~\^\|\\\{\}\[\]\€]""".toRegex().findAll(string).count()
        }

        val limits = ENCODING_LIMITS[encoding]!!
        // Example: 200 GSM characters exceed 160, so maxLength is 153, 200 / 153 gives 1 and the
        // remainder of 47 makes it 2 messages.
        maxLength = if (length > limits[0]) limits[1] else limits[0]
        this.numberOfMessages = length / maxLength

        this.length = length
        if (length % maxLength > 0) {
            this.numberOfMessages = this.numberOfMessages + 1
        }
    }
}
