/*
 * Provides a coroutine dispatcher for the main looper, backed by an asynchronous Handler whose
 * messages are not held back by synchronization barriers. createHandler builds that Handler
 * through reflection when it can and falls back to a plain Handler otherwise. handler is null if
 * creating it throws.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.lang.reflect.Constructor
import java.lang.reflect.Method

object MainHandler {

    /**
     * Built once when the object is first used. Any Throwable is swallowed, so callers must handle
     * null.
     */
    val handler: HandlerDispatcher? = try {
        createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
    } catch (ignore: Throwable) {
        null
    }

    @Volatile
    private var choreographer: Choreographer? = null

    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            // From API 28, the static Handler.createAsync is looked up and invoked reflectively.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val method: Method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                val returnedValue: Any? = method.invoke(null, looper)
                return returnedValue as Handler
            }
            try {
                // Below API 28, this three-argument constructor passes true as the async flag. If
                // it is absent, control falls through to a plain, synchronous Handler.
                val constructor: Constructor<Handler> = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                return constructor.newInstance(looper, null, true)
            } catch (ignore: NoSuchMethodException) {
                // Constructor not available, fall back to a plain handler.
            }
        }
        return Handler(looper)
    }
}
