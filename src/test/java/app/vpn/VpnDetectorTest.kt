/*
 * Exercises VpnDetector under Robolectric. One test checks stabilization, full validation, a
 * failing probe and withheld consent in sequence. The other grants network-state permissions and
 * drives the registered network callback by hand. setUp resets the test server and clears the
 * shadow prepare result, so each test starts with consent given.
 */
package app.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import example.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Needs a tunnel interface awg0 up on this machine, as .ci/run makes it. */
@RunWith(RobolectricTestRunner::class)
class VpnDetectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val detector = VpnDetector(app)

    @Before
    fun setUp() {
        TestServer.reset()
        ShadowVpnService.setPrepareResult(null)
    }

    @Test
    fun validatesTheTunnelAndTheWayOut() = runBlocking {
        assertTrue(detector.waitForVpnStabilization())
        assertTrue(detector.validateVpnStatus().isValid)
        // With the probe route answering 500, only the external reachability check is expected to
        // fail.
        TestServer.routes["/probe"] = 500 to ""
        assertFalse(detector.validateVpnStatus().canReachExternal)
        // A non-null prepare result means consent is still needed, which the detector must report
        // as no system VPN.
        ShadowVpnService.setPrepareResult(Intent())
        assertFalse(detector.checkSystemVpn())
    }

    @Test
    fun withNetworkPermissionsTheActiveNetworkMustBeAVpnAndIsMonitored() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE)
        // With the permissions granted, both checks must fail before any network callback has
        // arrived.
        assertFalse(detector.checkSystemVpn())
        assertFalse(detector.checkNetworkVpn())

        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        detector.initializeNetworkMonitoring()
        val callback = connectivity.networkCallbacks.single()
        // onAvailable and onLost are called by hand and must flip what checkNetworkVpn reports.
        callback.onAvailable(manager.activeNetwork!!)
        assertTrue(detector.checkNetworkVpn())
        callback.onLost(manager.activeNetwork!!)
        assertFalse(detector.checkNetworkVpn())
        // cleanup must unregister the single callback that monitoring registered.
        detector.cleanup()
        assertEquals(0, connectivity.networkCallbacks.size)
    }
}
