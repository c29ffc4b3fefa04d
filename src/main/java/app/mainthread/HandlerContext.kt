/*
 * Runs coroutines by posting them to a Handler, so they execute on that handler's looper thread.
 * The plain form always posts. The immediate form skips the post when the caller is already on
 * that looper. Delays become delayed posts, and cancelling them takes the posts back off the
 * queue.
 */
package app.mainthread

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Runs coroutines on the handler's looper. The immediate form runs at once when already on that
 * looper.
 */
class HandlerContext(private val handler: Handler, private val invokeImmediately: Boolean = false) : MainDispatcherBase() {

    /**
     * On a plain context, each read builds a new immediate instance over the same handler.
     */
    override val immediate: MainCoroutineDispatcher
        get() = if (invokeImmediately) this else HandlerContext(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { continuation.resume(Unit) }
        handler.postDelayed(block, timeMillis)
        // Without this removal, a cancelled delay would still resume the continuation when the
        // callback fires.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
