/*
 * Answers two calls on the Flutter method channel named "native": one returns "Android " plus the
 * OS release, and the other returns the JVM's http.agent property with " android mobile" appended.
 * Any other method name gets notImplemented. The handler is set when the engine attaches and
 * cleared when it detaches.
 */
package com.example.oss_plugin

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

class OssPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel

    // 单例模式
    companion object {
        @Volatile
        private var instance: OssPlugin? = null
        fun getInstance(): OssPlugin =
            instance ?: synchronized(this) {
                instance ?: OssPlugin().also { instance = it }
            }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "native")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "getUserAgent") {
            getUserAgent(result)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun getUserAgent(result: Result) {
        val ua = System.getProperty("http.agent")
        // When http.agent is unset, the reply is " android mobile", with a leading space.
        result.success("${ua ?: ""} android mobile")
    }
}
