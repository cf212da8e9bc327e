/*
 * Turns the stored key string into a parsed Config. AesUtils.decrypt yields plaintext, which
 * Config.parse reads through a reader. A null decrypt result, or any exception while decrypting or
 * parsing, records its own error code on the service and returns null.
 */
package app.vpn

import java.io.BufferedReader
import java.io.StringReader
import org.amnezia.awg.config.Config
import org.amnezia.awg.trisoaring.AesUtils
import org.amnezia.awg.trisoaring.AmneziaService

class ConfigDecryptor(
    private val key: String,
    private val service: AmneziaService
) {
    suspend fun decrypt(): Config? {
        return try {
            val decrypted = AesUtils.decrypt(key)
            if (decrypted != null) {
                Config.parse(BufferedReader(StringReader(decrypted)))
            } else {
                service.recordErrorCode(ErrorCodes.ERROR_DECRYPT_FAILED)
                null
            }
        } catch (e: Exception) {
            service.recordErrorCode(ErrorCodes.ERROR_CONFIG_PARSING_FAILED)
            null
        }
    }
}
