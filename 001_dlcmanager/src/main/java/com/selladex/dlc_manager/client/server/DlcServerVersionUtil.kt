/*
 * Extracts a base and dlc version pair from text shaped like "base+dlc".
 */
package com.selladex.dlc_manager.client.server

import java.util.regex.Pattern

object DlcServerVersionUtil {
    /**
     * Both sides start with a digit; for example, "pack 1.2.0+3.4-b" yields base "1.2.0" and dlc
     * "3.4-b".
     */
    private val VERSION_PATTERN: Pattern = Pattern.compile("([0-9][A-Za-z0-9._-]*)\\+([0-9][A-Za-z0-9._-]*)")

    @JvmStatic
    fun parse(text: String?): VersionPair? {
        if (text == null || text.isBlank()) return null
        val matcher = VERSION_PATTERN.matcher(text)
        // find uses the first match anywhere in the text, so text with no such pair returns null.
        if (!matcher.find()) return null
        val base = matcher.group(1)
        val dlc = matcher.group(2)
        return if (!base.isNullOrBlank() && !dlc.isNullOrBlank()) VersionPair(base, dlc) else null
    }

    class VersionPair(@JvmField val base: String, @JvmField val dlc: String)
}
