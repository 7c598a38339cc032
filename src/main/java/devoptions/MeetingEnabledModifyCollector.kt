/*
 * Copies each Boolean from the meeting enabled modify flow into the view model's
 * meetingEnabledModify state, which toggleMeetingEnabledModify reads.
 */
package devoptions

import kotlinx.coroutines.flow.FlowCollector

internal class MeetingEnabledModifyCollector(private val viewModel: DevOptionsActivityViewModel) :
    FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        viewModel.setMeetingEnabledModify(value)
    }
}
