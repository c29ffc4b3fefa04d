/*
 * Checks under Robolectric that SavedStateHandlesRestorer saves the handles held in an activity's
 * savedStateHandlesVM through the saved-state registry. After recreation, each saved handle is
 * given back exactly once. The restorer is registered on the first activity before recreate so
 * that its state is saved along with the activity.
 */
package androidx.lifecycle

import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateHandlesRestorerTest {
    private val key = "androidx.lifecycle.internal.SavedStateHandlesProvider"

    @Test
    fun handlesStateIsSavedAndGivenBackOnceAfterRecreation() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val first = controller.get()
        // Registering under key is what makes the registry ask this restorer for its bundle when
        // the activity state is saved.
        first.savedStateRegistry.registerSavedStateProvider(key, SavedStateHandlesRestorer(first.savedStateRegistry, first))
        first.savedStateHandlesVM.handles["trip"] = SavedStateHandle(mapOf("stop" to 3))
        first.savedStateHandlesVM.handles["driver"] = SavedStateHandle(mapOf("name" to "Ada"))

        controller.recreate()
        val second = controller.get()
        val restorer = SavedStateHandlesRestorer(second.savedStateRegistry, second)
        val trip = restorer.consumeRestoredStateForKey("trip")!!
        // A restored handle comes back as a bundle whose values entry lists the handle's values,
        // so mapOf("stop" to 3) gives listOf(3).
        assertEquals(listOf(3), trip.get("values"))
        // A second claim for the same key answers null.
        assertNull(restorer.consumeRestoredStateForKey("trip"))

        // Keys not claimed yet stay in the next save, beside the handles that exist then.
        second.savedStateHandlesVM.handles.clear()
        second.savedStateHandlesVM.handles["cargo"] = SavedStateHandle(mapOf("kg" to 12))
        // The save holds cargo from the live handles plus driver, which was restored but never
        // claimed. Trip is absent because it was already consumed.
        val saved = restorer.saveState()
        assertEquals(setOf("driver", "cargo"), saved.keySet())
        assertEquals(listOf("Ada"), saved.getBundle("driver")!!.get("values"))
        // A handle asked for after that save still gets its state.
        assertEquals(listOf("Ada"), restorer.consumeRestoredStateForKey("driver")!!.get("values"))
    }
}
