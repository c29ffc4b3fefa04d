/*
 * Callbacks a host activity implements to receive task state, errors and connectivity, plus codes
 * of which only SUCCESS and FAILURE are public.
 */
package app.net

import android.net.NetworkInfo

interface NetworkListener {
    fun onStateChanged(state: Int, progress: Int)

    fun showError(message: String)

    fun getNetworkInfo(): NetworkInfo?

    fun onComplete()

    interface Codes {
        companion object {
            val SUCCESS = 0
            val FAILURE = -1
            private val PENDING = 1
            private val RUNNING = 2
            private val FINISHED = 3
        }
    }

}
