/*
 * Lets the plugins run on Robolectric without a Flutter engine. Host stands in for the engine's
 * messenger and view registry, the activity lifecycle, the user's answers and the web engine's
 * callbacks. Tests call its methods directly, while ExampleHost feeds it the lines of a calls
 * file. Replies are caught through MethodChannel.Result in an AtomicReference and awaited by
 * idling the main looper, so plugins that answer at once or later from another thread both work.
 * Channel handlers, view factories, the last created view and the messages sent to Dart are kept
 * across calls.
 */
package example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.fragment.app.FragmentActivity
import com.example.oss_plugin.OssPlugin
import com.geetest.geeguard_flutter_plugin.GeeguardFlutterPlugin
import com.geetest.geetest.GeetestPlugin
import com.plugin.vpn.plugin_vpn.PluginVpnPlugin
import com.x5.webview.x5webview.DsBridge
import com.x5.webview.x5webview.X5webviewPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView

/**
 * The example host: plays the calls file named by the system property `calls`, printing each
 * reply and each call the plugins send to Dart. Run it with `mvn test -Dtest=ExampleHost -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun play() {
        // Routes Robolectric's log output to stdout so plugin logs appear between the printed
        // calls.
        ShadowLog.stream = System.out
        val host = Host(::println)
        // Blank lines and lines starting with # are skipped; every other line is one play step.
        File(System.getProperty("calls")).forEachLine { if (it.isNotBlank() && !it.startsWith("#")) host.play(it) }
    }
}

/** [thread] is the one the plugin replied on. */
class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null, val notImplemented: Boolean = false,
            val thread: Thread = Thread.currentThread()) {
    override fun toString() = when {
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $errorMessage ${value ?: ""}".trim()
        else -> "success $value"
    }
}

/**
 * Does the Flutter engine's part: attaches the five plugins to a FragmentActivity that is created
 * and not yet started, carries Dart's calls to them, and plays the OS, the user and the web engine.
 */
class Host(private val print: (String) -> Unit = {}) {
    // The activity is created but not started, so plugins can attach first; init starts and
    // resumes it afterwards.
    private var controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
    val activity: FragmentActivity
        get() = controller.get()
    // Filled by the plugins' setMessageHandler calls at attach time; send throws if a channel has
    // no handler.
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    val toDart = mutableListOf<String>()
    private var view: PlatformView? = null
    private val plugins: List<FlutterPlugin> = listOf(OssPlugin(), GeeguardFlutterPlugin(), GeetestPlugin(), PluginVpnPlugin(), X5webviewPlugin())
    // Only these plugins receive activity attach, detach and reattach calls.
    private val activityAware = plugins.filterIsInstance<ActivityAware>()

    private val messenger = object : BinaryMessenger {
        // Calls to Dart are recorded and printed but never answered; the callback is ignored.
        override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
            toDart += "$channel ${call.method} ${call.arguments}"
            print("<- ${toDart.last()}")
        }

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            handlers[channel] = handler
        }
    }

    private val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
            factories[viewTypeId] = factory
            return true
        }
    }

    init {
        // Clears any pending consent so every new Host starts with VPN consent given.
        ShadowVpnService.setPrepareResult(null)
        val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry)
        plugins.forEach { it.onAttachedToEngine(binding) }
        // Engine attach comes first so the channels exist before activity attach, and the activity
        // starts only after both.
        activityAware.forEach { it.onAttachedToActivity(activityBinding) }
        controller.start().resume()
    }

    private val activityBinding: ActivityPluginBinding
        get() = object : ActivityPluginBinding {
            override val activity: Activity = this@Host.activity
        }

    /** A configuration change: the activity is destroyed and made anew, and the plugins reattach to the new one. */
    fun rotate() {
        activityAware.forEach { it.onDetachedFromActivityForConfigChanges() }
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        // As in init, plugins reattach while the new activity is only created, before it is
        // started and resumed.
        activityAware.forEach { it.onReattachedToActivityForConfigChanges(activityBinding) }
        controller.start().resume()
    }

    /** Dart's call; the returned function gives the reply once it has come. */
    fun send(channel: String, method: String, arguments: Any? = null): () -> Reply? {
        // Written from whatever thread the plugin answers on, hence atomic; a later answer
        // overwrites an earlier one.
        val reply = AtomicReference<Reply?>()
        handlers[channel]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(Reply(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.set(Reply(errorDetails, errorCode, errorMessage))
            override fun notImplemented() = reply.set(Reply(null, notImplemented = true))
        })
        return reply::get
    }

    /** Dart's call; a reply that comes later is awaited while the main looper runs. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = send(channel, method, arguments)
        // Waits up to the default 60 seconds; if no reply has come by then, the !! below throws.
        await { reply() != null }
        return reply()!!
    }

    fun await(timeoutMillis: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // Each round runs pending main-looper tasks and then sleeps 10 ms, so replies posted to
        // the main thread get delivered; on timeout it returns without failing.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Throws if no factory was registered for the view type; the created view becomes the one that
    // webView and web refer to.
    fun createView(viewType: String, id: Int, arguments: Any?): PlatformView =
        factories[viewType]!!.create(activity, id, arguments).also { view = it }

    /** The system WebView the shown X5 view runs on, without the X5 core. */
    val webView: android.webkit.WebView
        get() = (view!!.getView() as com.tencent.smtt.sdk.WebView).view as android.webkit.WebView

    // The shadow of that system WebView, used to read loads and to reach the clients the plugin
    // set on it.
    val web: ShadowWebView
        get() = shadowOf(webView)

    // A non-null prepare result keeps VPN consent needed until answer gives it.
    fun consentNeeded() = ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))

    /** The user answers the activity started for a result; ok to the consent screen gives consent. */
    fun answer(ok: Boolean, data: Uri? = null): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        // Only an accepted consent screen clears the pending consent, and it does so before the
        // result is delivered.
        if (ok && started.intent.action == VpnService.SERVICE_INTERFACE) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            data?.let { Intent().setData(it) })
        return started.intent
    }

    fun detach() = activityAware.forEach { it.onDetachedFromActivity() }

    // Calls the object the plugin registered as the _dsbridge JavaScript interface, as page script
    // would.
    fun pageCall(name: String, arg: String?) = (web.getJavascriptInterface("_dsbridge") as DsBridge).call(name, arg)

    fun followLink(url: String) = web.webViewClient.shouldOverrideUrlLoading(webView, url)

    // A plain GET for a subresource rather than the main frame, with no headers.
    fun requestResource(url: String) = web.webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** The page's file input; [onResult] gets what the page's callback receives. */
    fun openFileInput(onResult: (Array<Uri>?) -> Unit) = web.webChromeClient.onShowFileChooser(webView,
        ValueCallback { onResult(it) }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        })

    // Calls sent by play that are still waiting for a reply, each with its line, kept from one
    // play line to the next.
    private val pending = mutableListOf<Pair<String, () -> Reply?>>()

    /**
     * Plays one line of a calls file (see README.md) and prints what came of it. A reply is awaited
     * until it comes or an activity waits for the user's answer; then it is printed when it comes.
     */
    fun play(line: String) {
        print("> $line")
        // At most four words, so the last word of view and load-error lines may hold spaces.
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        val result: Any? = when (words[0]) {
            "view" -> createView(words[1], words[2].toInt(), json(words.getOrNull(3))).let { "created, loaded ${web.lastLoadedUrl}" }
            "consent-needed" -> consentNeeded()
            "answer" -> answer(words[1] == "ok", words.getOrNull(2)?.let(Uri::parse))
            "detach" -> detach()
            "rotate" -> rotate()
            "page-call" -> pageCall(words[1], words.getOrNull(2))
            "progress" -> web.webChromeClient.onProgressChanged(webView, words[1].toInt())
            "load-error" -> web.webViewClient.onReceivedError(webView, words[1].toInt(), words.getOrNull(3), words[2])
            "link" -> "overridden: ${followLink(words[1])}, started: ${shadowOf(activity).nextStartedActivity}"
            "resource" -> requestResource(words[1])?.let { "${it.mimeType} ${it.data.reader().readText()}" }
            "file-input" -> openFileInput { print("page got files: ${it?.toList()}") }
            else -> {
                // Any other first word names a channel and the second a method; the rest of the
                // line, split off as a third part, is the JSON arguments.
                pending.add(line to send(words[0], words[1], json(line.trim().split(Regex("\\s+"), limit = 3).getOrNull(2))))
                Unit
            }
        }
        // Steps whose result is Unit print nothing here.
        if (result != Unit) print("< $result")
        // Stops waiting once every pending call has a reply or an activity awaits the user's
        // answer, so a consent or file prompt does not block until the timeout.
        await { pending.all { it.second() != null } || shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Then idles another 300 ms so that late messages to Dart and replies are caught before
        // printing.
        await(300) { false }
        // Prints and drops each call that has replied; the rest stay pending for later lines.
        pending.removeAll { (call, reply) -> reply()?.also { print("< $call: $it") } != null }
    }

    // Turns JSON text into plain Kotlin values, and no text gives null: {"a":[1,null]} becomes a
    // map of a to a list of 1 and null.
    private fun json(text: String?): Any? = text?.let { plain(JSONTokener(it).nextValue()) }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
