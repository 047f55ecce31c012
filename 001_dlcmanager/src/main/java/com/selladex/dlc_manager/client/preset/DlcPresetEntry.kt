/*
 * Holds one preset's settings and resolves its display name and tip for a language, falling back
 * to en_us. The enable and conflict lists are copied into unmodifiable lists. Status is the only
 * mutable field, and it defaults to OFF.
 */
package com.selladex.dlc_manager.client.preset

import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.nio.file.Path
import java.util.ArrayList
import java.util.Collections

class DlcPresetEntry(
    id: String?,
    fileName: String?,
    sourcePath: Path?,
    displayName: Map<String, String>?,
    tip: Map<String, String>?,
    enable: List<String>?,
    conflicts: List<String>?,
    alarm: Boolean,
    status: DlcPresetStatus?
) {
    val id: String? = id
    val fileName: String? = fileName
    val sourcePath: Path? = sourcePath
    private val displayName: Map<String, String> = displayName ?: emptyMap()
    private val tip: Map<String, String> = tip ?: emptyMap()
    /**
     * Copying means later changes to the caller's list do not show through this entry.
     */
    val enable: List<String> = Collections.unmodifiableList(ArrayList(enable ?: emptyList()))
    val conflicts: List<String> = Collections.unmodifiableList(ArrayList(conflicts ?: emptyList()))
    val isAlarm: Boolean = alarm

    /**
     * A null status, whether given at construction or through setStatus, becomes OFF, so getStatus
     * never returns null.
     */
    private var status: DlcPresetStatus = status ?: DlcPresetStatus.OFF

    fun getStatus(): DlcPresetStatus = status

    fun setStatus(status: DlcPresetStatus?) {
        this.status = status ?: DlcPresetStatus.OFF
    }

    /**
     * Tries the normalized language, then en_us, then the file name, skipping blank entries. For
     * example, a language mapped to "" falls through to en_us, and the result is null only if
     * fileName is null.
     */
    fun resolveDisplayName(lang: String?): String? {
        val normalizedLang = DlcDcConfigIO.normalizeLangKey(lang)
        if (normalizedLang != null && displayName.containsKey(normalizedLang) && !displayName[normalizedLang]
                .isNullOrBlank() ) {
            return displayName[normalizedLang]
        }
        if (displayName.containsKey("en_us") && !displayName["en_us"]
                .isNullOrBlank() ) {
            return displayName["en_us"]
        }
        return fileName
    }

    /**
     * Unlike resolveDisplayName, this does not fall back to the file name; it returns null when
     * every tip is blank.
     */
    fun resolveTip(lang: String?): String? {
        val normalizedLang = DlcDcConfigIO.normalizeLangKey(lang)
        if (normalizedLang != null && tip.containsKey(normalizedLang) && !tip[normalizedLang].isNullOrBlank() ) {
            return tip[normalizedLang]
        }
        if (tip.containsKey("en_us") && !tip["en_us"].isNullOrBlank() ) {
            return tip["en_us"]
        }
        // The last fallback takes the first non-blank value in the iteration order of the supplied
        // map.
        for (value in tip.values) {
            if (!value.isNullOrBlank()) {
                return value
            }
        }
        return null
    }
}
