package app.vpn

/**
 * Drops the dot, so "2.1" becomes 21, and is rebuilt on each call.
 */
val versionCode: () -> Int = {
    "2.1".replace(".", "").toInt()
}
