/*
 * Builds a new X5 response from the system response's MIME type, encoding, status, reason phrase,
 * headers and data stream; null in gives null out.
 */
package com.x5.webview.x5webview

import com.tencent.smtt.export.external.interfaces.WebResourceResponse

/**
 * 系统的 WebResourceResponse 转换为 X5 的响应
 */
object WebResourceResponseAdapter {
    fun adapter(response: android.webkit.WebResourceResponse?): WebResourceResponse? {
        if (response == null) return null
        return WebResourceResponse(
            response.mimeType, response.encoding, response.statusCode,
            response.reasonPhrase, response.responseHeaders, response.data
        )
    }
}
