// Stand-in for the Flutter engine, which can't be had here: it attaches plug-ins and routes method
// channel calls between the Dart side (played by the caller) and the plug-ins. Not the real engine.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, this)

    /**
     * Adding the same plug-in twice attaches it twice here, unlike Flutter's plug-in registry,
     * which skips one already added.
     */
    fun addPlugin(plugin: FlutterPlugin) = plugin.onAttachedToEngine(binding)

    fun removePlugin(plugin: FlutterPlugin) = plugin.onDetachedFromEngine(binding)
}

/** Carries channel messages: Dart to the plug-in's handler, and the plug-in's calls to Dart. */
class DartExecutor {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Unit>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side calls a method on the channel; an unhandled channel is not implemented. */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** The Dart side listens to what the plug-in sends on the channel. */
    fun setDartHandler(channel: String, handler: (MethodCall) -> Unit) {
        dartHandlers[channel] = handler
    }

    fun sendToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.invoke(call)
    }
}
