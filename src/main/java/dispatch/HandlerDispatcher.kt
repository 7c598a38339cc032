/*
 * A sealed base for dispatchers that act as the main coroutine dispatcher and also schedule
 * delays; subclasses supply an immediate variant, and timeouts go to the inherited Delay default.
 */
package dispatch

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base dispatcher for coroutines that run through an Android [android.os.Handler].
 */
@OptIn(InternalCoroutinesApi::class)
internal sealed class HandlerDispatcher : MainCoroutineDispatcher(), Delay
{

    public abstract fun immediate(): HandlerDispatcher

    // Passes all three arguments unchanged to the Delay interface's default implementation.
    override fun invokeOnTimeout(
        timeMillis: Long,
        block: Runnable,
        context: CoroutineContext
    ): DisposableHandle
    {
        return super.invokeOnTimeout(timeMillis, block, context)
    }
}
