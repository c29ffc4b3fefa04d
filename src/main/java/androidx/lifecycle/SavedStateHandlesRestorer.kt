package androidx.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

/**
 * This class does two things:
 *
 * 1. Hooks up into the [androidx.savedstate.SavedStateRegistry] to obtain the data saved
 * during [Activity#onSaveInstanceState] or [Fragment#onSaveInstanceState] and retrieves
 * the data corresponding to [SavedStateHandle] when the [SavedStateHandle] for a
 * `key` is requested
 *
 * 2. Provides a [androidx.savedstate.SavedStateRegistry.SavedStateProvider] that, when
 * requested, will provide the data for all instantiated [SavedStateHandle] instances
 */
class SavedStateHandlesRestorer(
    private val savedStateRegistry: SavedStateRegistry,
    viewModelStoreOwner: ViewModelStoreOwner
) : SavedStateRegistry.SavedStateProvider {
    /**
     * Lazy, so the view model is only looked up when restore or save first needs it.
     */
    private val lazyHandles = lazy {
        viewModelStoreOwner.savedStateHandlesVM
    }
    private var restored = false
    private var restoredState: Bundle? = null
    override fun saveState(): Bundle {
        val savedState = Bundle()
        // Keys left unclaimed from the last restore are carried into this save, so state for
        // handles not yet created survives another save.
        restoredState?.let {
            savedState.putAll(it)
        }
        // get all SavedStateHandles held by the view model and have them contribute
        // their state
        for (entry in viewModel.handles.entries) {
            val savedStateHandle = entry.value
            val handlesSaved = savedStateHandle.savedStateProvider().saveState()
            // A handle that returns Bundle.EMPTY adds no key.
            if (handlesSaved != Bundle.EMPTY) {
                savedState.putBundle(entry.key, handlesSaved)
            }
        }
        // Restoration is single shot
        restored = false
        return savedState
    }

    /**
     * Granular method for retrieving restored state for a given `key`.
     *
     * @param key The key for the requested state
     * @return Bundle if there is saved state with that key, else `null`
     */
    fun consumeRestoredStateForKey(key: String): Bundle? {
        performRestore()

        // This is a single shot down the chain
        val result = restoredState?.getBundle(key)
        restoredState?.remove(key)
        // True when restoredState is null or empty, so the bundle is dropped once every key has
        // been claimed.
        if (restoredState?.isEmpty != false) {
            restoredState = null
        }
        return result
    }

    fun performRestore() {
        // The registry key is consumed once per save cycle. Later calls reuse restoredState until
        // saveState clears the flag; what the registry gives then is merged in, so unclaimed keys stay.
        if (!restored) {
            val newState = savedStateRegistry.consumeRestoredStateForKey(
                "androidx.lifecycle.internal.SavedStateHandlesProvider"
            )
            restoredState = Bundle().apply {
                restoredState?.let { putAll(it) }
                newState?.let { putAll(it) }
            }
            restored = true
            // accessing the lazy property initializes the handles
            viewModel
        }
    }

    private val viewModel get() = lazyHandles.value
}
