package updater

import android.app.DownloadManager
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.DartSide
import testing.finishDownload

/**
 * Does the Flutter host's part for the updater plug-in on the engine stand-in (see README); not
 * part of the test run. Robolectric stands for the device and its download manager.
 */
@RunWith(RobolectricTestRunner::class)
class UpdaterLauncher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val engine = FlutterEngine(app)
        engine.addPlugin(UpdaterPlugin())
        val dart = DartSide(engine, "updater")
        for (method in listOf("getVersion", "getVersionCode", "has64BitSupport")) println("$method -> ${dart.call(method)}")
        // The url is only a path; the enqueued request printed below shows the full address, and
        // code 2 gives the file name Matrix2.apk.
        val update = mapOf("url" to "/apps/matrix.apk", "code" to 2, "app" to "Matrix", "version" to "2.0")
        println("downloadUpdate $update -> ${dart.call("downloadUpdate", update)}")

        // The device finishes the download and announces it.
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Request 0 exists only if downloadUpdate enqueued one; an update already in the downloads
        // folder is installed without one.
        println("enqueued: " + manager.getRequest(0).let { shadowOf(it).uri.toString() + " to " + shadowOf(it).destination })
        // Id 0 is the single download enqueued above.
        finishDownload(app, 0, DownloadManager.STATUS_SUCCESSFUL)
        println("sent back: ${dart.sent}")
        // This is null when nothing was started, for example after a failed download, and then
        // reading data would throw.
        val install = shadowOf(app).nextStartedActivity
        println("install intent: $install data=${install.data}")
    }
}
