/*
 * Three server sync modes, convertible to and from integer codes 0 to 2 and from two boolean
 * flags.
 */
package com.zenvavan.glocomgo.pw

enum class ServerSyncMode {
    LEGACY,
    NORMAL_SKIP_SRV,
    NORMAL;

    fun getCode(): Int = when (this) {
        LEGACY -> 0
        NORMAL_SKIP_SRV -> 1
        NORMAL -> 2
    }

    companion object ServerSyncModeFactory {
        /**
         * legacy takes priority, so fromFlags(true, true) gives LEGACY and skipServer matters only
         * when legacy is false.
         */
        fun fromFlags(legacy: Boolean, skipServer: Boolean) =
            if (legacy) LEGACY else (if (skipServer) NORMAL_SKIP_SRV else NORMAL)

        /**
         * Unknown codes such as 5 or -1 fall back to LEGACY, so fromCode(getCode()) always
         * round-trips but fromCode(5).getCode() gives 0.
         */
        fun fromCode(code: Int) = when (code) {
                0 -> LEGACY
                1 -> NORMAL_SKIP_SRV
                2 -> NORMAL
                else -> LEGACY
            }
    }
}
