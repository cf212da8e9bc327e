/*
 * Rebuilt on each call: ApiSources entries come first, then the generated domains.
 */
package app.vpn

import org.amnezia.awg.trisoaring.DomainGenerator

val defaultApiUrls: () -> List<String> = {
    val domains = DomainGenerator.generateDomains("common", 0).map { "https://vkey.$it/prod/api/get-key" }
    ApiSources.getApis() + domains
}
