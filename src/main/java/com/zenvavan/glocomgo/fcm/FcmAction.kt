/*
 * Four lifecycle actions, each tied to a fixed integer code that value maps to a lowercase name.
 */
package com.zenvavan.glocomgo.fcm

enum class FcmAction(private val code: Int) {
    START(0),
    STOP(1),
    RESUME(2),
    PAUSE(3);

    val value: String?
        get() {
            // Every constant has a code from 0 to 3, so the null branch is reached only by a
            // constant given some other code.
            when (code) {
                0 -> return "start"
                1 -> return "stop"
                2 -> return "resume"
                3 -> return "pause"
                else -> return null
            }
        }

    companion object
}
