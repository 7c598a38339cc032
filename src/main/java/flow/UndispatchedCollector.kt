/*
 * Wraps a FlowCollector so that each emitted value reaches it running in the given coroutine
 * context, switched without dispatch. It uses kotlinx.coroutines internals that the file-level
 * suppression makes reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

private class UndispatchedCollector<T>(
    collector: FlowCollector<T>,
    private val context: CoroutineContext
) : FlowCollector<T> {
    /**
     * Computed once at construction and reused for every emit.
     */
    private val threadContext = threadContextElements(context)

    private val emitAction: suspend (T) -> Unit = { collector.emit(it) }

    override suspend fun emit(value: T) {
        withContextUndispatched(context, value, threadContext, emitAction)
    }
}
