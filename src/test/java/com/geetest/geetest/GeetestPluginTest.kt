/*
 * Checks verifyWithCaptcha through the example Host. A captchaId gives a success map that echoes
 * the id and carries non-empty token fields, a missing one gives a failure map with error tips,
 * and reset is not implemented.
 */
package com.geetest.geetest

import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeetestPluginTest {
    @Test
    fun verifyWithCaptchaAnswersTheResultOrTheErrorTips() {
        val host = Host()
        val passed = host.call("geetest", "verifyWithCaptcha", mapOf("captchaId" to "abc")).value as Map<*, *>
        assertEquals(true, passed["isSuccess"])
        assertEquals("abc", passed["captchaId"])
        listOf("lotNumber", "passToken", "genTime", "captchaOutput").forEach { assertTrue(it, passed[it].toString().isNotEmpty()) }

        // A missing captchaId comes back as a successful reply whose map reports failure, not as a
        // channel error.
        val failed = host.call("geetest", "verifyWithCaptcha", emptyMap<String, Any>()).value as Map<*, *>
        assertEquals(false, failed["isSuccess"])
        assertTrue(failed["errorTips"].toString().isNotEmpty())
        assertTrue(host.call("geetest", "reset").notImplemented)
    }
}
