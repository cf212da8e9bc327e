/*
 * Bridges Flutter method calls to the GeeGuard SDK. It reports the SDK version, registers an app
 * id with an optional server URL, and fetches or submits receipts, which it returns as string maps
 * keyed by the Constant parameter names. The current Activity is tracked through the ActivityAware
 * callbacks and passed to each SDK call. Argument shape is checked before any SDK call, and
 * failures reply with code "400". The channel handler is installed on engine attach and removed on
 * detach.
 */
package com.geetest.geeguard_flutter_plugin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlin.concurrent.thread

/** GeeguardFlutterPlugin */
class GeeguardFlutterPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToActivity and cleared in onDetachedFromActivity, so calls that arrive
     * while no Activity is attached pass null to the SDK.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, Constant.methodChannel)
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            Constant.sdkVersion -> {
                result.success(com.geetest.core.GeeGuard.getVersion())
            }
            Constant.register -> doRegister(call, result)
            Constant.fetchReceipt -> doFetchReceipt(call, result)
            Constant.submitReceipt -> doSubmitReceipt(call, result)
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    // ---------- Implement ----------

    private fun doRegister(call: MethodCall, result: Result) {
        val args = call.arguments
        // A missing argument (null) also fails this check and gets the "400" error.
        if (args !is Map<*, *>) {
            result.error("400", "Invalid arguments", null)
            return
        }

        /* register */
        if (!args.containsKey(Constant.appId)) {
            result.error("400", "appId parameter must be passed in 'register' method", null)
            return
        }
        // containsKey checks only that the key is present, so the value must already be a String
        // for this cast to succeed.
        val appId = args[Constant.appId] as String
        // The overload is chosen by whether the serverURL key is present, not by its value.
        if (args.containsKey(Constant.serverURL)) {
            val serURL = args[Constant.serverURL] as String
            com.geetest.core.GeeGuard.register(activity, appId, serURL)
        } else {
            com.geetest.core.GeeGuard.register(activity, appId)
        }
        // Replies true as soon as register returns, without looking at any outcome from the SDK.
        result.success(true)
    }

    private fun doFetchReceipt(call: MethodCall, result: Result) {
        val args = call.arguments
        // Here the call's argument is a bare String, not a map, and it is passed straight to
        // fetchReceipt.
        if (args !is String) {
            result.error("400", "Invalid arguments", null)
            return
        }

        // fetchReceipt runs on a new thread, so onMethodCall returns at once. When that thread
        // finishes, the reply is posted to the main thread, where Flutter takes replies.
        thread {
            val receipt = com.geetest.core.GeeGuard.fetchReceipt(activity, args)
            Handler(Looper.getMainLooper()).post { result.success(receipt.toMap()) }
        }
    }

    private fun doSubmitReceipt(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args !is Map<*, *>) {
            result.error("400", "Invalid arguments", null)
            return
        }

        // signData.
        var signData: String? = null
        if (args.containsKey(Constant.signData)) {
            // Stays null when the key is absent, and that null is passed to submitReceipt as is.
            signData = args[Constant.signData] as String
        }

        // timeout, converted from seconds to milliseconds.
        var timeout: Int? = null
        if (args.containsKey(Constant.timeout)) {
            // Seconds become milliseconds, so an Int 5 becomes 5000. A non-Int value fails this
            // cast.
            timeout = (args[Constant.timeout] as Int) * 1000
        }

        // A timeout that is absent, 0 or negative uses the overload without a timeout. For
        // example, 0 gives 0 * 1000 = 0, which fails the > 0 test.
        if (timeout != null && timeout > 0) {
            com.geetest.core.GeeGuard.submitReceipt(activity, signData, timeout) { code, receipt ->
                if (code != 200) {
                    result.error(code.toString(), "Failed to get respondedGeeToken", receipt.toMap())
                } else {
                    result.success(receipt.toMap())
                }
            }
        } else {
            com.geetest.core.GeeGuard.submitReceipt(activity, signData) { code, receipt ->
                if (code != 200) {
                    // Same reply handling as the timed branch above.
                    result.error(code.toString(), "Failed to get respondedGeeToken", receipt.toMap())
                } else {
                    result.success(receipt.toMap())
                }
            }
        }
    }

    // ---------- ActivityAware ----------

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change clears the Activity just as a full detach does. The reattach then
        // sets it again through onAttachedToActivity.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    // ---------- Extension ----------

    private fun com.geetest.core.GeeGuardReceipt.toMap(): Map<String, String> {
        return mapOf(
            Constant.appId to this.appID,
            Constant.geeToken to this.geeToken,
            Constant.geeID to this.geeID,
            Constant.geeIDTimestamp to this.geeIDTimestamp,
            Constant.respondedGeeToken to this.respondedGeeToken,
            Constant.originalResponse to this.originalResponse
        )
    }

    // ---------- Constant ----------

    private object Constant {
        const val methodChannel = "com.geetest.geeguard_flutter_plugin"
        /**
         * Prefix shared by every argument key and receipt field key below.
         */
        const val methodParameters = "com.geetest.geeguard_flutter_plugin/methodParameters"

        /**
         * These four strings are compared against call.method in onMethodCall, so they must match
         * the names the Dart side sends.
         */
        const val sdkVersion = "com.geetest.geeguard_flutter_plugin/sdkVersion"
        const val register = "com.geetest.geeguard_flutter_plugin/register"
        const val fetchReceipt = "com.geetest.geeguard_flutter_plugin/fetchReceipt"
        const val submitReceipt = "com.geetest.geeguard_flutter_plugin/submitReceipt"

        const val appId = "$methodParameters/appId"
        const val serverURL = "$methodParameters/serverURL"
        const val signData = "$methodParameters/signData"
        const val timeout = "$methodParameters/timeout"

        const val geeToken = "$methodParameters/geeToken"
        const val geeID = "$methodParameters/geeID"
        const val geeIDTimestamp = "$methodParameters/geeIDTimestamp"
        const val respondedGeeToken = "$methodParameters/respondedGeeToken"
        const val originalResponse = "$methodParameters/originalResponse"
    }
}
