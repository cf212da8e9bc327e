/*
 * Exercises the x5webview plugin through the example Host, with the X5 view running on
 * Robolectric's system WebView shadow. Each test gets a new Host and a reset test server, and
 * createView makes view 1 loading the server's index page. The tests cover channel commands, page
 * events sent to Dart, link and file chooser handling across rotation, and caching of static
 * resources.
 */
package com.x5.webview.x5webview

import android.content.Intent
import android.net.Uri
import example.Host
import example.TestServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class X5webviewPluginTest {
    private val page = "${TestServer.base}/index.html"
    private lateinit var host: Host

    @Before
    fun setUp() {
        TestServer.reset()
        host = Host()
    }

    private fun createView() = host.createView("x5_web_view", 1, mapOf("init_url" to page))

    @Test
    fun viewLoadsInitUrlAndChannelCallsActOnIt() {
        // Before any view exists, canGoBack answers false and reload answers null rather than
        // failing.
        assertEquals(false, host.call("x5webview", "canGoBack").value)
        assertNull(host.call("x5webview", "reload").value)

        createView()
        assertEquals(page, host.web.lastLoadedUrl)
        host.call("x5webview", "loadUrl", mapOf("url" to "$page?next"))
        assertEquals("$page?next", host.web.lastLoadedUrl)
        host.call("x5webview", "reload")
        assertEquals(1, host.web.reloadInvocations)
        assertEquals(false, host.call("x5webview", "canGoBack").value)
        host.web.setCanGoBack(true)
        assertEquals(true, host.call("x5webview", "canGoBack").value)
        host.call("x5webview", "goBack")
        assertEquals(1, host.web.goBackInvocations)
        host.call("x5webview", "runJavaScript", mapOf("javascript" to "document.title"))
        assertEquals("document.title", host.web.lastEvaluatedJavascript)
        // stopLoading has no handler and must come back notImplemented.
        assertTrue(host.call("x5webview", "stopLoading").notImplemented)
    }

    @Test
    fun pageEventsReachDart() {
        createView()
        // A bridge call, a progress change and a load error must each reach Dart, in this order,
        // as JSON, a number and a map.
        host.pageCall("share", "hello")
        host.web.webChromeClient.onProgressChanged(host.webView, 50)
        host.web.webViewClient.onReceivedError(host.webView, -2, "net::ERR_NAME_NOT_RESOLVED", page)
        assertEquals(listOf(
            "x5webview onMessageReceived {\"methodName\":\"share\",\"methodArg\":\"hello\"}",
            "x5webview onProgressUpdate 50",
            "x5webview onWebResourceError {errorCode=-2, description=net::ERR_NAME_NOT_RESOLVED, failingUrl=$page}"
        ), host.toDart)
    }

    @Test
    fun foreignLinksOpenOutsideAndFileInputGetsThePickedFile() {
        createView()
        // A mailto link is taken over and opened outside through ACTION_VIEW, while an https link
        // is left to the web view.
        assertTrue(host.followLink("mailto:help@example.org"))
        val outside = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("mailto:help@example.org", outside.dataString)
        assertFalse(host.followLink("https://example.org/next"))

        // picked starts as an empty array, so the null check below proves that a cancelled pick
        // delivered null.
        var picked: Array<Uri>? = emptyArray()
        host.openFileInput { picked = it }
        val file = Uri.parse("content://media/external/images/1")
        assertEquals(Intent.ACTION_GET_CONTENT, host.answer(ok = true, data = file).action)
        assertArrayEquals(arrayOf(file), picked)
        // After rotation the chooser must launch from the new activity, and cancelling must hand
        // the page null.
        host.rotate()
        host.openFileInput { picked = it }
        host.answer(ok = false)
        assertNull(picked)
    }

    @Test
    fun staticResourcesGoThroughTheCache() {
        TestServer.routes["/app.js"] = 200 to "start()"
        TestServer.routes["/index.html"] = 200 to "<html></html>"
        createView()
        // Two requests for the script reach the server only once, so the second is served from the
        // cache.
        repeat(2) {
            val script = host.requestResource("${TestServer.base}/app.js")!!
            assertEquals("application/javascript", script.mimeType)
            assertEquals("start()", script.data.reader().readText())
        }
        assertEquals(1, TestServer.hits["/app.js"])
        // The HTML page and a missing resource are not intercepted and give null.
        assertNull(host.requestResource(page))
        assertNull(host.requestResource("${TestServer.base}/missing.css"))
    }
}
