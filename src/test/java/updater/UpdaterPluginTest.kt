/*
 * Checks the updater plug-in through its method channel on a Robolectric application. Each test
 * attaches the plug-in to a new engine and opens a DartSide on the "updater" channel, then calls
 * methods as Dart would. It then inspects three things: the calls the plug-in sent back
 * (dart.sent), the shadow download manager's requests, and the next started activity. Downloads
 * move only when a test sets the shadow request's status and sizes, or calls finishDownload or
 * announceDownload. JUnit makes a new instance for each test, so each test gets its own engine and
 * plug-in.
 */
package updater

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.DartSide
import testing.announceDownload
import testing.finishDownload
import testing.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val plugin = UpdaterPlugin().also { engine.addPlugin(it) }
    private val dart = DartSide(engine, "updater")
    /**
     * The !! takes for granted that Robolectric supplies an external downloads directory, which is
     * where the plug-in keeps Matrix<code>.apk files.
     */
    private val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    private val update = mapOf("url" to "/apps/matrix.apk", "code" to 2, "app" to "Matrix", "version" to "2.0")

    private fun assertInstalls(file: String) {
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install opens a content URI under the provider's downloads path, not a file URI.
        assertEquals("content://corp.logistics.matrix.core.provider/downloads/$file", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun downloadUpdateDownloadsAndInstalls() {
        // An older file for code 1 must be deleted once code 2 is requested.
        File(downloads, "Matrix1.apk").writeText("old")
        assertEquals(true, dart.call("downloadUpdate", update))
        assertFalse(File(downloads, "Matrix1.apk").exists())
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://deployment.example/apps/matrix.apk", request.uri.toString())
        assertEquals("file://$downloads/Matrix2.apk", request.destination.toString())

        // A running download of 50 MB reports its share each second.
        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 50_000_000
        request.bytesSoFar = 25_000_000
        // 25,000,000 of 50,000,000 bytes gives 50. waitFor polls because progress comes from a
        // timer.
        waitFor { "updaterProgress 50" in dart.sent }
        finishDownload(app, 0, DownloadManager.STATUS_SUCCESSFUL)
        // The check compares sets because the timer may report 50 more than once.
        assertEquals(setOf("updaterProgress 50", "updaterProgress 100"), dart.sent.toSet())
        assertInstalls("Matrix2.apk")

        // The update is now at its destination, so asking again installs it at once without a download.
        File(downloads, "Matrix2.apk").writeText("new")
        dart.call("downloadUpdate", update)
        // The count is still 1, so no second download was enqueued.
        assertEquals(1, manager.requestCount)
        assertInstalls("Matrix2.apk")
    }

    @Test
    fun channelAnswersVersionsAndNothingElse() {
        assertEquals("1.0", dart.call("getVersion"))
        assertEquals(1L, dart.call("getVersionCode"))
        assertTrue(dart.call("has64BitSupport") is Boolean)
        // DartSide turns a notImplemented answer into the text "not implemented". After
        // removePlugin the channel has no handler, so getVersion gets the same answer.
        assertEquals("not implemented", dart.call("reboot"))
        engine.removePlugin(plugin)
        assertEquals("not implemented", dart.call("getVersion"))
    }

    @Test
    fun failedOrForeignDownloadsDoNotInstall() {
        dart.call("downloadUpdate", update)
        announceDownload(app, 99L)
        finishDownload(app, 0, DownloadManager.STATUS_FAILED)
        // Id 99 was never enqueued, and the real download failed. The expected order is progress
        // 100, then an updaterError with empty text, then progress 100 again, and no install
        // follows.
        assertEquals(listOf("updaterProgress 100", "updaterError ", "updaterProgress 100"), dart.sent)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
