/*
 * Builds the main-thread dispatcher from a Handler on the main Looper. createHandler chooses how
 * to create an async Handler for the API level.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatchers {

    /**
     * Null instead of a thrown error when the Handler or HandlerContext cannot be built.
     */
    @JvmField
    val main: MainDispatcherBase? = try {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    } catch (e: Throwable) {
        null
    }

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    fun createHandler(mainLooper: Looper, async: Boolean): Handler {
        return if (async) {
            // API 28 and up reach Handler.createAsync by reflection; older levels try the
            // three-argument constructor with async set to true.
            if (Build.VERSION.SDK_INT >= 28) {
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null,
                    mainLooper) as Handler
            } else {
                try {
                    Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java).newInstance(mainLooper, null, true)
                } catch (e: NoSuchMethodException) {
                    // Hidden constructor absent. Fall back to non-async constructor.
                    Handler(mainLooper)
                }
            }
        } else {
            Handler(mainLooper)
        }
    }
}
