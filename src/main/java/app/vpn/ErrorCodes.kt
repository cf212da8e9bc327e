/*
 * Re-exports the service's error constants and turns a code into a version-stamped number.
 */
package app.vpn

import org.amnezia.awg.trisoaring.AmneziaService

object ErrorCodes {
    val ERROR_PERMISSION_DENIED = AmneziaService.ERROR_PERMISSION_DENIED
    val ERROR_PING_TIMEOUT = AmneziaService.ERROR_PING_TIMEOUT
    val ERROR_PING_FAILED = AmneziaService.ERROR_PING_FAILED
    val ERROR_VPN_STOP_FAILED = AmneziaService.ERROR_VPN_STOP_FAILED
    val ERROR_VPN_STATE_UP_FAILED = AmneziaService.ERROR_VPN_STATE_UP_FAILED
    val ERROR_VPN_STATE_DOWN_FAILED = AmneziaService.ERROR_VPN_STATE_DOWN_FAILED
    val ERROR_JSON_RETRIEVAL_FAILED = AmneziaService.ERROR_JSON_RETRIEVAL_FAILED
    val ERROR_URL_CONNECTION_FAILED = AmneziaService.ERROR_URL_CONNECTION_FAILED
    val ERROR_CONFIG_RETRIEVAL_FAILED = AmneziaService.ERROR_CONFIG_RETRIEVAL_FAILED
    val ERROR_VPN_VALIDATION_FAILED = AmneziaService.ERROR_VPN_VALIDATION_FAILED
    val ERROR_DECRYPT_FAILED = AmneziaService.ERROR_DECRYPT_FAILED
    val ERROR_CONFIG_PARSING_FAILED = AmneziaService.ERROR_CONFIG_PARSING_FAILED

    /**
     * lazy runs versionCode once and then caches the value. A VERSION with non-digit characters
     * other than dots makes toInt throw on first use. With version "2.1" (21) and code 5,
     * errorCode gives 21 * 1000 + 200000 + 5 = 221005.
     */
    private val VERSION_CODE: Int by lazy(versionCode)

    /** Combines the version number with the given code: version * 1000 + 200000 + code. */
    fun errorCode(code: Int): Int = VERSION_CODE * 1000 + 200000 + code
}
