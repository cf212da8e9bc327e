/*
 * Tries each URL in order and returns the first response that parses as a JSON object.
 */
package app.vpn

import org.amnezia.awg.trisoaring.AmneziaService
import org.json.JSONObject
import org.json.JSONTokener

class JsonFetcher(
    private val jsonUrls: List<String>,
    private val service: AmneziaService
) {
    suspend fun fetch(): JSONObject? {
        for (url in jsonUrls) {
            try {
                Logger.d("Trying to get JSON from URL: $url")
                // A null read, or an exception while reading or parsing, moves on to the next URL.
                // Only running out of URLs, including an empty list, records the retrieval error.
                val data = service.readDataFromUrl(url)
                if (data != null) {
                    val result = JSONObject(JSONTokener(data))
                    Logger.d("Successfully retrieved JSON from URL: $url")
                    return result
                }
            } catch (e: Exception) {
                Logger.e("Failed to get JSON from URL: $url")
            }
        }
        service.recordErrorCode(ErrorCodes.ERROR_JSON_RETRIEVAL_FAILED)
        return null
    }
}
