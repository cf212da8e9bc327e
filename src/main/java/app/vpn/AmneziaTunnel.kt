package app.vpn

import android.util.Log
import org.amnezia.awg.backend.Tunnel

/**
 * The tunnel AmneziaService drives, named awg0 so that VpnDetector sees its interface.
 */
class AmneziaTunnel : Tunnel {
    override fun getName(): String = "awg0"

    override fun onStateChange(newState: Tunnel.State) {
        Log.d("AmneziaTunnel", "${getName()} state changed to $newState")
    }
}
