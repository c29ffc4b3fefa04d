/*
 * Runs a three-step connection check and prints one line per step into the result label. Each tap
 * of the test button resets the label and starts the first fetch through a NetworkFragment. Each
 * fetch's outcome arrives in showError, which appends that step's line and then calls runTest for
 * the next step, so the NetworkListener callbacks drive the whole chain. onStateChanged sets
 * failureReported, which showError reads to choose what to print. The loading flag is set by
 * runTest and cleared when a result arrives or the fetch is cancelled, and it lets Back cancel a
 * running fetch instead of closing the screen.
 */
package corp.logistics.matrix.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import model.ResponseModel
import app.net.AndroidApplication
import app.net.LayoutResIds
import app.net.NetworkFragment
import app.net.NetworkListener
import app.net.CoreUtils
import app.net.ViewResIds

class ConnectionTestActivity : AppCompatActivity(), NetworkListener {

    companion object

    private lateinit var networkFragment: NetworkFragment
    private var failureReported: Boolean = false
    private var loading: Boolean = false
    private var testUrl: String = ""
    private var currentStep: String = ""

    /**
     * Parses the response body as JSON into ResponseModel and prefixes its serverTime. A body that
     * can't be parsed throws, and showError's catch turns that into a "Connection Failed" message.
     */
    private fun formatServerTime(s: String): String {
        val gson = CoreUtils.createGson()
        val responseModel: ResponseModel = gson.fromJson(s, ResponseModel::class.java)
        return "Acme Server Date/UTC Time: " + responseModel.serverTime
    }

    /**
     * Shows the spinner and hides the HTML error view before fetching, and onComplete hides the
     * spinner again. The outcome comes back through the listener callbacks, not as a return value.
     */
    private fun runTest(url: String) {
        loading = true
        findViewById<ProgressBar>(ViewResIds.progressBar).visibility = View.VISIBLE
        findViewById<WebView>(ViewResIds.webError).visibility = View.INVISIBLE

        networkFragment.setUrl(url)
        networkFragment.fetchData(null)
    }

    override fun showError(result: String) {
        // The fetch has ended, whatever it brought; the next step's runTest sets loading again.
        loading = false
        try {
            val tv: TextView = findViewById(ViewResIds.lblResult)
            var buffer = tv.text.toString()

            // On failure the raw result is printed as it stands. On success only the "Matrix:"
            // step shows the parsed server time, and the other steps print "OK"; for example, a
            // passing first step appends "Google: OK".
            val passed = when {
                failureReported -> {
                    result
                }
                currentStep == "Matrix:" -> {
                    formatServerTime(result)
                }
                else -> {
                    "OK"
                }
            }

            buffer += "$currentStep $passed\n"

            tv.text = buffer

            // "Google:" leads to "Store:", and "Store:" leads to "Matrix:" with testUrl. After
            // "Matrix:" no case matches, so the run stops there. A failed step still advances,
            // because failureReported only changes the printed text.
            when (currentStep) {
                "Google:" -> {
                    currentStep = "Store:"
                    runTest("https://deployment.example")
                }
                "Store:" -> {
                    currentStep = "Matrix:"
                    runTest(testUrl)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A result containing "html" is rendered in the WebView, and the label shows only
            // "Connection Failed". Any other result goes into the label together with the
            // exception message. Either way the whole label is replaced, earlier step lines are
            // lost, and no further step runs.
            val filteredResult: String = if (result.contains("html")) {
                val wv: WebView = findViewById(ViewResIds.webError)
                wv.visibility = View.VISIBLE
                wv.loadData(result, "text/html", "utf-8")
                "Connection Failed"
            } else {
                "Connection Failed\n$result\n\nException Message:\n${e.message}"
            }

            findViewById<TextView>(ViewResIds.lblResult).text = filteredResult

            AndroidApplication.getInstance()
        }
    }

    override fun onBackPressed() {
        // Back during a fetch only cancels it. The activity stays open until the next Back.
        if (loading) {
            networkFragment.cancelTask()
            loading = false
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResIds.activityConnectionTest)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The "testUrl" extra is required; `!!` throws if the starting intent lacks it.
        testUrl = intent.getStringExtra("testUrl")!!

        // Create the NetworkFragment
        networkFragment = NetworkFragment.attachTask(
                supportFragmentManager,
                "https://www.google.com"
        )

        val test: Button = findViewById(ViewResIds.btnTest)

        // Each tap restarts at the first step with a cleared label and a reset failure flag, so
        // nothing from a previous run carries over.
        test.setOnClickListener {
            val tv: TextView = findViewById(ViewResIds.lblResult)
            tv.text = ""
            currentStep = "Google:"
            failureReported = false
            runTest("https://www.google.com")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed, so it also cancels a running fetch
        // before it can leave the screen.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onStateChanged(state: Int, progress: Int) {
        // This is overwritten on every state update, so the last state reported before showError
        // decides whether the step counts as failed.
        failureReported = state == NetworkListener.Codes.FAILURE
    }

    override fun onComplete() {
        findViewById<ProgressBar>(ViewResIds.progressBar).visibility = View.INVISIBLE
    }

    override fun getNetworkInfo(): NetworkInfo? {
        // Returns null when no network is active.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo
    }
}
