/*
 * Holds three validation checks and a summary; valid only when all three pass.
 */
package app.vpn

data class VpnValidationResult(
    val isVpnActive: Boolean,
    val isTunnelInterfaceUp: Boolean,
    val canReachExternal: Boolean,
    val details: String
) {
    val isValid: Boolean
        get() = isVpnActive && isTunnelInterfaceUp && canReachExternal
}
