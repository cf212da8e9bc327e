// Stand-in for the Flutter engine's activity plugin API (io.flutter, not served by any registry
// here): the host tells ActivityAware plugins about its activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityPluginBinding {
    val activity: Activity
}

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
