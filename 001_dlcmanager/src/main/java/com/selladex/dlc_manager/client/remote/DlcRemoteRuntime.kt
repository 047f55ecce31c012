/*
 * Finds remote DLC entries that should exist but whose target files do not, and rewrites an
 * entry's config with a new file name. Every missing-entry query goes through collectMissing. It
 * loads entries from the first configured DLC root and filters them by enabled-or-hidden state, by
 * whether they are DLC_PACK, and by whether the target exists. pollMissingForManagerPrompt adds a
 * session flag and the root's dlc skip marker on top of that, so the manager prompt list is handed
 * out at most once. updateFileNameKey rebuilds the config through reorderRemoteJson, which fixes
 * the key order and maps old dlc_name/dlc_identifier keys to their current names.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcType
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.HashMap

object DlcRemoteRuntime {

    /**
     * Set once a non-empty prompt list has been returned or markPrompted is called. Nothing in
     * this object clears it.
     */
    private var promptedThisSession = false

    @JvmStatic
    fun hasMissing(): Boolean {
        return collectMissing(false).isNotEmpty()
    }

    @JvmStatic
    fun hasMissingDlcPacks(): Boolean {
        return collectMissing(true).isNotEmpty()
    }

    @JvmStatic
    fun pollMissingForManagerPrompt(): List<DlcRemoteEntry> {
        if (promptedThisSession) {
            return emptyList()
        }
        val dlcRoot = DlcConfig.getDlcRoots().firstOrNull()
        if (dlcRoot != null && DlcRemoteMarker.hasPartMarker(dlcRoot, DlcRemoteMarker.PART_DLC)) {
            return emptyList()
        }
        val missing = collectMissing(false)
        if (missing.isNotEmpty()) {
            promptedThisSession = true
        }
        return missing
    }

    @JvmStatic
    fun markPrompted() {
        promptedThisSession = true
    }

    @JvmStatic
    fun collectMissing(): List<DlcRemoteEntry> {
        return collectMissing(false)
    }

    @JvmStatic
    fun collectMissingDlcPacks(): List<DlcRemoteEntry> {
        return collectMissing(true)
    }

    /**
     * Only the first DLC root is examined; with no root, nothing counts as missing. dlcPackOnly
     * picks exactly one side: true keeps only DLC_PACK entries, false keeps every other type.
     */
    private fun collectMissing(dlcPackOnly: Boolean): List<DlcRemoteEntry> {
        val missing = ArrayList<DlcRemoteEntry>()
        val dlcRoot = DlcConfig.getDlcRoots().firstOrNull() ?: return missing
        val entries = DlcRemoteLoader.load(dlcRoot)
        for (entry in entries) {
            // Entries that are neither enabled nor hidden are not required. A hidden entry still
            // counts.
            if (!entry.isInList && !entry.isHidden) {
                continue
            }
            val isDlcPack = entry.type == DlcType.DLC_PACK
            if (dlcPackOnly != isDlcPack) {
                continue
            }
            // A null target path is treated as missing, not as present.
            val target = entry.getTargetPath()
            if (target != null && Files.exists(target)) {
                continue
            }
            missing.add(entry)
        }
        return missing
    }

    @JvmStatic
    fun updateFileNameKey(entry: DlcRemoteEntry?, fileName: String?) {
        if (entry == null) {
            return
        }
        val normalized = normalizeFileName(fileName) ?: return

        val configPath = entry.configPath
        if (configPath != null && Files.exists(configPath)) {
            val root = DlcDcConfigIO.read(configPath, DlcDcConfigIO.Layout.DLC_STRUCTURED) ?: return
            val updated = reorderRemoteJson(root, normalized)
            val targetPath = DlcDcFormatUtil.toDcPath(configPath)
            if (targetPath != null && DlcDcFormatUtil.write(targetPath, updated)) {
                if (targetPath != configPath) {
                    try {
                        Files.deleteIfExists(configPath)
                    } catch (_: IOException) {
                    }
                }
                entry.configPath = targetPath
            }
            // fileNameHint is updated even when no target path was derived or the write failed. In
            // that case the in-memory entry can differ from the file on disk.
            entry.fileNameHint = normalized
            return
        }
    }

    /**
     * Writes known keys first in a fixed order with defaults filled in, then appends every other
     * original key not yet present, dropping dlc_name and dlc_identifier. For example, {dlc_name:
     * a.jar, isInList: false} with no override gives file_name a.jar, isEnabled false, type mod
     * and priority curseforge. The leftover isInList key is also copied through unchanged.
     */
    private fun reorderRemoteJson(root: JsonObject, fileNameOverride: String?): JsonObject {
        val out = JsonObject()

        out.addProperty("modrinth_projectid", getString(root, "modrinth_projectid"))
        out.addProperty("modrinth_versionid", getString(root, "modrinth_versionid"))
        val directUrl = root.get("directUrl")
        if (directUrl != null && !directUrl.isJsonNull) {
            out.add("directUrl", directUrl)
        } else {
            out.addProperty("directUrl", "")
        }
        var priority = DlcDownloadCandidate.readPriority(root)
        if (priority.isNullOrBlank()) {
            priority = "curseforge"
        }
        out.addProperty("priority", priority)
        out.addProperty("identifier", getIdentifier(root))

        var type = getString(root, "type")
        if (type.isBlank()) {
            type = "mod"
        }
        out.addProperty("type", type)

        val appliedTarget = getString(root, "appliedTarget")
        if (!appliedTarget.isBlank()) {
            out.addProperty("appliedTarget", appliedTarget)
        }

        var fileName = fileNameOverride
        if (fileName.isNullOrBlank()) {
            fileName = getFileName(root)
        }
        if (!fileName.isNullOrBlank()) {
            out.addProperty("file_name", fileName)
        }

        // isEnabled takes precedence over isInList. When both are absent, the entry defaults to
        // enabled.
        val isInList = getBoolean(root, "isEnabled", getBoolean(root, "isInList", true))
        out.addProperty("isEnabled", isInList)
        out.addProperty("isHidden", getBoolean(root, "isHidden", false))
        out.addProperty("AllowEnableByAll", getBoolean(root, "AllowEnableByAll", true))

        val deps = root.get("dependencies")
        out.add("dependencies", normalizeRelationElement(deps))

        val conflicts = root.get("conflicts")
        out.add("conflicts", normalizeRelationElement(conflicts))

        // A DisplayName that is missing, not an object, or empty is written as an object holding
        // an empty en_us entry.
        val display = if (root.has("DisplayName") && root.get("DisplayName").isJsonObject) {
            root.getAsJsonObject("DisplayName")
        } else {
            JsonObject()
        }
        if (display.entrySet().isEmpty()) {
            display.addProperty("en_us", "")
        }
        out.add("DisplayName", display)
        out.addProperty("alarm", getBoolean(root, "alarm", false))
        val tip = if (root.has("tip") && root.get("tip").isJsonObject) {
            root.getAsJsonObject("tip")
        } else {
            JsonObject()
        }
        out.add("tip", tip)

        // The out.has check keeps the values already normalized above. dlc_* keys are matched
        // ignoring case.
        for ((key, value) in root.entrySet()) {
            if (key == null) {
                continue
            }
            if (out.has(key)) {
                continue
            }
            if ("dlc_name".equals(key, true) || "dlc_identifier".equals(key, true)) {
                continue
            }
            out.add(key, value)
        }

        return out
    }

    /**
     * Returns "" for an absent key and for null, array or object values, so callers only need a
     * blank check.
     */
    private fun getString(root: JsonObject?, key: String?): String {
        if (root == null || key == null) {
            return ""
        }
        if (!root.has(key) || !root.get(key).isJsonPrimitive) {
            return ""
        }
        return root.get(key).asString
    }

    private fun getIdentifier(root: JsonObject): String {
        var value = getString(root, "identifier")
        if (value.isBlank()) {
            value = getString(root, "dlc_identifier")
        }
        return value
    }

    private fun getFileName(root: JsonObject): String {
        var value = getString(root, "file_name")
        if (value.isBlank()) {
            value = getString(root, "dlc_name")
        }
        return value
    }

    /**
     * Copies a dependencies or conflicts value recursively. Null becomes an empty string,
     * primitives are copied, and arrays are mapped item by item. Object keys dlc_identifier and
     * dlc_name are renamed to identifier and file_name. If an old and a new key both appear,
     * whichever comes first wins.
     */
    private fun normalizeRelationElement(element: JsonElement?): JsonElement {
        if (element == null || element.isJsonNull) {
            return JsonPrimitive("")
        }
        if (element.isJsonPrimitive) {
            return element.deepCopy()
        }
        if (element.isJsonArray) {
            val array = JsonArray()
            for (item in element.asJsonArray) {
                array.add(normalizeRelationElement(item))
            }
            return array
        }
        val obj = element.asJsonObject
        val normalized = JsonObject()
        for ((key, value) in obj.entrySet()) {
            if (key == null) {
                continue
            }
            val targetKey = if ("dlc_identifier".equals(key, true)) "identifier" else if ("dlc_name".equals(key, true)) "file_name" else key
            if (normalized.has(targetKey)) {
                continue
            }
            normalized.add(targetKey, normalizeRelationElement(value))
        }
        return normalized
    }
    /**
     * Prefers the names already held on the entry. Only when there are none does it read the
     * entry's config and use its DisplayName field.
     */
    private fun resolveDisplayNames(entry: DlcRemoteEntry?): Map<String, String> {
        val values = HashMap<String, String>()
        if (entry != null) {
            values.putAll(entry.getDisplayNames())
        }
        if (values.isNotEmpty()) {
            return values
        }
        val config = if (entry == null) null else DlcDcConfigIO.read(entry.configPath, DlcDcConfigIO.Layout.DLC_STRUCTURED)
        values.putAll(readLocalizedAny(config, "DisplayName"))
        return values
    }

    /**
     * Follows the same order as resolveDisplayNames: tips on the entry first, then the config's
     * tip field.
     */
    private fun resolveTips(entry: DlcRemoteEntry?): Map<String, String> {
        val values = HashMap<String, String>()
        if (entry != null) {
            values.putAll(entry.getTips())
        }
        if (values.isNotEmpty()) {
            return values
        }
        val config = if (entry == null) null else DlcDcConfigIO.read(entry.configPath, DlcDcConfigIO.Layout.DLC_STRUCTURED)
        values.putAll(readLocalizedAny(config, "tip"))
        return values
    }

    /**
     * Reads the key ignoring case, as an object mapping language codes to strings. Non-primitive
     * values and keys rejected by normalizeLangKey are skipped. If that yields nothing, a plain
     * string under the same key is stored as en_us; for example, DisplayName: "Pack" gives {en_us:
     * Pack}.
     */
    private fun readLocalizedAny(config: JsonObject?, key: String): Map<String, String> {
        val map = HashMap<String, String>()
        if (config == null || key.isBlank()) {
            return map
        }
        val obj = DlcDcConfigIO.getObjectIgnoreCase(config, key)
        if (obj != null) {
            for ((langKey, value) in obj.entrySet()) {
                if (value == null || !value.isJsonPrimitive) {
                    continue
                }
                val normalized = DlcDcConfigIO.normalizeLangKey(langKey) ?: continue
                map[normalized] = value.asString
            }
        }
        if (map.isNotEmpty()) {
            return map
        }
        val label = DlcDcConfigIO.getStringIgnoreCase(config, key)
        if (!label.isNullOrBlank()) {
            map["en_us"] = label
        }
        return map
    }

    /**
     * Returns the fallback when the key is missing or not a primitive. Gson reads a non-boolean
     * primitive such as "yes" or 1 as false, not as the fallback.
     */
    private fun getBoolean(root: JsonObject?, key: String?, fallback: Boolean): Boolean {
        if (root == null || key == null) {
            return fallback
        }
        if (!root.has(key) || !root.get(key).isJsonPrimitive) {
            return fallback
        }
        return try {
            root.get(key).asBoolean
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Strips any query part and trims the name. It rejects a blank result or a name that
     * DlcDcFormatUtil.isDcName accepts. It then replaces each character not allowed in file names
     * with an underscore, so mod:v1.jar becomes mod_v1.jar.
     */
    private fun normalizeFileName(fileName: String?): String? {
        if (fileName == null) {
            return null
        }
        var trimmed = DlcDownloadUtil.stripQuery(fileName)?.trim() ?: return null
        if (trimmed.isEmpty()) {
            return null
        }
        if (DlcDcFormatUtil.isDcName(trimmed)) {
            return null
        }
        trimmed = trimmed.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return trimmed
    }
}
