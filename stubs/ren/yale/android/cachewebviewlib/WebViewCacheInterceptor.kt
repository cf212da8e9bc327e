// Stand-in for the web resource cache library (ren.yale.android.cachewebviewlib, not served by any
// registry here): a small working replacement. A GET of a static resource (script, style, image,
// font) is served from the cache folder, or downloaded, stored and served; anything else gives null
// so the web view loads it itself.
package ren.yale.android.cachewebviewlib

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

enum class CacheType { NORMAL }

class WebViewCacheInterceptor private constructor() {
    class Builder(context: Context) {
        internal var cachePath = File(context.cacheDir, "webViewCache")
        internal var cacheSize = 100L * 1024 * 1024
        internal var connectTimeoutSecond = 20L
        internal var readTimeoutSecond = 20L

        fun setCachePath(file: File) = apply { cachePath = file }
        /**
         * In this stub the folder is ignored, while the library's builder keeps it as its dynamic
         * cache path.
         */
        fun setDynamicCachePath(file: File) = apply { }
        fun setCacheSize(size: Long) = apply { cacheSize = size }
        fun setConnectTimeoutSecond(seconds: Long) = apply { connectTimeoutSecond = seconds }
        fun setReadTimeoutSecond(seconds: Long) = apply { readTimeoutSecond = seconds }
        /**
         * In this stub the type is ignored, while the library's builder keeps the chosen cache
         * type.
         */
        fun setCacheType(type: CacheType) = apply { }
    }
}

class WebViewCacheInterceptorInst private constructor() {
    private var builder: WebViewCacheInterceptor.Builder? = null

    companion object {
        private val instance = WebViewCacheInterceptorInst()
        private val MIME_TYPES = mapOf(
            "js" to "application/javascript", "css" to "text/css", "png" to "image/png",
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
            "svg" to "image/svg+xml", "ico" to "image/x-icon", "woff" to "font/woff",
            "woff2" to "font/woff2", "ttf" to "font/ttf", "otf" to "font/otf"
        )

        @JvmStatic
        fun getInstance() = instance
    }

    fun init(builder: WebViewCacheInterceptor.Builder) {
        this.builder = builder
    }

    fun interceptRequest(request: WebResourceRequest?): WebResourceResponse? =
        if (request?.method.equals("GET", true)) interceptRequest(request?.url?.toString()) else null

    fun interceptRequest(url: String?): WebResourceResponse? {
        val settings = builder ?: return null
        val mimeType = MIME_TYPES[url?.substringBefore('?')?.substringAfterLast('.', "")?.lowercase()] ?: return null
        return try {
            val name = MessageDigest.getInstance("MD5").digest(url!!.toByteArray()).joinToString("") { "%02x".format(it) }
            val file = File(settings.cachePath, name)
            if (!file.exists()) {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = (settings.connectTimeoutSecond * 1000).toInt()
                connection.readTimeout = (settings.readTimeoutSecond * 1000).toInt()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                settings.cachePath.mkdirs()
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                trim(settings)
            }
            WebResourceResponse(mimeType, "UTF-8", file.inputStream())
        } catch (e: Exception) {
            null
        }
    }

    /** Deletes the oldest files until the folder fits the cache size. */
    private fun trim(settings: WebViewCacheInterceptor.Builder) {
        val files = settings.cachePath.listFiles()?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        for (file in files) {
            if (size <= settings.cacheSize) break
            size -= file.length()
            file.delete()
        }
    }
}
