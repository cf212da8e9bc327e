// Stand-in for the AmneziaWG tunnel library's Tunnel (org.amnezia.awg, not served by any registry
// here).
package org.amnezia.awg.backend

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    fun getName(): String
    fun onStateChange(newState: State)
}
