/*
 * Builds Handlers that mark their messages asynchronous where the platform offers a way, and
 * creates one dispatcher on the main looper when the object loads. From API 28 it calls
 * Handler.createAsync by reflection; on earlier versions it tries the hidden constructor and
 * otherwise falls back to a plain Handler.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainThreadHandler {

    /**
     * If reflection fails inside createHandler, dispatcher is left null instead of failing object
     * initialisation.
     */
    private val dispatcher = runCatching { MainThreadDispatcher(createHandler(Looper.getMainLooper()), false) }
        .getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            return method.invoke(null, looper) as Handler
        }
        // Older platforms: look up the hidden constructor that takes an "async" flag
        val constructor: Constructor<Handler> = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.java
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }
}
