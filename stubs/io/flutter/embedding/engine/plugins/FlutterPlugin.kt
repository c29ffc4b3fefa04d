// Stand-in for the Flutter engine's plug-in interface (see io.flutter.embedding.engine.FlutterEngine).
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Only the context and engine are given here, while Flutter's binding also offers
     * getBinaryMessenger.
     */
    class FlutterPluginBinding(val applicationContext: Context, val flutterEngine: FlutterEngine)
}
