package dispatch

import ij.g_2

import zj.d1_2
import zj.h2_2
import zj.v0_2

/**
 * Base dispatcher for coroutines that run through an Android [android.os.Handler].
 */
internal sealed class HandlerDispatcher : h2_2(), v0_2
{

    public abstract fun immediate(): HandlerDispatcher

    // Delayed scheduling is delegated to the base class unchanged.
    override fun I(
        timeMillis: Long,
        block: Runnable,
        context: g_2
    ): d1_2
    {
        return super.I(timeMillis, block, context)
    }
}
