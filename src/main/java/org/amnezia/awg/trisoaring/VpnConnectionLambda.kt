/*
 * Tries up to three times to bring the VPN up, and each attempt prepares a config and names the
 * tunnel after it. An attempt without a config records a retrieval error and moves on. If every
 * attempt is used up, handleConnectionFailure decides the result.
 */
package org.amnezia.awg.trisoaring

import kotlinx.coroutines.CoroutineScope

class VpnConnectionLambda(private val service: AmneziaService) {
    suspend operator fun invoke(scope: CoroutineScope): Result<AmneziaService.VpnResult> {
        return try {
            service.resetErrorCode()
            service.initializeVpnValidation()

            val maxRetries = 3

            repeat(maxRetries) { attempt ->
                service.prepareConfig()?.let { config ->
                    service.tunnelName = config.vpnName

                    val result = service.establishVpnConnection(config, attempt, maxRetries)

                    if (result != null) {
                        // This is a non-local return out of repeat's inline lambda, so the first
                        // non-null result ends invoke and skips the remaining attempts.
                        return result
                    }
                } ?: run {
                    service.recordErrorCode(AmneziaService.ERROR_CONFIG_RETRIEVAL_FAILED)
                }
            }

            return service.handleConnectionFailure(maxRetries)
        } catch (e: Throwable) {
            // Any throwable, including one thrown by the connection steps themselves, releases VPN
            // resources before the failure is reported with the recorded code.
            service.cleanupVpnResources()
            service.recordErrorCode(AmneziaService.ERROR_VPN_STATE_UP_FAILED)
            Result.failure(Exception("[${service.errorCode}] ${e.message}"))
        }
    }
}
