package testing

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Plays the device's download manager: the download ends with status, then completion is announced. */
fun finishDownload(app: Application, id: Long, status: Int) {
    // The status must be set before the broadcast, so receivers see it on completion.
    shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id)).status = status
    announceDownload(app, id)
}

/**
 * Announces completion only, leaving the request's status as it is.
 */
fun announceDownload(app: Application, id: Long) {
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    // Idles the main looper so that the receivers have run before this returns.
    shadowOf(Looper.getMainLooper()).idle()
}
