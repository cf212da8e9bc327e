/*
 * Reads the text of one URL with an HTTP GET, giving the body or nothing. Any non-200 status or
 * thrown exception falls through to the same ending, which records the URL connection error code
 * on the service and returns null.
 */
package app.vpn

import java.net.HttpURLConnection
import java.net.URL
import org.amnezia.awg.trisoaring.AmneziaService

class HttpDataFetcher(
    private val dataUrl: String,
    private val service: AmneziaService
) {
    /**
     * A GET of dataUrl: the body on HTTP 200, else null with the URL connection error recorded.
     */
    fun fetch(): String? {
        try {
            val connection = URL(dataUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // The inner finally disconnects on both the success return and the non-200 path.
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    return connection.inputStream.bufferedReader().use { it.readText() }
                }
                Logger.e("HTTP ${connection.responseCode} from $dataUrl")
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Logger.e("Failed to read $dataUrl: $e")
        }
        service.recordErrorCode(ErrorCodes.ERROR_URL_CONNECTION_FAILED)
        return null
    }

    companion object {
        private const val TIMEOUT_MILLIS = 10_000
    }
}
