/*
 * Wraps another coroutine context and carries a throwable alongside it, while forwarding every
 * context operation unchanged to the wrapped delegate.
 */
package app.coroutine

import kotlin.coroutines.CoroutineContext

class ExceptionContext(@JvmField val throwable: Throwable, private val delegate: CoroutineContext): CoroutineContext {

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        delegate.fold(initial, operation)

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        delegate.get(key)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        delegate.minusKey(key)

    /**
     * plus and minusKey return the delegate's own result, so the throwable field is not kept in
     * the new context.
     */
    override fun plus(context: CoroutineContext): CoroutineContext =
        delegate.plus(context)
}
