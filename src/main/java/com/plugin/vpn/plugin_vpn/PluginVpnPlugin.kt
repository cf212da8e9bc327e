/*
 * Bridges a Flutter method channel to the shared VPN manager, so Dart code can ask for a VPN
 * connection and get exactly one reply. When an activity attaches, it is handed to the manager,
 * which registers its consent-result launcher there. An "openVpn" call installs a one-shot
 * callback and starts the VPN. The callback turns the outcome into a map reply. Detaching from the
 * activity releases the manager.
 */
package com.plugin.vpn.plugin_vpn

import androidx.activity.ComponentActivity
import com.plugin.vpn.plugin_vpn.manager.VpnCallback
import com.plugin.vpn.plugin_vpn.manager.VpnManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PluginVpnPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Set only while an activity is attached. It is null between a config-change detach and the
   * reattach, and openVpn calls made then get notImplemented.
   */
  private var mActivity: ComponentActivity? = null


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugin_vpn")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // The Flutter result may only be answered once
    var called = false
    // Only openVpn with an attached activity is handled; any other method, or no activity, falls
    // to notImplemented.
    if (call.method == METHOD_NAME_OPEN_VPN  && mActivity != null) {
      // This replaces any callback the manager already holds, so an earlier openVpn call that is
      // still waiting is never answered.
      VpnManager.getInstance().setVpnCallback(object : VpnCallback {
        override fun onVpnConnectionSucceeded() {
          if (!called) {
            called = true
            val successResult = mapOf(KEY_ARG_SUCCESS to true)
            result.success(successResult)
            VpnManager.getInstance().clearVpnCallback()
          }
        }

        override fun onVpnConnectionFailed(code: Int, message: String) {
          if (!called) {
            called = true
            // Failures still go through result.success, as a map with success false and the code
            // as a string, so code 20000 is sent as "20000".
            val failureResult = mapOf(
              KEY_ARG_SUCCESS to false,
              KEY_ARG_ERROR_CODE to code.toString(),
              KEY_ARG_ERROR_MESSAGE to message
            )
            result.success(failureResult)
            // Clearing also drops the manager's activity; startVpn sets it again on the next call.
            VpnManager.getInstance().clearVpnCallback()
          }
        }
      })
      VpnManager.getInstance().startVpn(mActivity!!)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The cast throws if the host activity is not a ComponentActivity, which the manager needs to
    // register its result launcher.
    this.mActivity = binding.activity as ComponentActivity
    VpnManager.getInstance().initWithActivity(mActivity!!)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    mActivity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    mActivity = null
    VpnManager.getInstance().release()
  }

  companion object {
    const val METHOD_NAME_OPEN_VPN = "openVpn"
    const val KEY_ARG_SUCCESS = "success"
    const val KEY_ARG_ERROR_CODE = "errorCode"
    const val KEY_ARG_ERROR_MESSAGE = "errorMessage"
  }
}
