/*
 * Holds one redirect record read from a config file: the target URL, a language restriction parsed
 * from an "available" value, and per-language display names, notices and tips. setAvailable resets
 * the parsed state, keeps a comma-joined text form, and fills either the language set or the
 * hidden flag. isAvailableFor uses that state to decide visibility for a language, and the resolve
 * methods pick localized text with fallbacks. The loader writes the public maps directly after
 * construction.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.nio.file.Path

open class DlcRedirectEntry {
    var configPath: Path? = null

    var redirectUrl: String? = null

    /**
     * Raw comma-joined text kept for getAvailable and for the "no restriction" test.
     * availableLangs holds normalized keys in insertion order.
     */
    private var available: String? = null
    private val availableLangs: MutableSet<String> = LinkedHashSet()
    private var hidden: Boolean = false

    private var fallbackName: String? = null
    val displayNames: MutableMap<String, String> = HashMap()
    val notices: MutableMap<String, String> = HashMap()
    val tips: MutableMap<String, String> = HashMap()

    fun getAvailable(): String? = available

    /**
     * Clearing first makes each call replace earlier state instead of merging into it. For the
     * string "hidden,en_us", parsing stops at "hidden". For the array ["hidden","en_us"], the
     * later element is still added, but isAvailableFor checks hidden first, so the entry stays
     * hidden.
     */
    fun setAvailable(available: JsonElement?) {
        availableLangs.clear()
        hidden = false
        this.available = stringifyAvailable(available)
        if (available == null || available.isJsonNull) return

        if (available.isJsonArray) {
            readAvailableArray(available.asJsonArray)
        } else if (available.isJsonPrimitive) {
            readAvailableString(available.asString)
        }
    }

    fun setFallbackName(fallbackName: String?) {
        this.fallbackName = fallbackName
    }

    fun isHidden(): Boolean = hidden

    /**
     * The checks run in this order. With no restriction text and no languages it returns true, and
     * if hidden it returns false. Text with no usable keys, such as " , ", also returns true.
     * Otherwise the language must normalize to a non-null key that is in the set.
     */
    fun isAvailableFor(lang: String?): Boolean {
        if (available.isNullOrBlank() && availableLangs.isEmpty()) return true
        if (isHidden()) return false
        if (availableLangs.isEmpty()) return true

        val current = DlcDcConfigIO.normalizeLangKey(lang)
        return current != null && availableLangs.contains(current)
    }

    /**
     * The fallback is the name derived from the file name, or empty if setFallbackName was never
     * called.
     */
    fun resolveDisplayName(lang: String?): String =
        resolveLocalized(displayNames, lang, fallbackName ?: "")

    fun resolveNotice(lang: String?): String =
        resolveLocalized(notices, lang, "")

    fun resolveTip(lang: String?): String =
        resolveLocalized(tips, lang, "")

    // Requested language first, then en_us, then any available value.
    private fun resolveLocalized(
        values: Map<String, String>,
        lang: String?,
        fallback: String
    ): String {
        // Only an empty map yields the fallback. A non-empty map always returns one of its own
        // values.
        if (values.isEmpty()) return fallback

        val key = DlcDcConfigIO.normalizeLangKey(lang)
        if (key != null && values.containsKey(key)) {
            return values[key] ?: ""
        }
        if (values.containsKey("en_us")) {
            return values["en_us"] ?: ""
        }
        // For a HashMap this "first" value depends on hashing, not on insertion order.
        return values.values.iterator().next()
    }

    private fun readAvailableArray(array: JsonArray) {
        for (element in array) {
            if (element != null && element.isJsonPrimitive) {
                readAvailableString(element.asString)
            }
        }
    }

    /**
     * Example: "en_us, ,fr_fr" splits into three parts. The blank part is skipped, and any part
     * whose normalized key is null is dropped.
     */
    private fun readAvailableString(value: String?) {
        if (value == null) return

        val parts = value.split(",")
        for (part in parts) {
            val trimmed = part.trim()
            if (trimmed.isEmpty()) continue

            // The word "hidden" in any letter case discards languages collected so far and ignores
            // the rest of this string.
            if (trimmed.equals("hidden", ignoreCase = true)) {
                hidden = true
                availableLangs.clear()
                return
            }

            val key = DlcDcConfigIO.normalizeLangKey(trimmed)
            if (key != null) {
                availableLangs.add(key)
            }
        }
    }

    companion object {
        /**
         * Builds the text form: a primitive becomes its string, an array becomes its primitive
         * elements joined by commas, and an object becomes null. Example: ["en_us","zh_cn"]
         * becomes "en_us,zh_cn", and [] becomes an empty string.
         */
        private fun stringifyAvailable(available: JsonElement?): String? {
            if (available == null || available.isJsonNull) return null
            if (available.isJsonPrimitive) return available.asString
            if (!available.isJsonArray) return null

            val parts = ArrayList<String>()
            for (element in available.asJsonArray) {
                if (element != null && element.isJsonPrimitive) {
                    parts.add(element.asString)
                }
            }
            return parts.joinToString(",")
        }
    }
}
