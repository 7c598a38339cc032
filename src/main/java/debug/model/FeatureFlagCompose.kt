/*
 * Builds one debug toggle entry per MessageType, marking each entry enabled when its type is set
 * in a given bit mask.
 */
package debug.model

import chat.message.MessageType
import chat.message.isInMask
import chat.message.toDisplayName

data class FeatureFlagCompose(
    val featureFlag: MessageType,
    val title: String,
    val isEnabled: Boolean,
) {
    companion object {
        /**
         * Entries follow the order of MessageType.values(), and no type is filtered out.
         */
        fun buildAllFlags(mask: Long): List<FeatureFlagCompose> {
            val newList = mutableListOf<FeatureFlagCompose>()
            MessageType.values().forEach {
                newList.add(
                    FeatureFlagCompose(
                        it,
                        it.toDisplayName(),
                        it.isInMask(mask)
                    )
                )
            }
            return newList
        }
    }
}
