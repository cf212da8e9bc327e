/*
 * Exercises openVpn on the plugin_vpn channel against the local test server, whose /api1 serves by
 * default a key JSON holding the AES-encrypted config below. The tests change routes to cover
 * consent, decrypt and parse failures, the backup path and retries, and they read the tunnel's
 * state log for UP and DOWN.
 */
package com.plugin.vpn.plugin_vpn

import example.Host
import example.TestServer
import org.amnezia.awg.trisoaring.AesUtils
import org.amnezia.awg.trisoaring.AmneziaService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Needs a tunnel interface awg0 up on this machine, as .ci/run makes it. */
@RunWith(RobolectricTestRunner::class)
class PluginVpnPluginTest {
    /**
     * A minimal config: one interface and one peer at localhost:51820 routing all IPv4 traffic.
     */
    private val config = "[Interface]\nPrivateKey = a2V5\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = cGVlcg==\nEndpoint = localhost:51820\nAllowedIPs = 0.0.0.0/0\n"

    private fun keyJson(key: String?) = JSONObject().put("name", "test-server").put("key", key).put("key_index", 1).toString()

    private fun openVpn(host: Host = Host()) = host.call("plugin_vpn", "openVpn").value as Map<*, *>

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.routes["/api1"] = 200 to keyJson(AesUtils.encrypt(config))
    }

    @Test
    fun openVpnConnectsAndDetachSetsTunnelDown() {
        val host = Host()
        assertEquals(mapOf("success" to true), openVpn(host))
        host.detach()
        // The DOWN state may be logged later, so the test waits for it before checking the exact
        // two-entry log.
        host.await { ShadowLog.getLogsForTag("AmneziaTunnel").any { it.msg.endsWith("DOWN") } }
        assertEquals(listOf("awg0 state changed to UP", "awg0 state changed to DOWN"),
            ShadowLog.getLogsForTag("AmneziaTunnel").map { it.msg })
    }

    @Test
    fun refusedConsentAnswers20000AndConsentGivenLaterOrAfterRotationConnects() {
        val host = Host()
        // Each attempt makes consent needed, sends openVpn without waiting, answers the consent
        // activity and then waits for the reply.
        val openWithConsent = { ok: Boolean ->
            host.consentNeeded()
            val reply = host.send("plugin_vpn", "openVpn")
            host.answer(ok)
            host.await { reply() != null }
            reply()?.value
        }
        assertEquals(mapOf("success" to false, "errorCode" to "20000", "errorMessage" to "VPN Startup Failure"), openWithConsent(false))
        assertEquals(mapOf("success" to true), openWithConsent(true))
        // After rotation, the consent request must go through the new activity.
        host.rotate()
        assertEquals(mapOf("success" to true), openWithConsent(true))
    }

    @Test
    fun keyThatIsNotAConfigAnswersItsCode() {
        // A key that is not base64 fails decryption, and encrypted text with no [Interface] or
        // [Peer] section fails parsing; each reply carries its own code.
        TestServer.routes["/api1"] = 200 to keyJson("not base64!")
        assertEquals("${AmneziaService.ERROR_DECRYPT_FAILED}", openVpn()["errorCode"])
        TestServer.routes["/api1"] = 200 to keyJson(AesUtils.encrypt("Address = 10.8.0.2/32"))
        assertEquals("${AmneziaService.ERROR_CONFIG_PARSING_FAILED}", openVpn()["errorCode"])
    }

    @Test
    fun noServerTriesTheBackupThenAnswersTheFirstCode() {
        // With no key route every API fails; the backup is requested three times and the reply
        // keeps the connection failure code.
        TestServer.routes.remove("/api1")
        val reply = openVpn()
        assertEquals(false, reply["success"])
        assertEquals("${AmneziaService.ERROR_URL_CONNECTION_FAILED}", reply["errorCode"])
        assertTrue(reply["errorMessage"].toString().startsWith("[${AmneziaService.ERROR_URL_CONNECTION_FAILED}]"))
        assertEquals(3, TestServer.hits["/backup"])
    }

    @Test
    fun backupApiGivesTheUrlOfTheKey() {
        TestServer.routes["/key"] = TestServer.routes.remove("/api1")!!
        // The backup answers a JSON array whose first item is the encrypted URL of the key route.
        TestServer.routes["/backup"] = 200 to JSONArray().put(AesUtils.encrypt("${TestServer.base}/key")).toString()
        assertEquals(mapOf("success" to true), openVpn())
    }

    @Test
    fun failedValidationTriesThreeTimesAndKeepsTheFirstCode() {
        // /api1 fails with 500 and the key moves to /api2. With the probe failing, validation
        // fails, /api2 is hit three times, and the code stays /api1's connection failure.
        TestServer.routes["/api2"] = TestServer.routes.remove("/api1")!!
        TestServer.routes["/api1"] = 500 to "down"
        TestServer.routes["/probe"] = 503 to ""
        val reply = openVpn()
        assertEquals(mapOf("success" to false, "errorCode" to "${AmneziaService.ERROR_URL_CONNECTION_FAILED}",
            "errorMessage" to "VPN Connection Failure"), reply)
        assertEquals(3, TestServer.hits["/api2"])
    }
}
