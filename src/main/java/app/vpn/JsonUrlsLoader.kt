/*
 * Picks a loader by list size. An empty list records the retrieval error and yields null, one URL
 * uses the single-URL reader, and more use the multi-URL reader.
 */
package app.vpn

import org.amnezia.awg.trisoaring.AmneziaService
import org.json.JSONObject

class JsonUrlsLoader(
    private val jsonUrls: List<String>,
    private val service: AmneziaService
) {
    suspend fun load(): JSONObject? {
        return if (jsonUrls.isEmpty()) {
            service.recordErrorCode(ErrorCodes.ERROR_JSON_RETRIEVAL_FAILED)
            null
        } else if (jsonUrls.size == 1) {
            service.readJsonFromUrl(jsonUrls.first())
        } else {
            service.getJsonFromMultipleUrls(jsonUrls)
        }
    }
}
