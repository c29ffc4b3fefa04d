/*
 * Tests CoreUtils under Robolectric. It covers writing, reading and deleting files under the app's
 * files and cache folders, the Gson built for dates and byte arrays, and the JSON and toString
 * forms of GpsRequest. It also covers the sound and vibration of alertUser. One parsed date is
 * shared so that serialized text can be compared exactly.
 */
package app.net

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import app.gps.GpsContext
import app.gps.GpsRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CoreUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Parsed in the default time zone; the Gson tests expect the same local time back in ISO form,
     * with no zone in the text.
     */
    private val date: Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-12 08:30:05")!!

    @Test
    fun writeThenReadGivesTheTextBackAndDeleteRemovesIt() {
        CoreUtils.writeText(context, "route.txt", "one\ntwo")
        assertTrue(File(context.filesDir, "route.txt").exists())
        // Reading joins lines with no separator, so one\ntwo comes back as onetwo.
        assertEquals("onetwo", CoreUtils.readText(context, "route.txt", false))
        CoreUtils.deleteFile(context, "route.txt", false)
        assertFalse(File(context.filesDir, "route.txt").exists())

        val folder = File(context.cacheDir, "trips")
        val nested = "${folder.path}/day/stop.json"
        // A full path is used as given, and writing creates the missing trips and day folders. The
        // delete below then removes trips together with its contents.
        CoreUtils.writeText(context, nested, "{}")
        assertEquals("{}", CoreUtils.readText(context, nested, false))
        CoreUtils.deleteFile(context, folder.path, false)
        assertFalse(folder.exists())

        File(context.cacheDir, "last.json").writeText("{\"stop\":4}")
        // With true, the bare name is looked up in cacheDir instead of filesDir.
        assertEquals("{\"stop\":4}", CoreUtils.readText(context, "last.json", true))
        CoreUtils.deleteFile(context, "last.json", true)
        assertFalse(File(context.cacheDir, "last.json").exists())
    }

    @Test
    fun createGsonWritesDatesAndByteArraysAsStrings() {
        val gson = CoreUtils.createGson()
        assertEquals("\"2026-12-12T08:30:05\"", gson.toJson(date))
        assertEquals(date, gson.fromJson("\"2026-12-12T08:30:05\"", Date::class.java))
        val json = gson.toJson(byteArrayOf(1, 2, 3))
        // A byte array becomes a JSON string of Base64 text ending in an escaped line break, and
        // reading that string gives the same three bytes back.
        assertEquals("\"AQID\\n\"", json)
        assertArrayEquals(byteArrayOf(1, 2, 3), gson.fromJson(json, ByteArray::class.java))
    }

    @Test
    fun gpsRequestUsesTheServerNames() {
        val request = GpsRequest(arrayListOf(GpsContext(BUSINESS_UNIT_ID = 7, LATITUDE = "45.5", UTC_DATETIME = date)))
        // Fields keep their upper-case server names, the list is named MBLGPSContext, and unset
        // ids default to -1. Null fields such as LONGITUDE are left out of the JSON, though
        // toString still shows them.
        assertEquals("{\"MBLGPSContext\":[{\"BUSINESS_UNIT_ID\":7,\"TRIP_INSTANCE_ID\":-1,\"LATITUDE\":\"45.5\"," +
            "\"UTC_DATETIME\":\"2026-12-12T08:30:05\",\"SOURCE_TYPE_ID\":-1}]}", CoreUtils.createGson().toJson(request))
        assertTrue(request.toString(), request.toString().startsWith(
            "MBLGPSRequest(MBLGPSContext=[MBLGPSContext(BUSINESS_UNIT_ID=7, TRIP_INSTANCE_ID=-1, LATITUDE=45.5, LONGITUDE=null"))
    }

    @Test
    fun alertUserPlaysTheNotificationSoundAndVibratesThreePulses() {
        val sound = Settings.System.DEFAULT_NOTIFICATION_URI
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val source = DataSource.toDataSource(context, sound)
        // Registers media info for the notification URI so that a player created for it can be
        // prepared and started in the shadow.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo())
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        CoreUtils.alertUser(context)
        // Runs any player work posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(source, players.single().dataSource)
        val vibrator = shadowOf(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // The pattern is a 0 ms wait followed by three 200 ms pulses with 100 ms gaps; repeat -1
        // plays it once.
        assertArrayEquals(longArrayOf(0, 200, 100, 200, 100, 200), vibrator.pattern)
        assertEquals(-1, vibrator.repeat)
    }
}
