package app.vpn

import android.net.ConnectivityManager
import android.net.Network

/**
 * Tells the detector when a VPN network comes and goes.
 */
class VpnNetworkCallback(private val detector: VpnDetector) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        detector.setCallbackReceived(true)
    }

    override fun onLost(network: Network) {
        detector.setCallbackReceived(false)
    }
}
