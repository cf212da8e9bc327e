/*
 * Stops the monitor, then asks the backend to set the tunnel DOWN. It reports success only if the
 * state that comes back is DOWN. Any other state records ERROR_VPN_STATE_DOWN_FAILED, and a
 * throwable records ERROR_VPN_STOP_FAILED.
 */
package org.amnezia.awg.trisoaring

import kotlinx.coroutines.CoroutineScope
import org.amnezia.awg.backend.Tunnel

class VpnStopLambda(private val service: AmneziaService) {
    suspend operator fun invoke(scope: CoroutineScope): Result<AmneziaService.VpnResult> {
        return try {
            service.vpnMonitor.cleanup()

            service.backend.value.setState(service.tunnel, Tunnel.State.DOWN, null).let { newState ->
                if (newState == Tunnel.State.DOWN) {
                    return Result.success(
                        AmneziaService.VpnResult(
                            newState,
                            service.tunnelName,
                            "Success to stop VPN",
                            false,
                            ""
                        )
                    )
                } else {
                    service.recordErrorCode(AmneziaService.ERROR_VPN_STATE_DOWN_FAILED)
                    return Result.failure(Exception("[${service.errorCode}] ${service.tunnelName} Failed to stop VPN"))
                }
            }
        } catch (e: Throwable) {
            // Cleanup runs again here because the throwable may have come from setState after the
            // first cleanup had already run, or from that cleanup itself.
            service.vpnMonitor.cleanup()
            service.recordErrorCode(AmneziaService.ERROR_VPN_STOP_FAILED)
            return Result.failure(Exception("[${service.errorCode}] ${e.message}"))
        }
    }
}
