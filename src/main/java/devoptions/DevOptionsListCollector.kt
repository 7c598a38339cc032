/*
 * Pushes every list emitted by the log files flow into the view model's devOptionsItems state,
 * replacing the previous list.
 */
package devoptions

import debug.model.LogFileInfoModel

import kotlinx.coroutines.flow.FlowCollector

internal class DevOptionsListCollector(private val viewModel: DevOptionsActivityViewModel) :
    FlowCollector<List<LogFileInfoModel>> {

    override suspend fun emit(value: List<LogFileInfoModel>) {
        viewModel.setDevOptionsItems(value)
    }
}
