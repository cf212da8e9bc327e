/*
 * Builds the X5WebView platform view for Flutter and relays bridge messages, load progress and
 * load errors from it to callbacks set on the factory. Only the latest view is tracked, and that
 * view clears the reference itself on dispose, so getWebView and handleActivityResult then do
 * nothing. setActivity must run before create, because the lateinit activity is read there.
 */
package com.x5.webview.x5webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import com.tencent.smtt.sdk.WebView
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private var mX5WebView: X5WebView? = null
    private lateinit var mActivity: FragmentActivity
    private var mDsBridgeCallBack: ((String) -> Unit)? = null
    private var progressCallback: ((Int) -> Unit)? = null
    private var errorCallback: ((Int, String, String) -> Unit)? = null
    private var fileChooserLauncher: ActivityResultLauncher<Intent>? = null

    fun setProgressCallback(callback: (Int) -> Unit) {
        this.progressCallback = callback
    }

    fun setDsBridgeCallBack(callback: (String) -> Unit) {
        this.mDsBridgeCallBack = callback
    }

    fun setErrorCallback(callback: (Int, String, String) -> Unit) {
        this.errorCallback = callback
    }

    fun setActivity(activity: FragmentActivity) {
        this.mActivity = activity
    }

    override fun create(context: Context, viewId : Int, args: Any?): PlatformView {
        var initParams: String? = null
        // args is used only when it is a map, and a missing or non-string entry leaves initParams
        // null, so the view loads no page.
        if (args is Map<*, *>) initParams = args[KEY_INIT_URL] as? String

        // Each callback is wrapped in a lambda that reads the factory field when it fires, so
        // setters called after create still take effect.
        mX5WebView = X5WebView(
            mActivity, { mX5WebView = null }, fileChooserLauncher, { mDsBridgeCallBack?.invoke(it) },
            initParams, { progressCallback?.invoke(it) }
        ) { errorCode, description, failingUrl ->
            errorCallback?.invoke(errorCode, description, failingUrl)
        }
        return mX5WebView!!
    }

    fun handleActivityResult(uris: Array<Uri>?) {
        mX5WebView?.handleActivityResult(uris)
    }

    fun setFileLauncher(launcher: ActivityResultLauncher<Intent>) {
        this.fileChooserLauncher = launcher
        // Also passes the launcher to an existing view, which received only the launcher set at
        // creation time, possibly null.
        mX5WebView?.setFileLauncher(launcher)
    }

    companion object {
        const val KEY_INIT_URL = "init_url"
    }

    fun getWebView(): WebView? {
        return mX5WebView?.getWebView()
    }
}
