/*
 * Declares the VPN manager contract: activity wiring, starting, status query, result callback and
 * release.
 */
package com.plugin.vpn.plugin_vpn.manager

import androidx.activity.ComponentActivity

interface IVpnManager {
    fun setVpnCallback(callback: VpnCallback)
    fun initWithActivity(activity: ComponentActivity)
    fun startVpn(activity: ComponentActivity)
    fun isVpnOpen(): Boolean
    fun clearVpnCallback()
    fun release()
}
