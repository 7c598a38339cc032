package com.zenvavan.glocomgo.ui.sms

/**
 * Character set an SMS text is sent in: the GSM 7-bit default alphabet, the same with its
 * extension table (characters such as '{' or '€' that take two units), or UTF-16.
 */
enum class SmsEncoding {
    GSM_7BIT,
    GSM_7BIT_EX,
    UTF_16
}
