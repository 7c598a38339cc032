/*
 * Adapts an Android Handler to a coroutine dispatcher, so coroutines resume on the handler's
 * looper thread. Each instance built through the public constructor is paired at once with an
 * immediate twin over the same handler and name. The twin's own immediate is itself, so the
 * pairing stops after one step. Delays and timeouts are posted as delayed callbacks and removed
 * again on cancellation or disposal.
 */
package dispatch

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * A [HandlerDispatcher] that runs coroutines by posting them to [handler]. Its [immediate] twin runs a block in
 * place when the caller is already on the handler's thread.
 */
internal class HandlerContext private constructor(
    private val handler: Handler,
    private val name: String?,
    private val invokeImmediately: Boolean
) : HandlerDispatcher() {

    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    override val immediate: HandlerContext =
        if (invokeImmediately) this else HandlerContext(handler, name, true)

    override fun immediate(): HandlerDispatcher = immediate

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(block, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        handler.postDelayed(block, timeMillis)
        return DisposableHandle { handler.removeCallbacks(block) }
    }

    override fun toString(): String = name ?: handler.toString()
}
