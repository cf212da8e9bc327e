package app.vpn

import org.amnezia.awg.trisoaring.AmneziaService

/**
 * Drops the dot from AmneziaService.VERSION, so "2.1" becomes 21, and is rebuilt on each call.
 */
val versionCode: () -> Int = {
    AmneziaService.VERSION.replace(".", "").toInt()
}
