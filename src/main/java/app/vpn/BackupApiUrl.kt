package app.vpn

/**
 * The backup API URL from the system property vpn.api.backup. When unset the URL is empty, and the
 * backup step fails as an unreachable server does.
 */
val backupApiUrl: () -> String = {
    System.getProperty("vpn.api.backup").orEmpty()
}
