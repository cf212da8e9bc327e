/*
 * Runs the three checks in a fixed order, system VPN, tunnel interface and then the probe request,
 * and packs them with a readable summary into one result. Every probe opens a new connection with
 * a 3 second connect and read timeout.
 */
package app.vpn

import java.net.HttpURLConnection
import java.net.URL

/**
 * One validation: the system sees the VPN, the tunnel interface is up, and the probe URL (system
 * property vpn.probe.url) answers 2xx through it.
 */
class VpnValidationTask(private val detector: VpnDetector) {
    fun run(): VpnValidationResult {
        val isVpnActive = detector.checkSystemVpn()
        val isTunnelInterfaceUp = detector.checkNetworkVpn()
        val canReachExternal = canReachExternal()
        return VpnValidationResult(
            isVpnActive,
            isTunnelInterfaceUp,
            canReachExternal,
            "VPN active: $isVpnActive, tunnel interface up: $isTunnelInterfaceUp, external reachable: $canReachExternal"
        )
    }

    private fun canReachExternal(): Boolean {
        return try {
            val connection = URL(System.getProperty("vpn.probe.url", DEFAULT_PROBE_URL)).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            try {
                // Any status outside 200..299 counts as unreachable: the default probe's 204
                // passes, while a 503 fails.
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val DEFAULT_PROBE_URL = "https://connectivitycheck.gstatic.com/generate_204"
        private const val TIMEOUT_MILLIS = 3_000
    }
}
