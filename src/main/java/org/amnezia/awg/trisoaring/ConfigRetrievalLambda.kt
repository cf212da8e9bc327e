/*
 * Reads the server JSON and passes it to fetchConfigFromKey. It returns null when there is no
 * JSON, and also on any exception, after recording ERROR_CONFIG_RETRIEVAL_FAILED.
 */
package org.amnezia.awg.trisoaring

import kotlinx.coroutines.CoroutineScope

class ConfigRetrievalLambda(private val service: AmneziaService) {
    suspend operator fun invoke(scope: CoroutineScope): AmneziaService.ConfigResult? {
        return try {
            service.getServerJson()?.let { json ->
                service.fetchConfigFromKey(json)
            }
        } catch (e: Exception) {
            service.recordErrorCode(AmneziaService.ERROR_CONFIG_RETRIEVAL_FAILED)
            null
        }
    }
}
