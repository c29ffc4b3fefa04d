/*
 * Lets a Flutter app update itself on Android through a method channel named "updater": Dart can
 * ask for version details and 64-bit support, or start an update. An update request goes from
 * onMethodCall to startDownload. That method deletes the APK saved for the running version code.
 * It then either installs an APK already saved for the target code or hands the URL to the system
 * DownloadManager. enqueueDownload stores the download id, registers a completion receiver and
 * starts a polling timer, and both report back to Dart as "updaterProgress" and "updaterError"
 * calls. destination must be set by startDownload before installApk or enqueueDownload reads it.
 */
package updater

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Timer
import java.util.TimerTask

class UpdaterPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var applicationContext : Context

  /**
   * Id returned by DownloadManager.enqueue for the latest request; the receiver and the polling
   * timer both filter their queries by it, so a newer request replaces the one they follow.
   */
  private var downloadId : Long = 0
  /**
   * Absolute path of the target APK; as a lateinit field, reading it before the first
   * downloadUpdate call throws.
   */
  private lateinit var destination : String

  // Catch the download is done
  private val downloadReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      Log.d("Updater", "Download Complete heard")
      val handler = Handler( Looper.getMainLooper() )

      // Method channel calls must run on the platform main thread, so the event is posted through
      // a main-looper handler rather than sent from the receiver directly.
      handler.post {
        channel.invokeMethod("updaterProgress", 100)
      }

      // -1 is returned when the broadcast carries no id extra.
      val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
      // Make sure it was our update that caught, and not other downloads on the device
      Log.d("Updater", "Download Id $id")
      if (downloadId != id) {
        return
      }

      // Check status, and handle codes
      val mgr = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val downloadQuery: DownloadManager.Query = DownloadManager.Query().setFilterById(downloadId)
      val c = mgr.query(downloadQuery)
      // An empty cursor means the download row no longer exists, and then nothing is reported.
      if (c.moveToFirst()) {
        val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
          installApk()
        } else {
          // Any reason code not listed maps to an empty string, which is still sent to Dart as the
          // error text.
          @SuppressLint("Range")
          val reason = when(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))) {
            DownloadManager.ERROR_CANNOT_RESUME -> "ERROR CANNOT RESUME"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR DEVICE NOT FOUND"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR FILE ALREADY EXISTS"
            DownloadManager.ERROR_FILE_ERROR -> "ERROR FILE ERROR"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR HTTP DATA ERROR"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR INSUFFICIENT SPACE"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR TOO MANY REDIRECTS"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR UNHANDLED HTTP CODE"
            DownloadManager.ERROR_UNKNOWN -> "ERROR UNKNOWN"
            else -> ""
          }

          channel.invokeMethod("updaterError", reason)
        }
      }
      // The cursor is closed after either branch, including when it had no row.
      c.close()
    }
  }

  private fun startDownload(url: String, vc: Long, currentCode: Long, appName: String, versionName: String) {
    try {
      // Remove old apk if exists
      val fileName = "${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$appName$currentCode.apk"
      // Example: appName "MyApp" and running code 41 give MyApp41.apk in the app's external
      // Downloads directory.
      val oldApk = File(fileName)
      if (oldApk.exists()) {
        oldApk.delete()
      }
    } catch (e: Exception) {
      // A failed delete is only logged, and the update still goes ahead.
      Log.w("Updater", "Failed to remove old apk: ${e.message}")
      e.printStackTrace()
    }

    // Set the destination
    destination = "${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$appName$vc.apk"

    val download = "https://deployment.example$url"

    // The target file is named from appName and the new code vc, for example MyApp42.apk, so a
    // repeat request for the same code installs the earlier download without fetching it again.
    try {
      val file = File(destination)
      // Install the already downloaded update if present
      if (file.exists()) {
        installApk()
      } else {
        // Make request, and register listeners to handle UX
        enqueueDownload(download, versionName, appName)
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
      // If checking the file throws, the download is requested anyway.
      enqueueDownload(download, versionName, appName)
    }
  }

  private fun enqueueDownload(download: String, versionName: String, appName: String) {
    // DownloadManager writes to a file URI built from destination, the same path installApk later
    // opens.
    val uri: Uri = Uri.parse("file://$destination")
    val request = DownloadManager.Request(Uri.parse(download))
            .setTitle(appName)
            .setDescription("Version $versionName")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setShowRunningNotification(true)
            .setDestinationUri(uri)

    val mgr = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The id is stored before the receiver is registered, so any completion broadcast is compared
    // against this request.
    downloadId = mgr.enqueue(request)
    applicationContext.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

    // update progress
    var timer = Timer()
    var timeTask = object: TimerTask() {
      override fun run() {
        Log.d("Updater", "Status timer run logic")
        var finishDownload = false
        val progress: Int

        val mngr = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadQuery: DownloadManager.Query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = mngr.query(downloadQuery)

        // A missing row skips this tick, and the next tick tries again.
        if (!cursor.moveToFirst()) {
          cursor.close()
          return
        }

        var status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

        // PENDING and PAUSED match no branch, so the task keeps polling without sending progress.
        when (status) {
          DownloadManager.STATUS_FAILED, DownloadManager.STATUS_SUCCESSFUL -> {
            finishDownload = true
          }
          DownloadManager.STATUS_RUNNING -> {
            Log.d("Updater", "Running")

            val totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Total size is unknown (-1 or 0) until the server reports it
            if (totalSize > 0) {
              val downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
              // Example: 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. The multiply
              // happens in Long before the division, and the result is truncated to a whole
              // percent.
              progress = (downloadedBytes * 100 / totalSize).toInt()

              Handler( Looper.getMainLooper() ).post {
                channel.invokeMethod("updaterProgress", progress)
              }
            }
          }
        }
        cursor.close()

        if (finishDownload) {
          // Only this task is cancelled; the receiver handles install on success and the error
          // report on failure.
          this.cancel()
        }
      }
    }

    // The first poll runs after 200 ms, then one runs every 1000 ms.
    timer.schedule(timeTask, 200, 1000)
  }

  private fun installApk() {
    Log.d("Updater", "Install apk")

    val intent = Intent(Intent.ACTION_VIEW)
    val uri: Uri = Uri.parse("file://$destination")

    // From API 24 a file URI cannot be handed to another app, so a content URI is built through a
    // FileProvider whose authority is the package name plus ".provider", which the app must
    // declare.
    if (Build.VERSION.SDK_INT >= 24) {

      intent.setDataAndType(FileProvider.getUriForFile(
              applicationContext,
              "${applicationContext.packageName}.provider",
              File(destination)
      ), "application/vnd.android.package-archive")

    } else {

      intent.setDataAndType(uri, "application/vnd.android.package-archive")
    }

    // NEW_TASK is needed to start an activity from the application context, and the read grant
    // lets the installer open the content URI.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    applicationContext.startActivity(intent)
  }

  companion object {

  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one the Dart side uses.
    channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "updater")
    channel.setMethodCallHandler(this)
    applicationContext = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Package info is looked up on every call, even for methods that do not use it.
    val pInfo: PackageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)

    when (call.method) {
      "has64BitSupport" -> {
        result.success(Build.SUPPORTED_64_BIT_ABIS.isNotEmpty())
      }
      "getVersion" -> {
        result.success(pInfo.versionName)
      }
      "getVersionCode" -> {
        // Below Android P versionCode is an Int; from P the Long longVersionCode is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          result.success(pInfo.versionCode)
        } else {
          result.success(pInfo.longVersionCode)
        }
      }
      "downloadUpdate" -> {
        // Each argument is required, so a missing one makes !! throw before any download starts.
        // code arrives as an Int and is widened to Long.
        val url = call.argument<String>("url")!!
        val vc = call.argument<Int>("code")!!.toLong()
        val appName = call.argument<String>("app")!!
        val versionName = call.argument<String>("version")!!
        val currentVc: Long
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          currentVc = pInfo.versionCode.toLong()
        } else {
          currentVc = pInfo.longVersionCode
        }
        startDownload(url, vc, currentVc, appName, versionName)

        // Returns true once the download is queued or the installer is launched; progress and
        // errors arrive later as channel calls.
        result.success(true)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops routing Dart calls to this plugin.
    channel.setMethodCallHandler(null)
  }
}
