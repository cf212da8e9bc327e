/*
 * Bridges a Flutter method channel named "geetest" to the GTCaptcha4 client so Dart code can run a
 * captcha check and get its result back as a map. The engine attach hooks the channel to this
 * handler, and the activity hooks supply the context. An activity must therefore be attached
 * before the first call. Every reply goes through result.success with an "isSuccess" flag, so Dart
 * checks that flag rather than catching a platform error.
 */
package com.geetest.geetest

import android.content.Context

import androidx.annotation.NonNull

import com.geetest.captcha.GTCaptcha4Client
import com.geetest.captcha.GTCaptcha4Config

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import org.json.JSONObject

class GeetestPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
	/// The MethodChannel that will the communication between Flutter and native
	/// Android
	///
	/// This local reference serves to register the plugin with the Flutter Engine
	/// and unregister it
	/// when the Flutter Engine is detached from the Activity
	private lateinit var channel: MethodChannel
	private lateinit var context: Context

	companion object {
		const val verifyWithCaptcha = "verifyWithCaptcha"
		const val captchaId = "captchaId"
	}

	override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
		channel = MethodChannel(flutterPluginBinding.binaryMessenger, "geetest")
		channel.setMethodCallHandler(this)
	}

	fun tryCall(
		@NonNull call: MethodCall,
		@NonNull result: Result
	) {
		try {
			// Each call builds the same config: Chinese language, debug off.
			val config = GTCaptcha4Config.Builder()
				.setLanguage(
					"zh"
				)
				.setDebug(
					false
				)
				.build()

			// The captchaId argument is passed through unchecked, so it may be null.
			GTCaptcha4Client.getClient(context).init(
				call.argument<String?>(captchaId), config
			).addOnFailureListener { t ->
				result.success(
					mapOf("isSuccess" to false, "errorTips" to t)
				)
			}.addOnSuccessListener { isShowFullPage, t ->
				if (isShowFullPage) {
					// optString returns an empty string for a missing key, so an incomplete
					// payload still counts as a success.
					try {
						val jsonObj = JSONObject(t)

						result.success(
							mapOf(
								"isSuccess" to true,
								"captchaId" to jsonObj.optString("captcha_id"),
								"lotNumber" to jsonObj.optString("lot_number"),
								"passToken" to jsonObj.optString("pass_token"),
								"genTime" to jsonObj.optString("gen_time"),
								"captchaOutput" to jsonObj.optString("captcha_output")
							)
						)
					} catch (e: Exception) {
						// A JSON parse error is reported as a failure map, not as a channel error.
						result.success(
							mapOf("isSuccess" to false, "errorTips" to e.toString())
						)
					}
				}
			}.verifyWithCaptcha()
		} catch (e: Exception) {
			// This catches synchronous throws, including the lateinit context being read before
			// any activity was attached.
			result.success(
				mapOf("isSuccess" to false, "errorTips" to e.toString())
			)
		}
	}

	override fun onMethodCall(
		@NonNull call: MethodCall,
		@NonNull result: Result
	) {
		if (call.method == verifyWithCaptcha) {
			tryCall(call, result)
		} else {
			result.notImplemented()
		}
	}

	override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
		channel.setMethodCallHandler(null)
	}

	override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
		// The activity serves as the client's context, and the config-change reattach routes
		// through here to refresh it.
		context = binding.activity
	}

	override fun onDetachedFromActivityForConfigChanges() {}

	override fun onDetachedFromActivity() {}

	override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
		onAttachedToActivity(binding)
	}
}
