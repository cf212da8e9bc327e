// Stand-in for the Flutter engine's plugin API (io.flutter, not served by any registry here): a
// plain host-side replacement with the members the plugins call. Calls travel as MethodCall
// objects instead of encoded bytes.
package io.flutter.plugin.common

/** Carries method calls between Dart (the host) and the plugins, one handler per channel name. */
interface BinaryMessenger {
    /** A call from a plugin to Dart; [callback] gets Dart's reply, if any. */
    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?)

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.send(name, MethodCall(method, arguments), callback)
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
