/*
 * For each emitted Long, rebuilds the feature flag list from the view model's current entries,
 * keeping flag and title and taking the third value from isInMask. If there is no current list, an
 * empty list is published.
 */
package devoptions

import chat.message.isInMask
import debug.model.FeatureFlagCompose

import kotlinx.coroutines.flow.FlowCollector

internal class LogFileDateCollector(private val viewModel: DevOptionsActivityViewModel) :
    FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        val list = mutableListOf<FeatureFlagCompose>()
        viewModel.logFiles.value
            ?.forEach { list.add(FeatureFlagCompose(it.featureFlag, it.title, it.featureFlag.isInMask(value))) }
        viewModel.logFilesState.value = list
    }
}
