package org.amnezia.awg.trisoaring

import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Domain names that follow from a seed and the UTC day, so that a client and its servers agree on
 * them without a fixed list.
 */
object DomainGenerator {
    private const val COUNT = 3

    /** [COUNT] domains for the seed and today's UTC date shifted by offset days. */
    fun generateDomains(seed: String, offset: Int): List<String> {
        val day = LocalDate.now(ZoneOffset.UTC).plusDays(offset.toLong())
        return (0 until COUNT).map { index ->
            val digest = MessageDigest.getInstance("SHA-256").digest("$seed:$day:$index".toByteArray())
            digest.take(6).joinToString("") { "%02x".format(it) } + ".com"
        }
    }
}
