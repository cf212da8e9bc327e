/*
 * Takes calls from page scripts through call, wraps the method name and argument into one JSON
 * string, and hands it to the registered callback on the main thread. Until setDsBridgeCallBack
 * runs, any incoming call is dropped.
 */
package com.x5.webview.x5webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class DsBridge {
    private val handler = Handler(Looper.getMainLooper())
    private var mDsBridgeCallBack: ((String) -> Unit)? = null

    fun setDsBridgeCallBack(callback: (String) -> Unit) {
        this.mDsBridgeCallBack = callback
    }

    @JavascriptInterface
    fun call(methodName: String, argStr: String?) {
        if (mDsBridgeCallBack == null) return

        // The callback field is read again when this runs, so a posted call uses whatever callback
        // is set at that moment.
        fun execute() = mDsBridgeCallBack?.invoke(createJson(methodName, argStr))

        // 回调需在主线程执行
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            handler.post { execute() }
        } else execute()
    }

    private fun createJson(methodName: String, methodArg: String?): String {
        return try {
            JSONObject().apply {
                put("methodName", methodName)
                put("methodArg", methodArg)
            }.toString()
        } catch (_: JSONException) {
            "{}"
        }
    }
}
