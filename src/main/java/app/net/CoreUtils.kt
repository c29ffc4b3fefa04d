package app.net

import android.annotation.SuppressLint
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

object CoreUtils {

    /**
     * The file of that name in the app's cache directory.
     */
    private fun createCacheFile(context: Context, fileName: String): File = File(context.cacheDir, fileName)

    /**
     * Paths starting with "/" are used as absolute; anything else is relative to the app's files
     * directory.
     */
    private fun resolveFile(context: Context, fileName: String): File = if (!fileName.startsWith('/')) File(context.filesDir, fileName) else File(fileName)

    /**
     * Directory contents go first because File.delete fails on a non-empty directory.
     */
    private fun deleteRecursively(file: File): Boolean {
        if (file.exists()) {
            val files = file.listFiles()
            if (files != null) {
                for (f in files) {
                    if (f.isDirectory) {
                        deleteRecursively(f)
                    } else {
                        f.delete()
                    }
                }
            }
        }
        return file.delete()
    }

    /**
     * Create Gson with a date formatter
     * @return - the configured Gson instance
     */
    fun createGson(): Gson {
        val builder = GsonBuilder()
        // Dates are read and written in this format, which has no time zone.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // Byte arrays are serialized through Base64JsonAdapter instead of as JSON number arrays.
        builder.registerTypeAdapter(ByteArray::class.java, Base64JsonAdapter())
        return builder.create()
    }

    /**
     * @param context  - context of the requesting activity for access to application level resources
     * @param fileName - name of the file in the data folder of the application
     * @return The String content of the file.
     */
    @Throws(IOException::class)
    fun readText(context: Context, fileName: String, fromCache: Boolean): String {
        val file = if (fromCache) createCacheFile(context, fileName) else resolveFile(context, fileName)
        val reader = BufferedReader(FileReader(file))
        val strBuild = StringBuilder()
        // readLine strips line breaks, so the returned text has all lines joined without
        // separators.
        var line = reader.readLine()
        while (line != null) {
            strBuild.append(line)
            line = reader.readLine()
        }
        reader.close()
        return strBuild.toString()
    }

    @SuppressLint("MissingPermission")
    fun alertUser(context: Context) {
        AndroidApplication.getInstance()
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(context, notification)
            r?.play()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).apply {
            // Starts immediately and gives three 200 ms pulses with 100 ms gaps; -1 means no
            // repeat.
            val timings = longArrayOf(0, 200, 100, 200, 100, 200)
            if (Build.VERSION.SDK_INT >= 26) {
                vibrate(VibrationEffect.createWaveform(timings, -1))
            } else {
                vibrate(timings, -1)
            }
        }
    }

    /**
     * @param context  - context of the requesting activity for access to application level resources
     * @param fileName - the name of the file to delete
     */
    @Throws(IOException::class)
    fun deleteFile(context: Context, fileName: String, fromCache: Boolean) {
        val file = if (fromCache) createCacheFile(context, fileName) else resolveFile(context, fileName)
        when {
            file.exists() && file.isFile -> file.delete() // returns false if the file didn't exist
            file.exists() && file.isDirectory -> deleteRecursively(file) // delete directories recursively
        }
    }

    /**
     * @param context  - the current activity context for accessing application level resources
     * @param fileName - the name of the file to be written
     * @param data     - the string to be written to the file
     */
    @Throws(IOException::class)
    fun writeText(context: Context, fileName: String, data: String) {
        val file = resolveFile(context, fileName)
        // Parent directories are created only for absolute paths; relative names go through
        // openFileOutput, which writes into the files directory.
        if(!file.exists()&& fileName.startsWith('/')) {
            val endIndex = fileName.lastIndexOf('/')
            val subPath = fileName.substring(0, endIndex)
            val dirs = File(subPath)
            Log.d("Core Utils", dirs.absolutePath)
            dirs.mkdirs()
        }

        if (!fileName.startsWith('/')) {
            // push the text to the applications private data
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use { fileOutputStream -> fileOutputStream.write(data.toByteArray()) }
        } else {
            // external files
            val fw = FileWriter(fileName)
            // Closing the writer flushes the buffered data into fw before fw is closed.
            val writer = BufferedWriter(fw)
            writer.write(data)
            writer.close()
            fw.close()
        }
    }

}
