/*
 * Exposes FlowCollector.emit as a suspend function value that takes the collector and the value.
 */
package flow

import kotlinx.coroutines.flow.FlowCollector

internal val emitRef: suspend (FlowCollector<Any?>, Any?) -> Unit = FlowCollector<Any?>::emit
