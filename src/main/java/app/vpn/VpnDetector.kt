/*
 * Detects whether a VPN is up by combining ConnectivityManager transport flags, a scan of network
 * interface names and VpnService consent. initializeNetworkMonitoring registers a VPN-only
 * callback whose object can set callbackReceived, which checkNetworkVpn later reads. cleanup
 * unregisters that callback. Without the network permissions, each check falls back to the
 * interface scan, adding the consent check where it uses one.
 */
package app.vpn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.util.Log
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class VpnDetector(private val context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Set only after registration succeeds, so cleanup has a callback to unregister. It is reset
     * to null when registration fails and on cleanup.
     */
    private var networkCallback: VpnNetworkCallback? = null
    /**
     * Written through setCallbackReceived and kept until it is set again. checkNetworkVpn treats
     * true as a VPN.
     */
    private var callbackReceived = false

    fun initializeNetworkMonitoring() {
        if (!hasNetworkPermissions()) return

        try {
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .build()

            networkCallback = VpnNetworkCallback(this)
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (e: Exception) {
            networkCallback = null
        }
    }

    fun cleanup() {
        networkCallback?.let {
            try {
                // Errors from unregistering are ignored, and the field is cleared either way.
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
            }
        }
        networkCallback = null
    }

    internal fun setCallbackReceived(value: Boolean) {
        callbackReceived = value
    }

    private fun hasNetworkPermissions(): Boolean {
        val permissions = listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE
        )

        // Both permissions must be granted; if either one is missing, this returns false.
        return permissions.all { permission ->
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    suspend fun validateVpnStatus(): VpnValidationResult = withContext(Dispatchers.IO) {
        VpnValidationTask(this@VpnDetector).run()
    }

    fun checkSystemVpn(): Boolean {
        return try {
            if (hasNetworkPermissions()) {
                val activeNetwork = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                val hasVpnTransport = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                val hasVpnInterface = hasVpnNetworkInterface()
                // VpnService.prepare returns null once this app holds the user's VPN consent.
                val vpnServiceActive = VpnService.prepare(context) == null

                Log.d(
                    "VpnDetector",
                    "System VPN check - Transport: $hasVpnTransport, Interface: $hasVpnInterface, Service: $vpnServiceActive"
                )

                if (!hasNetworkPermissions()) {
                    return hasVpnInterface && vpnServiceActive
                }

                // All three signals must agree. For example, a VPN transport with no up tun, tap,
                // awg or vpn interface gives false.
                return hasVpnTransport && hasVpnInterface && vpnServiceActive
            } else {
                val hasVpnInterface = hasVpnNetworkInterface()
                val vpnServiceActive = VpnService.prepare(context) == null

                Log.d(
                    "VpnDetector",
                    "Fallback VPN check - Interface: $hasVpnInterface, Service: $vpnServiceActive"
                )

                // Without permissions the transport flag is skipped, so the result rests on the
                // interface and consent checks.
                hasVpnInterface && vpnServiceActive
            }
        } catch (e: SecurityException) {
            // A SecurityException falls back to the interface and consent checks. Any other
            // exception reports no VPN.
            hasVpnNetworkInterface() && VpnService.prepare(context) == null
        } catch (e: Exception) {
            false
        }
    }

    internal fun checkNetworkVpn(): Boolean {
        return try {
            if (hasNetworkPermissions()) {
                val hasCallback = callbackReceived
                val allNetworks = connectivityManager.allNetworks
                val hasActiveVpn = allNetworks.any { network ->
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }

                Log.d("VpnDetector", "Network VPN check - Callback: $hasCallback, Active VPN: $hasActiveVpn")

                // Either a received callback or any network with VPN transport counts. The VPN
                // need not be the active network, and consent is not checked.
                hasCallback || hasActiveVpn
            } else {
                val hasInterface = hasVpnNetworkInterface()
                Log.d("VpnDetector", "Fallback network VPN check - Interface: $hasInterface")
                hasInterface
            }
        } catch (e: SecurityException) {
            // On a SecurityException only the interface scan decides. Other exceptions give false.
            hasVpnNetworkInterface()
        } catch (e: Exception) {
            false
        }
    }

    suspend fun waitForVpnStabilization(): Boolean = withContext(Dispatchers.IO) {
        // Polls every 300 ms for up to 3 s, about ten checks, and returns true on the first check
        // that passes.
        val maxWaitTime = 3_000L
        val checkInterval = 300L
        val startTime = System.currentTimeMillis()

        while (System.currentTimeMillis() - startTime < maxWaitTime) {
            val vpnInterface = hasVpnNetworkInterface()
            val vpnService = VpnService.prepare(context) == null

            if (vpnInterface && vpnService) {
                // Without permissions, the interface and consent checks are enough to return at
                // once.
                if (!hasNetworkPermissions()) {
                    Log.d("VpnDetector", "VPN stabilized (no network permissions) in ${System.currentTimeMillis() - startTime}ms")
                    return@withContext true
                }

                try {
                    val activeNetwork = connectivityManager.activeNetwork
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

                    // With permissions, the active network must also report VPN transport. An
                    // exception from this query is ignored and polling continues.
                    if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                        Log.d("VpnDetector", "VPN stabilized in ${System.currentTimeMillis() - startTime}ms")
                        return@withContext true
                    }
                } catch (e: Exception) {
                }
            }

            delay(checkInterval)
        }

        false
    }

    companion object {
        /**
         * Matches an interface that is up and whose lowercased name starts with tun, tap or awg or
         * contains vpn. An up tun0 gives true, while wlan0 or a down tun0 does not. A null list or
         * any exception gives false.
         */
        private fun hasVpnNetworkInterface(): Boolean {
            return try {
                NetworkInterface.getNetworkInterfaces()?.asSequence()?.firstOrNull {
                    val name = it.name.lowercase()
                    (name.startsWith("tun") || name.startsWith("tap") || name.startsWith("awg") || name.contains("vpn")) && it.isUp
                }?.let { foundInterface ->
                    Log.d("VpnDetector", "Found active VPN interface: ${foundInterface.name}")
                    true
                } ?: false
            } catch (e: Exception) {
                false
            }
        }
    }
}
