/*
 * Tests the RequestMultiplePermissions contract through an ActivityResultLauncher on a Robolectric
 * ComponentActivity. It checks which permissions are asked of the platform and how grant results
 * become a map from permission name to granted flag. It also checks which requests are answered
 * without asking.
 */
package permissions

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestMultiplePermissionsTest {
    /**
     * Field order matters. The launcher is registered while the activity is only created, because
     * AndroidX rejects registerForActivityResult once the lifecycle has reached STARTED.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    private val results = mutableListOf<Map<String, Boolean>>()
    private val launcher = controller.get().registerForActivityResult(RequestMultiplePermissions()) { results += it }
    private val activity = controller.start().resume().get()

    private fun launch(vararg permissions: String) {
        launcher.launch(arrayOf(*permissions))
        // Idles the main looper so the launch reaches the activity and any immediate result is
        // delivered.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deniedPermissionsAreRequestedAndTheGrantsParsed() {
        launch(CAMERA, ACCESS_FINE_LOCATION)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA, ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Answers the platform request by hand, granting CAMERA and denying fine location.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(mapOf(CAMERA to true, ACCESS_FINE_LOCATION to false)), results)

        launch(CAMERA)
        // A cancelled result with no data gives an empty map, not a map of denials.
        activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastRequestedPermission.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(emptyMap<String, Boolean>(), results[1])
    }

    @Test
    fun grantedOrEmptyRequestsAnswerAtOnce() {
        shadowOf(activity.application).grantPermissions(CAMERA)
        launch(CAMERA)
        launch()
        // A permission already granted and an empty request are both answered at once, with no
        // request made to the platform.
        assertEquals(listOf(mapOf(CAMERA to true), emptyMap()), results)
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }
}
