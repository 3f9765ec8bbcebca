/*
 * Creates Handler instances for a given Looper, either a plain Handler or one obtained from the
 * static createAsync factory. On first use the object also wraps an async handler for the main
 * looper in a HandlerContext.
 */
package app.threading

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Builds a context around an async main-looper handler; a failure yields null
        val mainDispatcher: HandlerDispatcher? =
            runCatching {
                HandlerContext(
                    createHandler(Looper.getMainLooper(), true),
                    null,
                    false
                )
            }.getOrNull()
    }

    fun createHandler(looper: Looper, async: Boolean): Handler {
        return if (async) {
            // Handler.createAsync is looked up reflectively
            val createAsync = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            // The null receiver works because createAsync is static; invoke returns Object, so the
            // result is cast back to Handler.
            createAsync.invoke(null, looper)
                    as Handler
        } else {
            Handler(looper)
        }
    }
}
