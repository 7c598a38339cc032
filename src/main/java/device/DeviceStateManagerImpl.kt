/*
 * Turns feature events into bit changes on a Long mask and stores the mask on the profile.
 * applyFeature and applyFeatures store exactly the flags they are given.
 */
package device

import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent
import com.zenvavan.glocomgo.pw.events.FeaturesEvent
import com.zenvavan.glocomgo.pw.model.Profile

class DeviceStateManagerImpl : DeviceStateManager {

    override fun mergeFeature(flags: Long, event: FeatureUpdatedEvent): Long =
        set(flags, event.id, event.isEnabled)

    override fun applyFeature(profile: Profile, event: FeatureUpdatedEvent, flags: Long) {
        profile.setFeatureFlags(flags)
    }

    override fun toFlags(event: FeaturesEvent): Long {
        // Bits 0 to 62 start set and the sign bit starts clear.
        var flags = Long.MAX_VALUE
        for (flag in event.flags) {
            flags = set(flags, flag.id, flag.enabled)
        }
        return flags
    }

    override fun normalizeFlags(flags: Long): Long = flags and Long.MAX_VALUE

    override fun applyFeatures(profile: Profile, event: FeaturesEvent, flags: Long) {
        profile.setFeatureFlags(flags)
    }

    private fun set(flags: Long, id: Int, enabled: Boolean): Long {
        // ids start at 1; an id outside 1..63 has no bit
        if (id < 1 || id > 63) return flags
        // Id 3 gives bit 1L shl 2 = 4: enabling it turns 0b011 into 0b111, and disabling clears it
        // again.
        val bit = 1L shl (id - 1)
        return if (enabled) flags or bit else flags and bit.inv()
    }
}
