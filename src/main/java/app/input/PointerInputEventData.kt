package app.input

import app.geometry.Offset

/**
 * One pointer's state in an input event, with screen and local positions.
 */
internal data class PointerInputEventData constructor(val id: PointerId, val uptime: Long,
        val positionOnScreen: Offset, val position: Offset, val down: Boolean, val type: PointerType,
        val issuesEnterExit: Boolean, val historical: List<HistoricalChange>, val scrollDelta: Offset)
