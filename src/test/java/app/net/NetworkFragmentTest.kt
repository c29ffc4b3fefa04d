/*
 * Tests NetworkFragment against a local TestServer. attachTask must reuse a fragment already in
 * the FragmentManager. fetchData must post JSON and report through the hosting activity's
 * NetworkListener callbacks. A fetch started before the activity is recreated must report to the
 * new activity.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.TestServer
import testing.reply
import testing.waitFor
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class NetworkFragmentTest {

    /**
     * Records each listener callback in order so the tests can compare the whole call list.
     */
    class Host : FragmentActivity(), NetworkListener {
        val calls = mutableListOf<String>()
        override fun onStateChanged(state: Int, progress: Int) { calls += "state $state" }
        override fun showError(message: String) { calls += message }
        override fun onComplete() { calls += "complete" }
        override fun getNetworkInfo(): NetworkInfo? =
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    }

    @Test
    fun fetchDataWithJsonPostsItAndHandsTheAnswerToTheListener() {
        TestServer { it.reply(200, "{\"accepted\":true}") }.use { server ->
            val host = Robolectric.buildActivity(Host::class.java).setup().get()
            val fragment = NetworkFragment.attachTask(host.supportFragmentManager, server.url)
            host.supportFragmentManager.executePendingTransactions()
            // A second attach with another URL returns the fragment already in the manager.
            assertSame(fragment, NetworkFragment.attachTask(host.supportFragmentManager, "http://localhost:1/"))

            fragment.fetchData("{\"id\":7}")
            // Two calls are expected: onComplete first, then the answer body, which arrives
            // through showError.
            waitFor { host.calls.size == 2 }
            assertEquals(listOf("complete", "{\"accepted\":true}"), host.calls)
            val request = server.received.take()
            assertEquals("POST", request.method)
            assertEquals(listOf("application/json"), request.headers["Content-type"])
            assertEquals("{\"id\":7}", String(request.body))
        }
    }

    @Test
    fun aFetchRunningWhileTheActivityIsRecreatedAnswersTheNewOne() {
        val answer = CountDownLatch(1)
        // The handler blocks on the latch, so the request stays open across the recreation.
        TestServer { answer.await(); it.reply(200, "late") }.use { server ->
            val controller = Robolectric.buildActivity(Host::class.java).setup()
            val fragment = NetworkFragment.attachTask(controller.get().supportFragmentManager, server.url)
            controller.get().supportFragmentManager.executePendingTransactions()
            fragment.fetchData(null)
            // Taking the recorded request proves the fetch reached the server before recreation
            // starts.
            server.received.take()
            controller.recreate()
            answer.countDown()
            waitFor { controller.get().calls.size == 2 }
            // Both callbacks land on the recreated activity, which controller.get now returns.
            assertEquals(listOf("complete", "late"), controller.get().calls)
        }
    }
}
