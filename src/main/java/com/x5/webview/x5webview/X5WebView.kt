/*
 * Wraps a Tencent X5 WebView as a Flutter platform view. The constructor builds the view and
 * exposes a DsBridge to page scripts as "_dsbridge". It then applies the settings, installs the
 * page client and the chrome client, and loads the initial URL when one is given. Bridge messages,
 * progress and errors reach the owner through callbacks held in fields. dispose clears these and
 * destroys the view, after which getView and getWebView return null.
 */
package com.x5.webview.x5webview

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import io.flutter.plugin.platform.PlatformView

class X5WebView @SuppressLint("SetJavaScriptEnabled")
constructor(
    context: FragmentActivity,
    private var onDisposeCallback: (() -> Unit)?,
    private var fileChooserLauncher: ActivityResultLauncher<Intent>?,
    private var mDsBridgeCallBack: ((String) -> Unit)? = null,
    private val initUrl: String? = null,
    private var progressCallback: ((Int) -> Unit)? = null,
    private var errorCallback: ((Int, String, String) -> Unit)? = null) : PlatformView {


    private var mWebView: WebView? = null
    /**
     * Built once in init and kept, because handleActivityResult and setFileLauncher forward to it
     * later.
     */
    private val mX5WebChromeClient: X5WebChromeClient

    init {
        mWebView = WebView(context)


        val mDsBridge = DsBridge()
        // The bridge calls this object's field instead of the constructor argument, so clearing
        // the field in dispose also silences messages already posted to the main thread.
        mDsBridge.setDsBridgeCallBack { this@X5WebView.mDsBridgeCallBack?.invoke(it) }
        mWebView?.addJavascriptInterface(mDsBridge, "_dsbridge")

        mWebView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            supportZoom()
            setBuiltInZoomControls(false)
            cacheMode = WebSettings.LOAD_DEFAULT

            textZoom = 100
            setAppCacheEnabled(true) // 开启缓存功能
            setAppCachePath("${context.filesDir.absolutePath}/web")
            loadsImagesAutomatically = true // 支持自动加载图片
            setSupportMultipleWindows(false)
            blockNetworkImage = false
            blockNetworkLoads = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            loadWithOverviewMode = true
            useWideViewPort = true // 缩放至屏幕的大小

            setNeedInitialFocus(true) // 当webview调用requestFocus时为webview设置节点
            setGeolocationEnabled(true)
        }

        // 为了更精细的控制 WebView，可以自定义一个 WebViewClient：
        mWebView?.webViewClient = X5WebViewClient(context) { code, description, failingUrl ->
            errorCallback?.invoke(code, description, failingUrl)
        }

        // 设置 WebChromeClient，处理文件选择与加载进度

        mX5WebChromeClient = X5WebChromeClient(context).apply {
            // A null launcher is skipped here and can be supplied later through setFileLauncher.
            fileChooserLauncher?.let { setFileLauncher(it) }
            setProgressCallback { this@X5WebView.progressCallback?.invoke(it) }
        }
        mWebView?.webChromeClient = mX5WebChromeClient
        // A null or empty initUrl leaves the view blank until something else loads a page.
        if (initUrl != null && initUrl.isNotEmpty()) {
            mWebView?.loadUrl(initUrl)
        }
    }

    fun getWebView(): WebView? {
        return mWebView
    }


    override fun getView(): WebView? {
        return mWebView
    }

    override fun dispose() {
        // The owner's callback runs before the view is destroyed. Nulling it afterwards means a
        // repeated dispose does not call it again.
        mDsBridgeCallBack = null
        onDisposeCallback?.invoke()
        mWebView?.destroy()
        mWebView = null
        onDisposeCallback = null
    }

    /**
     * 处理文件选择后的数据返回
     */
    fun handleActivityResult(uris: Array<Uri>?) {
        mX5WebChromeClient.handleActivityResult(uris)
    }

    fun setFileLauncher(launcher: ActivityResultLauncher<Intent>) {
        this.fileChooserLauncher = launcher
        mX5WebChromeClient.setFileLauncher(launcher)
    }
}
