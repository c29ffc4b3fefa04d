/*
 * A headless fragment runs one HTTP request at a time on an AsyncTask and reports to the hosting
 * activity, which must implement NetworkListener. The fragment is retained across activity
 * recreation. attachTask adds the fragment once under a fixed tag, with the URL in its arguments,
 * and onCreate reads the URL back. fetchData cancels any running task before starting a new one,
 * and attach and detach rebind the task's listener so callbacks reach the current activity. The
 * task checks connectivity, sends GET or POST, and wraps the body or the exception in a Result for
 * the listener.
 */
package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class NetworkFragment(): Fragment() {
    private var listener: NetworkListener?= null
    private var task: NetworkTask?= null
    private var cache: HashMap<String, Any>? = null
    private var url: String?= null

    companion object {
        private val TAG = "NetworkFragment"
        private val URL_KEY = "UrlKey"

        fun getTag() = TAG

        /**
         * Reuses a fragment already registered under the tag, so a second call keeps the first URL
         * until setUrl changes it.
         */
        fun attachTask(fragmentManager: FragmentManager, url: String): NetworkFragment {
            var networkFragment = fragmentManager.findFragmentByTag(getTag()) as NetworkFragment?
            if (networkFragment == null) {
                networkFragment = NetworkFragment()
                val args = Bundle()
                args.putString(URL_KEY, url)
                networkFragment.arguments = args
                // Added by tag only, with no view; commit is asynchronous, so onCreate runs later.
                fragmentManager.beginTransaction().add(networkFragment, getTag()).commit()
            }
            return networkFragment
        }
    }

    fun cancelTask() {
        task?.cancel(true)
    }

    fun fetchData(requestJsonString: String?) {
        // Keeps a single task alive: the previous one is cancelled with interruption allowed
        // before the new one is created.
        cancelTask()
        task = NetworkTask(listener)
        // The url and the request body arrive as urls[0] and urls[1] in doInBackground; a null or
        // blank body means GET.
        task?.execute(url, requestJsonString)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if a non-null host context does not implement NetworkListener.
        listener = context as NetworkListener?
        // A running task reports to the activity the retained fragment is attached to now.
        task?.setListener(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and its running task when the activity is recreated; onAttach then
        // rebinds the listener.
        retainInstance = true
        url = arguments?.getString(URL_KEY)
    }

    override fun onDestroy() {
        // Cancel task when activity destroyed...
        cancelTask()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Clear reference
        listener = null
        // The task keeps running but has no one to report to until another activity attaches.
        task?.setListener(null)
    }

    fun clearCache() {
        cache?.clear()
    }

    fun setUrl(url: String) {
        this.url = url
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private inner class NetworkTask: AsyncTask<String, Int, NetworkTask.Result> {
        private var listener: NetworkListener? = null

        constructor(listener: NetworkListener?) {
            setListener(listener)
        }

        private fun fetchResponse(url: URL, requestString: String?, isSecured: Boolean): String? {
            var response: String?
            var connection: HttpURLConnection? = null
            try {
                // HTTPS is used when doInBackground found an https scheme, and those connections
                // get CustomSSLSocketFactory.
                connection = if (isSecured) url.openConnection() as HttpsURLConnection else url.openConnection() as HttpURLConnection
                if (isSecured) {
                    (connection as HttpsURLConnection).sslSocketFactory = CustomSSLSocketFactory()
                }
                // Ten-second limits for connecting and for reading.
                connection.readTimeout = 10000
                connection.connectTimeout = 10000
                connection.doInput = true
                // POST needs doOutput set before the output stream is opened; the body is written
                // as UTF-8 JSON.
                if (requestString.isNullOrBlank()) {
                    connection.requestMethod = "GET"
                } else {
                    // Create Request to server and get response
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Content-type", "application/json")
                    // Send request
                    val wr = BufferedOutputStream(connection.outputStream)
                    val data: ByteArray = requestString.toByteArray(Charsets.UTF_8)
                    wr.write(data)
                    wr.flush()
                }
                AndroidApplication.getInstance()
                connection.connect()
                publishProgress(NetworkListener.Codes.SUCCESS) // callback(CONNECT_NETWORK)
                val responseCode = connection.responseCode

                response = null
                // Any status other than 200 becomes an IOException whose text onPostExecute
                // matches; for example, 401 gives "HTTP error code: 401".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP error code: $responseCode")
                }
                publishProgress(NetworkListener.Codes.SUCCESS) // callback(CONNECTED_NETWORK)
                response = connection.inputStream.bufferedReader().use { it.readText() }
                if (response != null) {
                    publishProgress(NetworkListener.Codes.SUCCESS) // callback(FINISHED_FETCHING_DATA)
                }
            } finally {
                // Disconnects on success and on failure alike.
                if (connection != null) connection.disconnect()
            }
            return response
        }

        override fun doInBackground(vararg urls: String): Result {
            var taskResult: Result? = null
            if (!isCancelled && urls.isNotEmpty()) {
                val urlString = urls[0]
                try {
                    // Fetches the address returned by WebServiceUtil.resolveInternalUrl and picks
                    // HTTPS when it starts with https in any letter case.
                    val realUrl: String = WebServiceUtil.resolveInternalUrl(activity, urlString)
                    val result: String? = fetchResponse(URL(realUrl), urls[1], realUrl.startsWith("https", true))
                    // A null body also ends up as an exception Result, with the message "No
                    // response received.".
                    taskResult = result?.let {
                        Result(it)
                    } ?: throw IOException("No response received.")
                } catch (e: Exception) {
                    // Every failure, including a non-200 status, reaches onPostExecute as a Result
                    // that holds the exception.
                    taskResult = Result(e)
                    e.printStackTrace()
                }
            }
            return taskResult!!
        }

        override fun onPostExecute(result: Result?) {
            // Results are dropped when no activity is attached at completion.
            if (result != null && listener != null) {
                listener?.onComplete()
                if (result.getException() != null && result.getException()?.message != null) {
                    // A 401 status and the follow-up request limit message both show as a
                    // credential error; any other message is shown as it is.
                    if (result.getException()?.message.equals("Too many follow-up requests: 21") || result.getException()?.message.equals("HTTP error code: 401")) {
                        listener?.showError("Invalid username/password")
                        return
                    }

                    listener?.showError(result.getException()?.message!!)
                    return
                }
                // The response body is also passed through showError.
                if (result.getValue() != null) { // computed the data
                    listener?.showError(result.getValue()!!)
                }
            }
        }

        override fun onPreExecute() {
            // Runs on the main thread before the background work. No network, no connection, or a
            // type other than Wi-Fi or mobile reports FAILURE with progress -1, shows "No
            // Connection" and cancels the task.
            if (listener != null) {
                // Check connectivity
                val networkInfo: NetworkInfo? = listener?.getNetworkInfo()
                if (networkInfo == null || !networkInfo.isConnected || (networkInfo.type != ConnectivityManager.TYPE_WIFI && networkInfo.type != ConnectivityManager.TYPE_MOBILE)) {
                    // If no connectivity, cancel the task and update the listener
                    listener?.onStateChanged(NetworkListener.Codes.FAILURE, -1)
                    listener?.showError("No Connection")
                    cancel(true)
                    AndroidApplication.getInstance()
                }
            }
        }

        /**
         * A cancelled task delivers nothing to the listener.
         */
        override fun onCancelled(result: Result?) {

        }

        fun setListener(listener: NetworkListener?) {
            this.listener = listener
        }

        /**
         * Holds either a response body or an exception, set by whichever constructor is used.
         */
        inner class Result {
            private var value: String? = null
            private var exception: Exception? = null

            constructor(resultValue: String) {
                value = resultValue
            }

            constructor(exception: Exception) {
                this.exception = exception
            }

            fun getException(): Exception? {
                return exception
            }

            fun getValue(): String? {
                return value
            }
        }
    }


}
