/*
 * Drives the geeguard channel through the example Host in one ordered sequence, because
 * registration state carries from one call to the next. Method names and map keys all carry the
 * channel name as a prefix.
 */
package com.geetest.geeguard_flutter_plugin

import android.os.Looper
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeeguardFlutterPluginTest {
    private val channel = "com.geetest.geeguard_flutter_plugin"
    private val key = "$channel/methodParameters"

    /** The only test that registers, so that submitting before register is seen first. */
    @Test
    fun registerFetchAndSubmitReceipts() {
        val host = Host()
        val call = { method: String, arguments: Any? -> host.call(channel, "$channel/$method", arguments) }
        // Submitting before any register must be refused with 401.
        assertEquals("401", call("submitReceipt", mapOf("$key/signData" to "sign")).errorCode)
        assertTrue((call("sdkVersion", null).value as String).isNotEmpty())

        // register wants a map with an appId: a bare string or a map holding only serverURL gives
        // 400, while serverURL itself is optional.
        assertEquals("400", call("register", "someAppId").errorCode)
        assertEquals("400", call("register", mapOf("$key/serverURL" to "https://guard.example.org")).errorCode)
        assertEquals(true, call("register", mapOf("$key/appId" to "someAppId")).value)
        assertEquals(true, call("register", mapOf("$key/appId" to "someAppId", "$key/serverURL" to "https://guard.example.org")).value)

        // fetchReceipt takes the app id as a plain string and must reply on the main looper's
        // thread; a map instead gives 400.
        val fetched = call("fetchReceipt", "someAppId")
        assertEquals(Looper.getMainLooper().thread, fetched.thread)
        val receipt = fetched.value as Map<*, *>
        assertEquals("someAppId", receipt["$key/appId"])
        assertTrue(receipt["$key/geeToken"].toString().isNotEmpty())
        assertEquals("400", call("fetchReceipt", mapOf("$key/appId" to "someAppId")).errorCode)

        // Once registered, submitting works with or without a timeout; a bare string instead of a
        // map gives 400.
        for (arguments in listOf(mapOf("$key/signData" to "sign"), mapOf("$key/signData" to "sign", "$key/timeout" to 5))) {
            val submitted = call("submitReceipt", arguments).value as Map<*, *>
            assertEquals("someAppId", submitted["$key/appId"])
            assertTrue(submitted["$key/respondedGeeToken"].toString().isNotEmpty())
        }
        assertEquals("400", call("submitReceipt", "sign").errorCode)
    }
}
