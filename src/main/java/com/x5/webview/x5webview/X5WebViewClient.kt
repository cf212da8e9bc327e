/*
 * Decides how the X5 WebView handles navigation, resource loading and errors. http and https URLs
 * load in place, while any other scheme is opened through an ACTION_VIEW intent and the navigation
 * is cancelled. Resource requests pass through the cache interceptor library, with adapters
 * converting requests and responses between X5 types and the library's types. Load errors go to an
 * optional callback, with null text replaced by an empty string.
 */
package com.x5.webview.x5webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst

class X5WebViewClient(
    private val context: Context,
    private val onErrorCallback: ((Int, String, String) -> Unit)? = null) : WebViewClient() {

    override fun onReceivedError(
        webView: WebView?,
        errorCode: Int, description: String?, failingUrl: String?
    ) {
        super.onReceivedError(webView, errorCode, description, failingUrl)
        onErrorCallback?.invoke(errorCode, description ?: "", failingUrl ?: "")
    }

    /**
     * Both overloads share needJumpToBrowser, so the old and new X5 callbacks route a URL the same
     * way.
     */
    override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean =
        needJumpToBrowser(url)

    override fun shouldOverrideUrlLoading(
        webView: WebView?, webResourceRequest: WebResourceRequest?
    ): Boolean = needJumpToBrowser(webResourceRequest?.url.toString())


    /**
     * Returns true when the WebView must not load the URL itself, and a null URL gives false. For
     * example, a URL with scheme tel starts an external app and returns true, while an https URL
     * returns false.
     */
    private fun needJumpToBrowser(url: String?): Boolean {
        return url?.let {
            val uri = Uri.parse(url)
            when (uri.scheme) {
                "http", "https" -> false // 网络资源自己加载
                else -> {
                    tryLaunchInBrowser(url)
                    true // 其它协议交给外部应用打开

                }
            }
        } ?: false
    }

    override fun shouldInterceptRequest(
        webView: WebView?, url: String?
    ): WebResourceResponse? = WebResourceResponseAdapter.adapter(
        WebViewCacheInterceptorInst.getInstance().interceptRequest(url)
    )


    override fun shouldInterceptRequest(
        webView: WebView?, webResourceRequest: WebResourceRequest?
    ): WebResourceResponse? {
        return WebResourceResponseAdapter.adapter(
            WebViewCacheInterceptorInst.getInstance()
                .interceptRequest(WebResourceRequestAdapter.adapter(webResourceRequest))
        )
    }

    private fun tryLaunchInBrowser(url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                // The context may not be an activity, so the intent needs a new task to start.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.parse(url)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
