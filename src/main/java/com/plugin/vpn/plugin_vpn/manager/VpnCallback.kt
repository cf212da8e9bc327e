/*
 * Receives the outcome of a VPN start: success, or a coded failure.
 */
package com.plugin.vpn.plugin_vpn.manager

interface VpnCallback {
    fun onVpnConnectionSucceeded()
    fun onVpnConnectionFailed(code: Int, message: String)
}
