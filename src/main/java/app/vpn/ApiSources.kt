package app.vpn

/**
 * The get-key API URLs, comma-separated in the system property vpn.api.sources; none when unset.
 */
object ApiSources {
    fun getApis(): List<String> =
        System.getProperty("vpn.api.sources").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
