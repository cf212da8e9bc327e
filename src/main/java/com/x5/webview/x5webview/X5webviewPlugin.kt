/*
 * Bridges a Flutter method channel named "x5webview" to a web view reached through a
 * NativeViewFactory, which is registered as the "x5_web_view" platform view. On engine attach it
 * initializes the QbSdk environment and a shared response-cache interceptor. It then wires the
 * factory's message, progress and error callbacks so that they call methods on the Dart side over
 * the same channel. Commands from Dart go to whatever web view the factory currently returns.
 * Activity attach registers a file-result launcher and passes it and the activity to the factory,
 * so the factory must already exist from engine attach.
 */
package com.x5.webview.x5webview

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.tencent.smtt.sdk.QbSdk
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import ren.yale.android.cachewebviewlib.CacheType
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst

class X5webviewPlugin: FlutterPlugin, MethodChannel.MethodCallHandler , ActivityAware {
  private lateinit var channel : MethodChannel
  /**
   * Assigned inside the factory's apply block during engine attach and null before then, which is
   * why every channel command uses null-safe calls.
   */
  private var mNativeViewFactory: NativeViewFactory? = null
  private var mActivity: FragmentActivity? = null

  companion object {
    const val METHOD_LOAD_URL = "loadUrl"
    const val METHOD_RELOAD = "reload"
    const val METHOD_CAN_GO_BACK = "canGoBack"
    const val METHOD_GO_BACK = "goBack"
    const val METHOD_RUN_JAVASCRIPT = "runJavaScript"
    const val METHOD_ON_MESSAGE_RECEIVED = "onMessageReceived"
    const val METHOD_ON_PROGRESS_UPDATE = "onProgressUpdate"
    const val METHOD_ON_WEB_RESOURCE_ERROR = "onWebResourceError"
    const val ARGUMENT_URL = "url"
     const val ARGUMENT_JAVASCRIPT = "javascript"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "x5webview")
    // Setup errors are only printed, so the channel and the view factory are still registered even
    // if SDK or cache setup throws.
    try {
      initQb( flutterPluginBinding.applicationContext)

      initCache(flutterPluginBinding.applicationContext)
    }catch (e:Exception){
      e.printStackTrace()
    }

    channel.setMethodCallHandler(this)
    flutterPluginBinding
      .platformViewRegistry
      .registerViewFactory("x5_web_view", NativeViewFactory().apply {
        mNativeViewFactory = this
        // Native web view events are pushed back to Dart over this same channel, so the Dart side
        // must handle these incoming method names.
        setDsBridgeCallBack {result->
          channel.invokeMethod(METHOD_ON_MESSAGE_RECEIVED, result)
        }
          setProgressCallback {percent->
            channel.invokeMethod(METHOD_ON_PROGRESS_UPDATE, percent)
          }
        setErrorCallback { code,msg,url->
          channel.invokeMethod(METHOD_ON_WEB_RESOURCE_ERROR, mapOf("errorCode" to code,"description" to msg, "failingUrl" to url))
        }
      })
  }



  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      METHOD_LOAD_URL -> {
        val url = call.argument<String?>(ARGUMENT_URL)
        // With no web view present, the call does nothing but still reports success to Dart.
        mNativeViewFactory?.getWebView()?.loadUrl(url)
        result.success(null)
      }
      METHOD_RELOAD -> {
        mNativeViewFactory?.getWebView()?.reload()
        result.success(null)
      }
      // Answers false rather than an error when the factory has no web view yet.
      METHOD_CAN_GO_BACK -> result.success(mNativeViewFactory?.getWebView()?.canGoBack() ?: false)
      METHOD_GO_BACK -> {
        mNativeViewFactory?.getWebView()?.goBack()
        result.success(null)
      }
      METHOD_RUN_JAVASCRIPT -> {
        val javascript = call.argument<String?>(
          ARGUMENT_JAVASCRIPT
        )
        // The null callback discards the script's return value, so Dart always receives null from
        // this command.
        mNativeViewFactory?.getWebView()?.evaluateJavascript(javascript, null)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The host activity must be a FragmentActivity; any other activity type makes this cast throw.
    mActivity = binding.activity as FragmentActivity

    // A non-OK result passes null to the factory, an OK result without a data URI passes an empty
    // array, and an OK result with one URI passes a one-element array.
    val activityResultLauncher = mActivity!!.registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
      var uris: Array<Uri>?=null
      if (result.resultCode == Activity.RESULT_OK) {
        uris = result.data?.data?.let { arrayOf(it) } ?: emptyArray()
      }
      mNativeViewFactory?.handleActivityResult(uris)
    }


    mNativeViewFactory?.setFileLauncher(activityResultLauncher)
    mNativeViewFactory?.setActivity(mActivity!!)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Runs the full attach again, so a new launcher is registered on the new activity instance.
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    // Only the plugin's own reference is cleared; the factory is not told about the detach here.
    mActivity = null
  }

  private fun initQb(context: Context){
    QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
      override fun onCoreInitFinished() {
        Log.d("x5", "内核初始化成功")
      }

      override fun onViewInitFinished(isX5Core: Boolean) {
      }
    })
    val map = mapOf("use_speedy_classloader" to true,
      "use_dexloader_service" to true)
    QbSdk.initTbsSettings(map)
  }


  private fun initCache(context: Context) {
    val builder: WebViewCacheInterceptor.Builder = WebViewCacheInterceptor.Builder(context)
    // Uses two separate directories under the app cache dir, a size limit of 100 * 1024 * 1024 =
    // 104857600 bytes, and connect and read timeouts of 20 seconds each.
    builder.setCachePath(File(context.cacheDir, "webViewCache"))
      .setDynamicCachePath(File(context.cacheDir, "dynamic_webview_cache"))
      .setCacheSize((100 * 1024 * 1024).toLong())
      .setConnectTimeoutSecond(20)
      .setReadTimeoutSecond(20)
      .setCacheType(CacheType.NORMAL)
    // The builder is handed to a process-wide singleton, so every engine attach calls init again
    // on the same instance.
    WebViewCacheInterceptorInst.getInstance().init(builder)
  }
}
