/*
 * Checks the native channel through the example Host: the platform version, a user agent built
 * from the http.agent property plus a fixed suffix, and notImplemented for an unknown method.
 */
package com.example.oss_plugin

import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OssPluginTest {
    @Test
    fun answersPlatformVersionAndUserAgent() {
        val host = Host()
        assertEquals("Android 15", host.call("native", "getPlatformVersion").value)
        assertEquals("${System.getProperty("http.agent") ?: ""} android mobile", host.call("native", "getUserAgent").value)
        assertTrue(host.call("native", "getBatteryLevel").notImplemented)
    }
}
