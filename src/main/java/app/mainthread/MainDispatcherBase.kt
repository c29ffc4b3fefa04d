/*
 * Sealed base combining a main coroutine dispatcher with delay support.
 */
package app.mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

sealed class MainDispatcherBase : MainCoroutineDispatcher(), Delay
