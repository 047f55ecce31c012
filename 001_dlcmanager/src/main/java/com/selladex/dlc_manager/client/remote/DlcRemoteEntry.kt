/*
 * Holds the description of one remotely sourced DLC: its Modrinth or CurseForge ids, its direct
 * URLs, which source to try first, its type, names, tips and links to other entries. Callers fill
 * it through setters that replace null with empty collections and normalize the priority string.
 * The getters then derive a local target path, a display name for the runtime language, a
 * deduplication key and a merged list of dependency names.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Path

class DlcRemoteEntry(
    var configPath: Path?,
    val dlcRoot: Path?,
    val baseDir: Path?,
    var fileNameHint: String?
) {
    var isFileNameExplicit: Boolean = false
    var dlcIdentifier: String? = null
    private var directUrlValue: String? = null
    private var directUrlsValue: List<String> = emptyList()

    /**
     * Reads the first URL in the list when there is one, else the single stored value. Setting a
     * non-blank value replaces the list with just that URL. Setting null or blank changes only the
     * single value and leaves the list as it is, so the getter still returns the list's first URL.
     */
    var directUrl: String?
        get() = if (directUrlsValue.isNotEmpty()) directUrlsValue[0] else directUrlValue
        set(value) {
            directUrlValue = value
            if (!value.isNullOrBlank()) {
                directUrlsValue = listOf(value)
            }
        }

    /**
     * Builds a fresh mutable list on each call, so callers can edit the result without changing
     * the entry.
     */
    fun getDirectUrls(): List<String> = when {
        directUrlsValue.isNotEmpty() -> ArrayList(directUrlsValue)
        directUrlValue.isNullOrBlank().not() -> arrayListOf(directUrlValue!!)
        else -> mutableListOf()
    }

    fun setDirectUrls(value: List<String>?) {
        if (value == null) {
            directUrlsValue = emptyList()
            return
        }
        // Blank items are dropped before trimming, so [" a ", ""] becomes ["a"]. An empty result
        // keeps the earlier single URL, and a null argument clears only the list.
        val clean = value.filter { it.isNotBlank() }.map { it.trim() }
        directUrlsValue = clean
        directUrlValue = clean.firstOrNull() ?: directUrlValue
    }

    private var downloadPriorityValue: String = "curseforge"

    fun getDownloadPriority(): String = downloadPriorityValue

    fun setDownloadPriority(value: String?) {
        downloadPriorityValue = normalizePriority(value)
    }

    /**
     * Only the first source in the expanded list counts, so a stored
     * "directurl,modrinth,curseforge" makes this true and isCurseForgePriority false.
     */
    val isDirectUrlPriority: Boolean
        get() = getDownloadPriorityList().firstOrNull() == "directurl"

    val isCurseForgePriority: Boolean
        get() = getDownloadPriorityList().firstOrNull() == "curseforge"

    fun getDownloadPriorityList(): List<String> = parsePriority(downloadPriorityValue)

    var modrinthProjectId: String? = null
    var modrinthVersionId: String? = null
    var curseforgeProjectId: String? = null
    var curseforgeFileId: String? = null
    var type: DlcType? = null
    var isConfigType: Boolean = false
    var appliedTargetRaw: String? = null
    var isInList: Boolean = false
    var isHidden: Boolean = false
    var isAllowEnableByAll: Boolean = false
    private var dependencyNamesValue: List<String> = emptyList()
    private var conflictNamesValue: List<String> = emptyList()
    private var displayNamesValue: Map<String, String> = emptyMap()
    private var tipsValue: Map<String, String> = emptyMap()
    var redirectUrl: String? = null
    var isAlarm: Boolean = false
    private var remoteDependenciesValue: List<DlcRemoteEntry> = emptyList()

    fun getDependencyNames(): List<String> = dependencyNamesValue

    fun setDependencyNames(value: List<String>?) {
        dependencyNamesValue = value ?: emptyList()
    }

    fun getConflictNames(): List<String> = conflictNamesValue

    fun setConflictNames(value: List<String>?) {
        conflictNamesValue = value ?: emptyList()
    }

    fun getDisplayNames(): Map<String, String> = displayNamesValue

    fun setDisplayNames(value: Map<String, String>?) {
        displayNamesValue = value ?: emptyMap()
    }

    fun getTips(): Map<String, String> = tipsValue

    fun setTips(value: Map<String, String>?) {
        tipsValue = value ?: emptyMap()
    }

    fun getRemoteDependencies(): List<DlcRemoteEntry> = remoteDependenciesValue

    fun setRemoteDependencies(value: List<DlcRemoteEntry>?) {
        remoteDependenciesValue = value ?: emptyList()
    }

    /**
     * Falls back in this order: the name for the runtime language key, then en_us, then the first
     * stored name, then fileNameHint, then an empty string.
     */
    fun resolveDisplayName(): String {
        if (displayNamesValue.isEmpty()) {
            return fileNameHint ?: ""
        }
        val lang = DlcDcConfigIO.normalizeLangKey(CrossPlatformRuntime.languageCode())
        return displayNamesValue[lang]
            ?: if (displayNamesValue.containsKey("en_us")) displayNamesValue["en_us"]!! else (displayNamesValue.values.firstOrNull() ?: fileNameHint ?: "")
    }

    /**
     * Returns null when the hint is blank, sanitizes to blank, or has no base directory. It runs
     * the same steps as resolveTargetPath, with fileNameHint as the input.
     */
    fun getTargetPath(): Path? {
        if (fileNameHint.isNullOrBlank()) {
            return null
        }
        val safeName = sanitizeFileName(fileNameHint)
        if (safeName.isNullOrBlank()) {
            return null
        }
        val base = targetBaseDir() ?: return null
        return base.resolve(safeName).normalize()
    }

    fun resolveTargetPath(fileName: String?): Path? {
        if (fileName.isNullOrBlank()) {
            return null
        }
        val safeName = sanitizeFileName(fileName)
        if (safeName.isNullOrBlank()) {
            return null
        }
        val base = targetBaseDir() ?: return null
        return base.resolve(safeName).normalize()
    }

    /**
     * DLC_PACK entries resolve under the pack subfolder of dlcRoot; every other type, null
     * included, uses baseDir.
     */
    private fun targetBaseDir(): Path? {
        return if (type == DlcType.DLC_PACK) {
            dlcRoot?.resolve("pack")
        } else {
            baseDir
        }
    }

    /**
     * Checks the sources in a fixed precedence. For example, curseforgeFileId 123 gives
     * curseforge:123, or curseforge:45:123 when curseforgeProjectId is 45. The URL branch reads
     * the stored single value, not the directUrl getter.
     */
    fun getUniqueKey(): String {
        return when {
            !modrinthVersionId.isNullOrBlank() -> "modrinth:$modrinthVersionId"
            !curseforgeFileId.isNullOrBlank() -> {
                val project = if (curseforgeProjectId.isNullOrBlank()) "curseforge" else "curseforge:$curseforgeProjectId"
                "$project:$curseforgeFileId"
            }
            !directUrlValue.isNullOrBlank() -> "url:$directUrlValue"
            !fileNameHint.isNullOrBlank() -> "file:$fileNameHint"
            else -> "path:${configPath?.toString() ?: "unknown"}"
        }
    }

    fun getResolvedDependencyNames(): List<String> {
        // LinkedHashSet drops repeats and keeps first-seen order, so explicit names come before
        // the identifiers of remote dependencies.
        val resolved = LinkedHashSet<String>()
        dependencyNamesValue.forEach { raw ->
            if (raw.isNotBlank()) {
                resolved.add(raw.trim())
            }
        }
        remoteDependenciesValue.forEach { dep ->
            if (!dep.dlcIdentifier.isNullOrBlank()) {
                resolved.add(dep.dlcIdentifier!!.trim())
            }
        }
        return ArrayList(resolved)
    }

    companion object {
        private fun normalizePriority(raw: String?): String {
            val list = parsePriority(raw)
            return list.joinToString(",")
        }

        /**
         * Keeps each recognized token once, in the given order, then appends any missing defaults
         * in curseforge, modrinth, directurl order. For example, "direct,modrinth" yields
         * [directurl, modrinth, curseforge], and null or all-unknown input yields the three
         * defaults.
         */
        private fun parsePriority(raw: String?): MutableList<String> {
            val list = mutableListOf<String>()
            raw?.split(",")?.forEach { part ->
                val token = normalizePriorityToken(part)
                if (!token.isNullOrBlank() && !list.contains(token)) {
                    list.add(token)
                }
            }
            if (list.isEmpty()) {
                list.add("curseforge")
                list.add("modrinth")
                list.add("directurl")
                return list
            }
            listOf("curseforge", "modrinth", "directurl").forEach { token ->
                if (!list.contains(token)) {
                    list.add(token)
                }
            }
            return list
        }

        private fun normalizePriorityToken(raw: String?): String? {
            val value = raw?.trim()?.lowercase() ?: return null
            if (value.isBlank()) {
                return null
            }
            // Case, underscores and hyphens are ignored, so "Direct_URL" maps to directurl;
            // unknown names return null and parsePriority drops them.
            val normalized = value.replace("_", "").replace("-", "")
            return when (normalized) {
                "modrinth" -> "modrinth"
                "curseforge" -> "curseforge"
                "directurl", "direct" -> "directurl"
                else -> null
            }
        }

        /**
         * Returns null if DlcDownloadUtil.stripQuery does; otherwise each of \ / : * ? " < > |
         * becomes an underscore.
         */
        private fun sanitizeFileName(name: String?): String? {
            val clean = DlcDownloadUtil.stripQuery(name) ?: return null
            return clean.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        }
    }
}
