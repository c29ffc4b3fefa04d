/*
 * Tests MainDispatchers.main and createHandler on Robolectric's paused main looper, whose clock
 * the tests move forward by hand. It also tests the coroutine helpers EmitFunctionHolder and
 * ExceptionContext. Delays are checked to the millisecond by idling the shadow looper for exact
 * durations, so no real time passes.
 */
package app.mainthread

import android.os.Handler
import android.os.Looper
import app.coroutine.EmitFunctionHolder
import app.coroutine.ExceptionContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainDispatchersTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun mainRunsCoroutinesOnTheMainLooperWithDelay() {
        val steps = mutableListOf<String>()
        // Launching from another thread shows that dispatch posts to the main looper. Nothing runs
        // until the looper is idled, and then the body records the main thread's name.
        val starter = Thread { CoroutineScope(MainDispatchers.main!!).launch {
            steps += Thread.currentThread().name
            delay(1000)
            steps += "resumed"
        } }
        starter.start()
        starter.join()
        looper.idle()
        assertEquals(listOf(Looper.getMainLooper().thread.name), steps)
        // After 999 ms the 1000 ms delay is still pending; one more millisecond releases it.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(1, steps.size)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals("resumed", steps[1])
    }

    @Test
    fun cancellingADelayRemovesItsCallback() {
        val job = CoroutineScope(MainDispatchers.main!!).launch { delay(5000) }
        looper.idle()
        // nextScheduledTaskTime is an absolute uptime, so subtracting the current uptime leaves
        // the 5000 ms delay.
        assertEquals(Duration.ofMillis(5000), looper.nextScheduledTaskTime - Duration.ofMillis(android.os.SystemClock.uptimeMillis()))
        job.cancel()
        looper.idle()
        assertTrue(job.isCancelled)
        // Cancelling removed the delayed callback, so no task is queued and the next scheduled
        // time reads zero.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun createHandlerIsAsyncOnlyWhenAsked() {
        // Reads Handler's private mAsynchronous field by reflection to see whether createHandler
        // asked for asynchronous messages.
        val async = Handler::class.java.getDeclaredField("mAsynchronous").apply { isAccessible = true }
        assertTrue(async.get(MainDispatchers.createHandler(Looper.getMainLooper(), true)) as Boolean)
        assertFalse(async.get(MainDispatchers.createHandler(Looper.getMainLooper(), false)) as Boolean)
    }

    @Test
    fun coroutineHelpersEmitAndDelegate() {
        val values = mutableListOf<Any?>()
        // The emit helper passes the value to the collector and returns Unit when the collector
        // does not suspend.
        val result = EmitFunctionHolder.emitFunction(FlowCollector { values += it }, "fix", Continuation(EmptyCoroutineContext) {})
        assertEquals(listOf("fix"), values)
        assertEquals(Unit, result)

        val delegate = CoroutineName("gps") + Job()
        val error = IllegalStateException("lost")
        val context = ExceptionContext(error, delegate)
        assertSame(error, context.throwable)
        assertSame(delegate[CoroutineName], context[CoroutineName])
        // fold visits only the delegate's name and job, giving 2, so ExceptionContext contributes
        // no element of its own.
        assertEquals(2, context.fold(0) { count, _ -> count + 1 })
        assertEquals(delegate.minusKey(Job), context.minusKey(Job))
        assertEquals(delegate + Dispatchers.Unconfined, context + Dispatchers.Unconfined)
    }
}
