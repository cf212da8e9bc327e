/*
 * Wraps an X5 request in an android.webkit.WebResourceRequest whose getters read the wrapped
 * request at each call rather than copying its values up front. A null request gives null, so
 * callers can pass the X5 callback's argument straight through.
 */
package com.x5.webview.x5webview

import android.net.Uri
import com.tencent.smtt.export.external.interfaces.WebResourceRequest

/**
 * X5 的请求转换为系统的 WebResourceRequest，供缓存库使用
 */
object WebResourceRequestAdapter {
    fun adapter(request: WebResourceRequest?): android.webkit.WebResourceRequest? {
        if (request == null) return null
        return object : android.webkit.WebResourceRequest {
            override fun getUrl(): Uri = request.url
            override fun isForMainFrame(): Boolean = request.isForMainFrame
            override fun isRedirect(): Boolean = request.isRedirect
            override fun hasGesture(): Boolean = request.hasGesture()
            override fun getMethod(): String = request.method
            override fun getRequestHeaders(): Map<String, String> = request.requestHeaders
        }
    }
}
