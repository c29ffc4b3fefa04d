package corp.logistics.matrix.core

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import app.net.ViewResIds
import matrix.MatrixServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.waitFor

/**
 * Starts the connection test screen as its user does (see README), with the Matrix stand-in at
 * testUrl; not part of the test run. Robolectric stands for the device.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionTestLauncher {
    @Test
    fun run() {
        // The hosts file sends www.google.com and deployment.example to this stand-in on 127.0.0.1:443.
        val publicHosts = MatrixServer.start(443, true)
        // Port 0 picks a free port, which is put into testUrl below.
        val matrix = MatrixServer.start(0, false)
        val intent = Intent(RuntimeEnvironment.getApplication(), ConnectionTestActivity::class.java)
            .putExtra("testUrl", "http://localhost:${matrix.address.port}/")
        val activity = Robolectric.buildActivity(ConnectionTestActivity::class.java, intent).setup().get()
        val label = activity.findViewById<TextView>(ViewResIds.lblResult)
        activity.findViewById<Button>(ViewResIds.btnTest).performClick()
        // Ends on the Matrix line or a failure; waitFor throws after 20 s.
        waitFor { label.text.contains("Matrix:") || label.text.startsWith("Connection Failed") }
        // Prints the outcome instead of asserting it, for a person to read.
        println(label.text)
        println("webError visible: " + (activity.findViewById<WebView>(ViewResIds.webError).visibility == View.VISIBLE))
        // Both servers are stopped so that port 443 is free for the next run.
        matrix.stop(0)
        publicHosts.stop(0)
    }
}
