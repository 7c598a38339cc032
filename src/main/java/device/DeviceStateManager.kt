package device

import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent
import com.zenvavan.glocomgo.pw.events.FeaturesEvent
import com.zenvavan.glocomgo.pw.model.Profile

/**
 * The server's feature switches as one Long mask: feature id n is bit n-1, as isInMask reads it.
 * DeviceStateManagerImpl is the implementation.
 */
interface DeviceStateManager {

    /** The mask with the one feature of the event switched on or off. */
    fun mergeFeature(flags: Long, event: FeatureUpdatedEvent): Long

    /** Stores the mask after a single feature changed. */
    fun applyFeature(profile: Profile, event: FeatureUpdatedEvent, flags: Long)

    /** The mask the server's full feature list gives; features it does not list stay on. */
    fun toFlags(event: FeaturesEvent): Long

    /** Keeps the mask a valid one (the sign bit is never a feature). */
    fun normalizeFlags(flags: Long): Long

    /** Stores the mask after the full feature list arrived. */
    fun applyFeatures(profile: Profile, event: FeaturesEvent, flags: Long)
}
