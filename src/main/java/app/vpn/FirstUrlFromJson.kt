package app.vpn

import org.amnezia.awg.trisoaring.AmneziaService
import org.json.JSONArray

class FirstUrlFromJson(
    private val jsonUrl: String,
    private val service: AmneziaService
) {
    /**
     * The text at jsonUrl is a JSON array of strings; gives the first, or null when the text is
     * missing, not such an array, or empty.
     */
    suspend fun fetch(): String? {
        val data = service.readDataFromUrl(jsonUrl) ?: return null
        return try {
            JSONArray(data).optString(0, null)
        } catch (e: Exception) {
            Logger.e("Not a JSON array of URLs: $jsonUrl")
            null
        }
    }
}
