// Stand-in for the AmneziaWG tunnel library's GoBackend (org.amnezia.awg, not served by any
// registry here). The real one drives a native tunnel device; this plain stand-in only keeps each
// tunnel's state and creates no network interface.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(context: Context) {
    private val states = mutableMapOf<Tunnel, Tunnel.State>()

    /** Android's VpnService, so that GoBackend.VpnService.prepare asks Android for VPN consent. */
    class VpnService : android.net.VpnService() {
        companion object {
            fun prepare(context: Context?): android.content.Intent? = android.net.VpnService.prepare(context)
        }
    }

    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel] ?: Tunnel.State.DOWN

    /** Going UP needs a config; the new state is returned and told to the tunnel. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) requireNotNull(config) { "A tunnel needs a config to go up" }
        states[tunnel] = state
        tunnel.onStateChange(state)
        return state
    }
}
