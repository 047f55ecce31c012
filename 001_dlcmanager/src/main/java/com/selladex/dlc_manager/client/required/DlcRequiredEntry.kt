/*
 * Holds one required download described by a .dc config file: its identifier, localized names and
 * tips, download sources, priority order, flags and dependencies. The base name taken from the
 * config file name seeds the identifier and the display-name fallback. Sources are direct URLs or
 * Modrinth and CurseForge ids. The parsed priority list always names all three sources once each.
 * Downloaded file names resolve against the required directory, and applied targets resolve
 * against the game directory.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Path
import java.util.Collections

class DlcRequiredEntry (
    val configPath: Path?,
    val requiredDir: Path?
) {
    /**
     * Display names keyed by language; putDisplayName is the only writer, so no key is blank and
     * no value is null, and a later put for the same language overwrites the earlier one.
     */
    private val displayNameMap: MutableMap<String?, String?> = HashMap()
    /**
     * Tips follow the same rules as display names and are written only through putTip.
     */
    private val tipMap: MutableMap<String?, String?> = HashMap()
    /**
     * Config file name with a trailing .dc removed in any letter case, e.g. Pack.DC gives Pack;
     * empty when configPath or its file name is null.
     */
    val baseName: String = stripConfigExtension(configPath?.fileName?.toString() ?: "")
    /**
     * When non-empty, this list wins over directUrlValue in both directUrl and getDirectUrls.
     */
    private var directUrlList: MutableList<String> = ArrayList()
    private var directUrlValue: String? = null
    /**
     * Filled by the first non-blank requiredFileName unless already set, or directly through
     * resolvedFileName.
     */
    private var resolvedFileNameValue: String? = null
    /**
     * Starts as baseName and changes only through a non-blank setIdentifier.
     */
    private var identifierValue: String = baseName
    /**
     * Stored raw until setDownloadPriority normalizes it; even this default parses to curseforge,
     * modrinth, directurl.
     */
    private var downloadPriorityValue: String = "curseforge"

    val identifier: String
        get() = identifierValue

    fun setIdentifier(identifier: String?) {
        if (!identifier.isNullOrBlank()) {
            identifierValue = identifier
        }
    }

    /**
     * Read-only view over the live map, so later puts show through it.
     */
    fun getDisplayNames(): MutableMap<String?, String?> = Collections.unmodifiableMap(displayNameMap)

    fun putDisplayName(lang: String?, value: String?) {
        if (!lang.isNullOrBlank() && value != null) {
            displayNameMap[lang] = value
        }
    }

    fun getTips(): MutableMap<String?, String?> = Collections.unmodifiableMap(tipMap)

    fun putTip(lang: String?, value: String?) {
        if (!lang.isNullOrBlank() && value != null) {
            tipMap[lang] = value
        }
    }

    // The first entry of the URL list takes precedence over the single URL.
    var directUrl: String?
        get() = if (directUrlList.isNotEmpty()) directUrlList[0] else directUrlValue
        set(value) {
            // A null or blank value is still stored but leaves any existing list untouched, so the
            // getter keeps returning that list's first URL; a non-blank value replaces the whole
            // list with just itself.
            directUrlValue = value
            if (!value.isNullOrBlank()) {
                directUrlList = ArrayList<String>()
                directUrlList.add(value)
            }
        }
    var requiredFileName: String? = null
        get() = field
        set(value) {
            // Blank values are ignored, so once set this never goes back to null; the first
            // non-blank name also seeds resolvedFileName while that is still blank.
            if (!value.isNullOrBlank()) {
                field = value
                if (resolvedFileNameValue.isNullOrBlank()) {
                    resolvedFileNameValue = value
                }
            }
        }

    /**
     * Returns a copy, so callers cannot change the stored list; the single value comes back
     * untrimmed, unlike entries stored by setDirectUrls.
     */
    fun getDirectUrls(): List<String> {
        if (directUrlList.isNotEmpty()) {
            return ArrayList<String>(directUrlList)
        }
        val url: String? = directUrlValue
        return if (!url.isNullOrBlank()) listOf(url) else emptyList()
    }

    /**
     * Always clears the list first; null or all-blank input then leaves directUrlValue as it was,
     * so the getters fall back to it. Kept URLs are trimmed, e.g. [" a ", "", null] stores [a].
     */
    fun setDirectUrls(directUrls: List<String?>?) {
        directUrlList = ArrayList()
        if (directUrls == null) {
            return
        }
        for (url in directUrls) {
            if (!url.isNullOrBlank()) {
                directUrlList.add(url.trim())
            }
        }
        if (directUrlList.isNotEmpty()) {
            directUrlValue = directUrlList[0]
        }
    }

    var modrinthProjectId: String? = null

    var modrinthVersionId: String? = null

    var curseforgeProjectId: String? = null

    var curseforgeFileId: String? = null

    fun getDownloadPriority(): String = downloadPriorityValue

    fun setDownloadPriority(downloadPriority: String?) {
        downloadPriorityValue = normalizePriority(downloadPriority)
    }

    /**
     * Looks only at the first source of the parsed order, not at whether a URL is present.
     */
    fun isDirectUrlPriority(): Boolean {
        val order: List<String> = getDownloadPriorityList()
        return order.isNotEmpty() && "directurl" == order[0]
    }

    fun isCurseForgePriority(): Boolean {
        val order: List<String> = getDownloadPriorityList()
        return order.isNotEmpty() && "curseforge" == order[0]
    }

    fun getDownloadPriorityList(): List<String> = parsePriority(downloadPriorityValue)

    var isInList: Boolean = true

    var isHidden: Boolean = false

    var isUserRemoved: Boolean = false

    var appliedTargetRaw: String? = null

    var redirectUrl: String? = null

    var resolvedFileName: String?
        get() = resolvedFileNameValue
        set(value) {
            this.resolvedFileNameValue = value
        }
    /**
     * Public mutable list; addDependency guards only against null and keeps duplicates.
     */
    val dependencies: MutableList<DlcRequiredDependency?> = ArrayList<DlcRequiredDependency?>()

    fun addDependency(dependency: DlcRequiredDependency?) {
        if (dependency != null) {
            dependencies.add(dependency)
        }
    }

    /**
     * Null when there is no required directory or no name; otherwise the name is resolved as
     * given.
     */
    fun resolveRequiredPath(fileName: String?): Path? {
        if (requiredDir == null || fileName.isNullOrBlank()) {
            return null
        }
        return requiredDir.resolve(fileName)
    }

    /**
     * Splits appliedTargetRaw on commas, trims each part and skips empty ones; relative parts
     * resolve against DlcPaths.gameDir(). E.g. "mods/x.jar, /opt/y" gives gameDir/mods/x.jar and
     * /opt/y, both normalized. A part Path.of cannot parse throws out of this method.
     */
    fun resolveAppliedTargets(): MutableList<Path> {
        val targets: MutableList<Path> = ArrayList<Path>()
        val raw: String? = appliedTargetRaw
        if (raw.isNullOrBlank()) {
            return targets
        }
        val parts: List<String> = raw.split(",")
        for (part: String in parts) {
            val value: String = part.trim()
            if (value.isEmpty()) {
                continue
            }
            var path: Path = Path.of(value)
            if (!path.isAbsolute()) {
                path = DlcPaths.gameDir().resolve(path)
            }
            targets.add(path.normalize())
        }
        return targets
    }

    /**
     * The fallback is baseName, else identifier, else the literal required, and it is returned
     * when no display names exist. Otherwise the normalized current language is tried, then en_us,
     * then whichever value the hash map yields first.
     */
    fun resolveDisplayName(): String {
        var fallback: String = baseName
        if (fallback.isBlank()) {
            fallback = identifier
        }
        if (fallback.isBlank()) {
            fallback = "required"
        }
        if (displayNameMap.isEmpty()) {
            return fallback
        }
        val lang: String? = DlcDcConfigIO.normalizeLangKey(CrossPlatformRuntime.languageCode())
        if (displayNameMap.containsKey(lang)) {
            return displayNameMap[lang] ?: fallback
        }
        if (displayNameMap.containsKey("en_us")) {
            return displayNameMap["en_us"] ?: fallback
        }
        return displayNameMap.values.firstOrNull() ?: fallback
    }

    companion object {
        /**
         * Turns any input into a full comma list, e.g. "Modrinth, direct_url" becomes
         * modrinth,directurl,curseforge.
         */
        private fun normalizePriority(raw: String?): String {
            val order: List<String> = parsePriority(raw)
            return java.lang.String.join(",", order)
        }

        /**
         * Keeps the first occurrence of each known token in input order and drops unknown and
         * repeated ones. It then appends missing sources in the fixed order curseforge, modrinth,
         * directurl, so null or empty input yields exactly that order.
         */
        private fun parsePriority(raw: String?): MutableList<String> {
            val order: MutableList<String> = ArrayList<String>()
            if (raw != null) {
                for (part in raw.split(",")) {
                    val token: String? = normalizePriorityToken(part)
                    if (token.isNullOrBlank()) {
                        continue
                    }
                    if (!order.contains(token)) {
                        order.add(token)
                    }
                }
            }
            if (order.isEmpty()) {
                order.add("curseforge")
                order.add("modrinth")
                order.add("directurl")
                return order
            }
            for (fallback in listOf("curseforge", "modrinth", "directurl")) {
                if (!order.contains(fallback)) {
                    order.add(fallback)
                }
            }
            return order
        }

        /**
         * Case, surrounding spaces, underscores and hyphens are ignored, so Curse-Forge maps to
         * curseforge and direct to directurl; anything else gives null.
         */
        private fun normalizePriorityToken(raw: String?): String? {
            if (raw == null) {
                return null
            }
            var token = raw.trim().lowercase()
            if (token.isBlank()) {
                return null
            }
            token = token.replace("_", "").replace("-", "")
            when (token) {
                "direct", "directurl" -> return "directurl"
                "modrinth" -> return "modrinth"
                "curseforge" -> return "curseforge"
                else -> return null
            }
        }

        /**
         * Only a final .dc suffix is removed, matched on a lowercased copy while the rest keeps
         * its original casing.
         */
        private fun stripConfigExtension(name: String?): String = if (name == null) {
            ""
        } else (if (name.lowercase().endsWith(".dc")) {
            name.substring(0, name.length - 3)
        } else {
            name
        })
    }
}
