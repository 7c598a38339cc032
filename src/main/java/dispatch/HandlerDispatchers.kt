/*
 * Builds Android handlers and coroutine dispatchers over loopers. asHandler makes an asynchronous
 * Handler when asked: through Handler.createAsync on API 28 and up, through a hidden constructor
 * on API 16 to 27, and otherwise a plain Handler. mainDispatcher wraps the main looper's async
 * handler once, when the file's state is first initialised, and stays null if that throws.
 */
package dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Wraps this [Handler][android.os.Handler] in a [HandlerDispatcher] with the given [name].
 */
internal fun Handler.asCoroutineDispatcher(name: String?): HandlerDispatcher =
    HandlerContext(this, name)

@Volatile
private var choreographer: Choreographer? = null

/**
 * runCatching turns any exception, such as running without an Android main looper, into a null
 * dispatcher rather than a failed initialisation.
 */
private val mainDispatcher: HandlerDispatcher? = runCatching {
    HandlerContext(Looper.getMainLooper().asHandler(async = true))
}.getOrNull()

internal fun Looper.asHandler(async: Boolean): Handler {
    if (async && Build.VERSION.SDK_INT >= 16) {
        if (Build.VERSION.SDK_INT >= 28) {
            // createAsync is static, so it is invoked with a null receiver and the looper as its
            // only argument.
            val method = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            return method.invoke(null, this) as Handler
        }

        // Looks up the hidden (Looper, Callback, boolean) constructor, whose boolean flag requests
        // asynchronous messages.
        val defaultConstructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
            )
        } catch (ignored: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
            return Handler(this)
        }
        // A null callback and true for the async flag.
        return defaultConstructor.newInstance(this, null, true)
    }

    return Handler(this)
}
