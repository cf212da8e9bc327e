/*
 * Robolectric tests that run AmneziaService against the loopback TestServer and check
 * DomainGenerator's output against its seed and day arguments. Each test starts from
 * TestServer.reset, so routes set by one test don't carry into the next, and only /probe answers
 * (204) until a test adds its own paths.
 */
package org.amnezia.awg.trisoaring

import example.TestServer
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.Tunnel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AmneziaServiceTest {
    /**
     * A minimal config text that the Config stub's parse accepts: exactly one [Interface], plus a
     * [Peer], with every line in Key = Value form.
     */
    private val config = "[Interface]\nPrivateKey = a2V5\n[Peer]\nPublicKey = cGVlcg==\n"

    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun publicCallsReadTheServersAndReportState() = runBlocking {
        val base = TestServer.base
        // /key answers with the name, the encrypted config and key_index 0. /backup lists the
        // encrypted /key URL, so the test expects fetchBackupJson to reach the name n by going
        // through /backup.
        TestServer.routes["/key"] = 200 to JSONObject().put("name", "n").put("key", AesUtils.encrypt(config)).put("key_index", 0).toString()
        TestServer.routes["/backup"] = 200 to JSONArray().put(AesUtils.encrypt("$base/key")).toString()
        TestServer.routes["/text"] = 200 to "not json"
        val service = AmneziaService(RuntimeEnvironment.getApplication())

        // A new service's tunnel is expected DOWN, which is what the GoBackend stub reports for
        // any tunnel whose state it has not set.
        assertEquals(Tunnel.State.DOWN, service.getVPNState())
        assertEquals("VPN is not in UP state", service.getDetailedVPNStatus().details)
        assertEquals("$base/key", service.getJsonFromUrl("$base/backup")?.let { AesUtils.decrypt(it) })
        assertEquals("n", service.readJsonFromUrl("$base/key")?.getString("name"))
        assertEquals("n", service.fetchBackupJson()?.getString("name"))
        assertEquals("n", service.fetchConfigFromKey(service.readJsonFromUrl("$base/key")!!)?.vpnName)
        // After these successful reads the error code stays 0. The checks below expect a non-JSON
        // body and an unrouted path (404) to set ERROR_CODE_JSON_FETCH.
        assertEquals(0, service.lastErrorCode)

        assertNull(service.readJsonFromUrl("$base/text"))
        assertEquals(AmneziaService.ERROR_CODE_JSON_FETCH, service.lastErrorCode)
        assertNull(service.readDataFromUrl("$base/missing"))
        assertEquals(AmneziaService.ERROR_CODE_JSON_FETCH, service.lastErrorCode)
    }

    @Test
    fun domainsFollowSeedAndDay() {
        // The same seed and day must give the same list, and a change to either one is expected to
        // change it.
        val today = DomainGenerator.generateDomains("common", 0)
        assertEquals(today, DomainGenerator.generateDomains("common", 0))
        assertNotEquals(today, DomainGenerator.generateDomains("other", 0))
        assertNotEquals(today, DomainGenerator.generateDomains("common", 1))
    }
}
