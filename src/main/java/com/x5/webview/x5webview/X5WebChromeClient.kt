/*
 * Extends the X5 chrome client to pass page load progress to a registered callback and to route
 * the page's file chooser through an activity result launcher. onShowFileChooser holds the page's
 * callback until handleActivityResult delivers the chosen URIs, so setFileLauncher must be called
 * before any file input can work.
 */
package com.x5.webview.x5webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

class X5WebChromeClient(context: Context) : WebChromeClient() {
    private var fileLauncher: ActivityResultLauncher<Intent>? = null
    private var progressCallback: ((Int) -> Unit)? = null
    // 页面的文件选择回调，选择结果返回后交给它
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun setFileLauncher(launcher: ActivityResultLauncher<Intent>) {
        this.fileLauncher = launcher
    }

    fun setProgressCallback(callback: (Int) -> Unit) {
        this.progressCallback = callback
    }

    override fun onProgressChanged(webView: WebView?, progress: Int) {
        super.onProgressChanged(webView, progress)
        progressCallback?.invoke(progress)
    }

    override fun onShowFileChooser(
        webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?
    ): Boolean {
        // Without a launcher, returning false tells the web view that no chooser was shown.
        val launcher = fileLauncher ?: return false
        filePathCallback = callback
        // Falls back to picking content of any type when the page gave no chooser parameters.
        launcher.launch(params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*"))
        return true
    }

    /**
     * 选择结果（取消时为 null）只交给页面一次
     */
    fun handleActivityResult(uris: Array<Uri>?) {
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }
}
