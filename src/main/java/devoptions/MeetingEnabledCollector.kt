/*
 * Copies each Boolean from the meeting enabled flow into the view model's meetingEnabled state.
 */
package devoptions

import kotlinx.coroutines.flow.FlowCollector

internal class MeetingEnabledCollector(private val viewModel: DevOptionsActivityViewModel) :
    FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        viewModel.setMeetingEnabled(value)
    }
}
