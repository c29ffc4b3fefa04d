package app.coroutine

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

// FlowCollector.emit as a plain three-argument function (collector, value, continuation)
object EmitFunctionHolder {
    /**
     * A suspend function reference takes its continuation as the last argument, so it can be
     * called as a three-argument function. The result is either the emit result or a suspension
     * marker.
     */
    @Suppress("UNCHECKED_CAST")
    val emitFunction: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> =
        FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
}
