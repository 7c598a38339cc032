/*
 * Snapshot of one pointer in an input event, giving its screen and local positions, pressed state,
 * device type, intermediate samples and scroll, with value equality from the data class.
 */
package app.input

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.HistoricalChange
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType

@OptIn(ExperimentalComposeUiApi::class)
internal data class PointerInputEventData constructor(val id: PointerId, val uptime: Long,
        val positionOnScreen: Offset, val position: Offset, val down: Boolean, val type: PointerType,
        val issuesEnterExit: Boolean, val historical: List<HistoricalChange>, val scrollDelta: Offset)
