package testing

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays the Dart side of a channel on the Flutter stand-in: calls the plug-in, records what it sends. */
class DartSide(engine: FlutterEngine, private val channel: String) {
    private val executor = engine.dartExecutor
    val sent = mutableListOf<String>()

    init {
        // Records each call the plug-in sends as "method arguments".
        executor.setDartHandler(channel) { sent += "${it.method} ${it.arguments}" }
    }

    fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        // answer is read right after invokeMethod, so it holds a result only when the reply comes
        // synchronously; otherwise null.
        executor.invokeMethod(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }
}
