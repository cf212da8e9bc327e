// Stand-in for the AmneziaWG tunnel library's Config (org.amnezia.awg, not served by any registry
// here): parses a config text of [Interface] and [Peer] sections with `Key = Value` lines.
package org.amnezia.awg.config

import java.io.BufferedReader

class Config private constructor(val sections: List<Pair<String, Map<String, String>>>) {
    companion object {
        /** Throws IllegalArgumentException on text that is not such a config. */
        @JvmStatic
        fun parse(reader: BufferedReader): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            reader.lineSequence().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
                if (line.equals("[Interface]", true) || line.equals("[Peer]", true)) {
                    sections += line.trim('[', ']') to mutableMapOf()
                } else {
                    val section = requireNotNull(sections.lastOrNull()) { "Line outside a section: $line" }
                    require('=' in line) { "Not a Key = Value line: $line" }
                    section.second[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
                }
            }
            require(sections.count { it.first.equals("Interface", true) } == 1) { "A config needs one [Interface]" }
            return Config(sections)
        }
    }
}
