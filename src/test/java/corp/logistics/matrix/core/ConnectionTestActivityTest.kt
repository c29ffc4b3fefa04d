/*
 * Drives ConnectionTestActivity under Robolectric. The test button runs three checks and writes
 * one line per check into lblResult. The tests compare that text for a working server, no network,
 * bad Matrix answers and a cancelled fetch. The activity takes its Matrix address from the testUrl
 * extra, and a MatrixServer on port 443 stays up for every test.
 */
package corp.logistics.matrix.core

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.net.AndroidApplication
import app.net.ViewResIds
import matrix.MatrixServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.TestServer
import testing.reply
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class ConnectionTestActivityTest {
    // www.google.com and deployment.example reach this stand-in through the test hosts file.
    private val publicHosts = MatrixServer.start(443, true)

    /**
     * Each test instance starts its own port-443 server, so it must be stopped after each test for
     * the next one to bind the port.
     */
    @After
    fun stop() = publicHosts.stop(0)

    /**
     * Starts the activity through its full lifecycle with testUrl in the intent.
     */
    private fun start(testUrl: String): ActivityController<ConnectionTestActivity> =
        Robolectric.buildActivity(ConnectionTestActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ConnectionTestActivity::class.java).putExtra("testUrl", testUrl)).setup()

    private fun ConnectionTestActivity.label() = findViewById<TextView>(ViewResIds.lblResult).text.toString()

    /**
     * Runs one tap against a TestServer with the given handler and waits until the label shows a
     * Matrix line or a failure. The server closes only after the label is final.
     */
    private fun runAgainst(answer: (com.sun.net.httpserver.HttpExchange) -> Unit): ConnectionTestActivity {
        TestServer(handler = answer).use { server ->
            val activity = start(server.url).get()
            activity.findViewById<Button>(ViewResIds.btnTest).performClick()
            waitFor { activity.label().contains("Matrix:") || activity.label().startsWith("Connection Failed") }
            return activity
        }
    }

    @Test
    fun testTapRunsTheThreeFetchesAgainstTheMatrixServer() {
        val matrix = MatrixServer.start(0, false)
        try {
            val activity = start("http://localhost:${matrix.address.port}/").get()
            assertNotNull(activity.supportActionBar)
            // The running Application is the one getInstance answers, so its onCreate ran before
            // the activity started.
            assertSame(activity.application, AndroidApplication.getInstance())
            activity.findViewById<Button>(ViewResIds.btnTest).performClick()
            waitFor { activity.label().contains("Matrix:") }
            val lines = activity.label().lines()
            assertEquals("Google: OK", lines[0])
            assertEquals("Store: OK", lines[1])
            // The Matrix line ends with the server's serverTime, which must be an ISO date-time to
            // the second.
            assertTrue(lines[2], lines[2].matches(Regex("Matrix: Acme Server Date/UTC Time: \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d")))
            // The progress bar is hidden again once all three checks have finished.
            assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(ViewResIds.progressBar).visibility)
        } finally {
            matrix.stop(0)
        }
    }

    @Test
    fun noConnectionGivesNoConnectionLines() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = start("http://localhost:1/").get()
        activity.findViewById<Button>(ViewResIds.btnTest).performClick()
        // Checked right after the click with no waiting, so with no network all three lines appear
        // at once.
        assertEquals("Google: No Connection\nStore: No Connection\nMatrix: No Connection\n", activity.label())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedMatrixAnswersShowConnectionFailed() {
        // An HTML answer is shown in the webError view, and the label says only Connection Failed.
        val html = runAgainst { it.reply(200, "<html><body>Down</body></html>") }
        assertEquals("Connection Failed", html.label())
        assertEquals(View.VISIBLE, html.findViewById<WebView>(ViewResIds.webError).visibility)

        val text = runAgainst { it.reply(200, "Service Unavailable") }
        // A plain-text answer goes into the label after Connection Failed, followed by an
        // exception message, and webError stays hidden.
        assertTrue(text.label(), text.label().startsWith("Connection Failed\nService Unavailable\n\nException Message:\n"))
        assertEquals(View.INVISIBLE, text.findViewById<WebView>(ViewResIds.webError).visibility)
        text.onBackPressed()
        assertTrue(text.isFinishing)

        val refused = runAgainst { it.reply(401, "") }
        // A 401 answer is reported as an invalid username or password.
        assertTrue(refused.label(), refused.label().startsWith("Connection Failed\nInvalid username/password\n"))
    }

    @Test
    fun backDuringAFetchCancelsItAndUpGoesBack() {
        val controller = start("http://localhost:1/")
        val activity = controller.get()
        activity.findViewById<Button>(ViewResIds.btnTest).performClick()
        // Back during a running fetch cancels the fetch instead of closing the screen. The label
        // stays empty, and a second back then finishes the activity.
        activity.onBackPressed()
        // Gives the cancelled fetch time to end on its thread before the main looper runs anything
        // it posted.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals("", activity.label())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val idle = start("http://localhost:1/").get()
        // Up in the action bar finishes the screen, as back does when no fetch runs.
        shadowOf(idle).clickMenuItem(android.R.id.home)
        assertTrue(idle.isFinishing)
    }
}
