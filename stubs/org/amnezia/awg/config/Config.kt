// Stand-in for AmneziaWG's Config (its tunnel library is not served): parsing hands on to the
// WireGuard library's parser, after dropping the AmneziaWG-only [Interface] keys, which the
// stand-in device ignores.
package org.amnezia.awg.config

import java.io.BufferedReader

class Config private constructor(internal val wg: com.wireguard.config.Config) {
  companion object {
    private val AMNEZIA_KEYS = setOf("jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4")

    @JvmStatic
    fun parse(reader: BufferedReader): Config {
      // Matching keys are dropped in every section; AmneziaWG's parser keeps them.
      val lines = reader.readLines().filter { it.substringBefore('=').trim().lowercase() !in AMNEZIA_KEYS }
      return Config(com.wireguard.config.Config.parse(BufferedReader(lines.joinToString("\n").reader())))
    }
  }
}
