/*
 * Gives a factory that builds a new GoBackend on the service's app context each time it is called.
 */
package app.vpn

import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.trisoaring.AmneziaService

fun goBackend(service: AmneziaService): () -> GoBackend = { GoBackend(service.appContext) }
