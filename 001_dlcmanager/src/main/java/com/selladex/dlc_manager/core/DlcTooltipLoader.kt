/*
 * Reads and maintains per-DLC tooltip config files kept in an "info" folder under a DLC root.
 * loadTooltips scans that folder, readEntry turns each recognized file into a TooltipEntry with
 * fallbacks for legacy and alias keys, and each entry is copied into a TooltipData keyed by DLC
 * name. ensureTooltipFile goes the other way: it finds a DLC's file by path or by the name stored
 * inside, then either rewrites it in canonical form through updateTooltipFile or creates one with
 * defaults. Both writes go through buildOrderedTooltipObject, which fixes the key order and drops
 * legacy keys, and tooltip objects are read and written through DlcDcConfigIO with the
 * DLC_STRUCTURED layout.
 */
package com.selladex.dlc_manager.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Keeps no instance state; every call reads the info folder again, so results reflect what is on
 * disk at the moment of the call.
 */
class DlcTooltipLoader {

    companion object {
        private val GSON: Gson = GsonBuilder().create()
        /**
         * Keys are lowercase and lookups lowercase their input, so "ResourcePack" and
         * "RESOURCEPACK" both give RESOURCE_PACK. "config" and "others" both map to UNKNOWN, so
         * the raw word "config" cannot be recovered from the DlcType alone; readEntry records it
         * separately as configType.
         */
        private val TYPE_MAP: Map<String, DlcType> = mapOf(
            "mod" to DlcType.MOD,
            "resourcepack" to DlcType.RESOURCE_PACK,
            "datapack" to DlcType.DATA_PACK,
            "gunpack" to DlcType.TACZ_PACK,
            "dlcpack" to DlcType.DLC_PACK,
            "config" to DlcType.UNKNOWN,
            "others" to DlcType.UNKNOWN
        )

        @JvmStatic
        fun parseType(raw: String?): DlcType? = parseTypeString(raw)

        @JvmStatic
        fun parseTypeString(raw: String?): DlcType? {
            if (raw == null) {
                return null
            }
            // Locale.ROOT keeps the mapping independent of the default locale; under a Turkish
            // locale, for example, a plain lowercase() turns "I" into a dotless i and
            // "RESOURCEPACK" would no longer match.
            return TYPE_MAP[raw.lowercase(Locale.ROOT)]
        }

        /**
         * Inverse of TYPE_MAP for writing files; null and UNKNOWN both give "others", so a type
         * read from "config" is written back as "others".
         */
        @JvmStatic
        fun toTypeString(type: DlcType?): String {
            if (type == null) {
                return "others"
            }
            // The when has no else branch, so adding a DlcType constant stops this from compiling
            // until the new constant is given a string.
            return when (type) {
                DlcType.MOD -> "mod"
                DlcType.RESOURCE_PACK -> "resourcepack"
                DlcType.DATA_PACK -> "datapack"
                DlcType.TACZ_PACK -> "gunpack"
                DlcType.DLC_PACK -> "dlcpack"
                DlcType.UNKNOWN -> "others"
            }
        }
    }

    /**
     * Returns a map from DLC name to its tooltip data; an absent info folder gives an empty map
     * rather than an error.
     */
    fun loadTooltips(dlcRoot: Path): Map<String, TooltipData> {
        val result: MutableMap<String, TooltipData> = HashMap()
        val infoDir = dlcRoot.resolve("info")
        if (!Files.isDirectory(infoDir)) {
            return result
        }

        try {
            // use closes the directory stream even when a read fails; files that fail isDcName,
            // the "version" meta file, and files readEntry rejects are all skipped.
            Files.list(infoDir).use { stream ->
                stream
                    .filter { path -> path.fileName != null && DlcDcFormatUtil.isDcName(path.fileName.toString()) }
                    .filter { path -> !isInfoMetaFile(path) }
                    .forEach { path: Path ->
                        val entry = readEntry(path)
                        if (entry == null) {
                            return@forEach
                        }
                        val dlcName = entry.dlcName ?: return@forEach
                        // A later file with the same DLC name replaces an earlier one, and
                        // Files.list gives no order, so which of two duplicate files wins is not
                        // fixed.
                        result[dlcName] = TooltipData(
                            entry.dlcIdentifier,
                            entry.tip,
                            entry.displayName,
                            entry.type,
                            entry.typeValid,
                            entry.hasTypeField,
                            entry.configType,
                            entry.inList,
                            entry.hidden,
                            entry.allowEnableByAll,
                            entry.dependencies,
                            entry.conflicts,
                            entry.appliedTargetRaw,
                            entry.redirectUrl,
                            entry.fileNames,
                            entry.alarm
                        )
                    }
            }
        } catch (ignored: IOException) {
        }
        // If listing fails partway, the entries gathered so far are still returned.
        return result
    }

    /**
     * True for a file whose name, once stripConfigExtension removes its extension, equals
     * "version" in any letter case.
     */
    private fun isInfoMetaFile(path: Path?): Boolean {
        if (path == null || path.fileName == null) {
            return false
        }
        val base = path.fileName.toString()
        return "version".equals(DlcDcFormatUtil.stripConfigExtension(base), true)
    }

    /**
     * Creates or refreshes the tooltip file for one DLC. Blank names do nothing; when a file
     * already exists, updateExistingType decides whether its "type" is overwritten with the given
     * type or kept.
     */
    fun ensureTooltipFile(infoDir: Path, dlcName: String?, type: DlcType?, updateExistingType: Boolean) {
        if (dlcName.isNullOrBlank()) {
            return
        }

        // The folder must exist before a new file can be written; if it cannot be created the call
        // gives up without writing anything.
        try {
            Files.createDirectories(infoDir)
        } catch (ignored: IOException) {
            return
        }

        // First looks for the file at the path resolveConfigPath derives from the DLC name.
        var filePath = DlcDcFormatUtil.resolveConfigPath(infoDir, dlcName)
        if (filePath != null && Files.exists(filePath)) {
            updateTooltipFile(filePath, dlcName, type, updateExistingType)
            return
        }

        // Then looks for a file stored under another name whose content names this DLC, so a
        // renamed file is updated instead of a second one being created.
        val existingByDlcName = findExistingTooltipByDlcName(infoDir, dlcName)
        if (existingByDlcName != null) {
            updateTooltipFile(existingByDlcName, dlcName, type, updateExistingType)
            return
        }

        filePath = DlcDcFormatUtil.resolveConfigPath(infoDir, dlcName)
        val dependencies: JsonElement = JsonPrimitive("")
        val conflicts: JsonElement = JsonPrimitive("")

        // New files start enabled, not hidden, enableable by all, with no alarm, empty string
        // relations, an empty tip object and an "en_us" display name equal to the DLC name.
        val newObj = buildOrderedTooltipObject(
            null,
            dlcName,
            dlcName,
            buildDefaultDisplayName(dlcName),
            toTypeString(type),
            null,
            null,
            true,
            false,
            true,
            dependencies,
            conflicts,
            false,
            JsonObject()
        )
        writeTooltipObject(filePath, newObj)
    }

    /**
     * Returns the first file whose parsed DLC name equals dlcName exactly, with letter case
     * counted, or null when none matches or listing fails.
     */
    private fun findExistingTooltipByDlcName(infoDir: Path?, dlcName: String?): Path? {
        if (infoDir == null || dlcName.isNullOrBlank() || !Files.isDirectory(infoDir)) {
            return null
        }
        return try {
            Files.list(infoDir).use { stream ->
                stream
                    .filter { path -> path.fileName != null && DlcDcFormatUtil.isDcName(path.fileName.toString()) }
                    .filter { path ->
                        val entry = readEntry(path)
                        // readEntry falls back to the file's base name when the content has no
                        // name, so a file named after the DLC also matches here.
                        entry != null && dlcName == entry.dlcName
                    }
                    .findFirst()
                    .orElse(null)
            }
        } catch (ignored: IOException) {
            null
        }
    }

    /**
     * Rewrites an existing file in canonical form, keeping its values and mapping legacy keys to
     * current ones; an unreadable file is left as it is.
     */
    private fun updateTooltipFile(path: Path, dlcName: String?, type: DlcType?, updateExistingType: Boolean) {
        var root = readTooltipObject(path) ?: return
        // Enabled state falls back through isEnabled, then isInList, then isShownInList, then
        // true; a file holding only isShownInList=false ends up with isEnabled=false.
        val legacyShown = getBoolean(root, "isShownInList", true)
        val legacyInList = getBoolean(root, "isInList", legacyShown)
        // Removed here so the old key cannot survive the rebuild; its value already lives on in
        // legacyInList.
        DlcDcConfigIO.removeIgnoreCase(root, "isShownInList")

        // An empty or missing display name is replaced by an "en_us" entry equal to the DLC name.
        var displayName = localizedObjectFromAny(root, "DisplayName")
        if (displayName.entrySet().isEmpty()) {
            displayName = buildDefaultDisplayName(dlcName)
        }

        var identifier = getIdentifier(root)
        if (identifier.isNullOrBlank()) {
            identifier = dlcName
        }

        // With updateExistingType the given type always wins; otherwise a stored "gunpack" is kept
        // even when type is MOD, and only a missing "type" is filled from the argument. A stored
        // value is kept even if TYPE_MAP does not know it.
        var typeValue = if (updateExistingType) toTypeString(type) else getString(root, "type")
        if (typeValue == null) {
            typeValue = toTypeString(type)
        }

        val inList = getBoolean(root, "isEnabled", legacyInList)
        val hidden = getBoolean(root, "isHidden", false)
        val allowEnableByAll = getBoolean(root, "AllowEnableByAll", true)

        // Relations are normalized instead of parsed to names, so their structure, such as nested
        // objects, is kept in the rewritten file.
        val dependencies = normalizeRelationElement(DlcDcConfigIO.getIgnoreCase(root, "dependencies"))
        val conflicts = normalizeRelationElement(DlcDcConfigIO.getIgnoreCase(root, "conflicts"))
        val alarm = getBoolean(root, "alarm", false)

        // A plain-string tip comes back as {"en_us": text}, so saving converts it to the object
        // form.
        val tip = localizedObjectFromAny(root, "tip")
        val appliedTarget = getString(root, "appliedTarget")
        val redirectUrl = getString(root, "RedirectUrl")

        // The rebuilt object replaces root, and any keys not handled above are carried over by the
        // builder.
        root = buildOrderedTooltipObject(
            root, dlcName, identifier, displayName, typeValue, appliedTarget,
            redirectUrl, inList, hidden, allowEnableByAll, dependencies, conflicts, alarm, tip
        )
        writeTooltipObject(path, root)
    }

    /**
     * Turns one file into an entry, or returns null when the file cannot be read, has none of the
     * recognized tooltip keys, or yields no DLC name.
     */
    private fun readEntry(path: Path?): TooltipEntry? {
        val root = readTooltipObject(path) ?: return null

        // Files that parse but carry none of the tooltip keys are treated as unrelated data, not
        // as tooltips.
        if (!isTooltipConfigObject(root)) {
            return null
        }

        val entry = TooltipEntry()
        // The name comes from "file_name", then "dlc_name", then the file name without its
        // extension.
        entry.dlcName = getFileName(root)
        if (entry.dlcName.isNullOrBlank() && path != null && path.fileName != null) {
            entry.dlcName = DlcDcFormatUtil.stripConfigExtension(path.fileName.toString())
        }
        if (entry.dlcName.isNullOrBlank()) {
            return null
        }

        // The identifier falls back to the DLC name, so it is never blank on an accepted entry.
        entry.dlcIdentifier = getIdentifier(root)
        if (entry.dlcIdentifier.isNullOrBlank()) {
            entry.dlcIdentifier = entry.dlcName
        }

        // Set whenever a type key exists, even with an unknown value, so callers can tell a
        // missing type from an invalid one.
        entry.hasTypeField = DlcDcConfigIO.hasIgnoreCase(root, "type")
        val legacyShown = getBoolean(root, "isShownInList", true)
        val legacyInList = getBoolean(root, "isInList", legacyShown)
        entry.inList = getBoolean(root, "isEnabled", legacyInList)
        entry.hidden = getBoolean(root, "isHidden", false)
        entry.allowEnableByAll = getBoolean(root, "AllowEnableByAll", true)

        entry.dependencies = parseDependencyNames(DlcDcConfigIO.getIgnoreCase(root, "dependencies"))
        entry.conflicts = parseDependencyNames(DlcDcConfigIO.getIgnoreCase(root, "conflicts"))
        entry.alarm = getBoolean(root, "alarm", false)
        // File names come from "fileNames", then "fileName", then "files"; the first that yields
        // any name is used.
        entry.fileNames = parseFileNames(DlcDcConfigIO.getIgnoreCase(root, "fileNames"))
        if (entry.fileNames.isEmpty()) {
            entry.fileNames = parseFileNames(DlcDcConfigIO.getIgnoreCase(root, "fileName"))
        }
        if (entry.fileNames.isEmpty()) {
            entry.fileNames = parseFileNames(DlcDcConfigIO.getIgnoreCase(root, "files"))
        }

        // As with writing, a missing display name becomes "en_us" mapped to the DLC name.
        entry.displayName = readLocalized(localizedObjectFromAny(root, "DisplayName"))
        if (entry.displayName.isEmpty() && entry.dlcName != null) {
            entry.displayName = readLocalized(buildDefaultDisplayName(entry.dlcName))
        }

        entry.appliedTargetRaw = getString(root, "appliedTarget")
        entry.redirectUrl = getString(root, "RedirectUrl")

        // typeValid and configType stay false for an unknown type string; configType is true only
        // for the raw word "config", which otherwise maps to UNKNOWN.
        val type = getString(root, "type")
        if (type != null) {
            val parsed = parseTypeString(type)
            if (parsed != null) {
                entry.type = parsed
                entry.typeValid = true
                entry.configType = "config".equals(type.trim(), true)
            }
        }

        // An empty or missing tip leaves entry.tip null, which TooltipData turns into an empty
        // map.
        val tipObj = localizedObjectFromAny(root, "tip")
        if (tipObj.entrySet().isNotEmpty()) {
            val tips: MutableMap<String, String> = HashMap()
            for ((key, value) in tipObj.entrySet()) {
                if (value.isJsonPrimitive) {
                    val normalized = DlcDcConfigIO.normalizeLangKey(key)
                    if (normalized != null) {
                        tips[normalized] = value.asString
                    }
                }
            }
            entry.tip = tips
        }
        return entry
    }

    /**
     * A file counts as a tooltip if it holds any one of these keys, legacy names included.
     */
    private fun isTooltipConfigObject(root: JsonObject?): Boolean {
        if (root == null) {
            return false
        }
        return DlcDcConfigIO.hasIgnoreCase(root, "file_name")
            || DlcDcConfigIO.hasIgnoreCase(root, "dlc_name")
            || DlcDcConfigIO.hasIgnoreCase(root, "identifier")
            || DlcDcConfigIO.hasIgnoreCase(root, "dlc_identifier")
            || DlcDcConfigIO.hasIgnoreCase(root, "DisplayName")
            || DlcDcConfigIO.hasIgnoreCase(root, "tip")
            || DlcDcConfigIO.hasIgnoreCase(root, "type")
            || DlcDcConfigIO.hasIgnoreCase(root, "appliedTarget")
            || DlcDcConfigIO.hasIgnoreCase(root, "RedirectUrl")
            || DlcDcConfigIO.hasIgnoreCase(root, "dependencies")
            || DlcDcConfigIO.hasIgnoreCase(root, "conflicts")
            || DlcDcConfigIO.hasIgnoreCase(root, "isEnabled")
            || DlcDcConfigIO.hasIgnoreCase(root, "isInList")
            || DlcDcConfigIO.hasIgnoreCase(root, "isShownInList")
            || DlcDcConfigIO.hasIgnoreCase(root, "isHidden")
            || DlcDcConfigIO.hasIgnoreCase(root, "AllowEnableByAll")
            || DlcDcConfigIO.hasIgnoreCase(root, "alarm")
    }

    /**
     * A path with no file-name part, such as a filesystem root, is rejected before any read.
     */
    private fun readTooltipObject(path: Path?): JsonObject? {
        if (path == null || path.fileName == null) {
            return null
        }
        return DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.DLC_STRUCTURED)
    }

    private fun writeTooltipObject(path: Path?, obj: JsonObject?) {
        if (path == null) {
            return
        }
        DlcDcConfigIO.write(path, obj, DlcDcConfigIO.Layout.DLC_STRUCTURED)
    }

    private fun needsDcLayoutMigration(path: Path?): Boolean {
        if (path == null || path.fileName == null || !DlcDcFormatUtil.isDcName(path.fileName.toString())) {
            return false
        }
        return try {
            val text = Files.readString(path)
            !text.isBlank() && !text.contains("[basic]")
        } catch (ignored: IOException) {
            false
        }
    }

    private fun getString(root: JsonObject, key: String): String? {
        return DlcDcConfigIO.getStringIgnoreCase(root, key)
    }

    /**
     * Prefers "identifier" and falls back to "dlc_identifier" when it is missing or blank; the
     * result may still be null.
     */
    private fun getIdentifier(root: JsonObject): String? {
        var value = getString(root, "identifier")
        if (value.isNullOrBlank()) {
            value = getString(root, "dlc_identifier")
        }
        return value
    }

    /**
     * Prefers "file_name" and falls back to "dlc_name" when it is missing or blank.
     */
    private fun getFileName(root: JsonObject): String? {
        var value = getString(root, "file_name")
        if (value.isNullOrBlank()) {
            value = getString(root, "dlc_name")
        }
        return value
    }

    private fun getBoolean(root: JsonObject, key: String, fallback: Boolean): Boolean {
        return DlcDcConfigIO.getBooleanIgnoreCase(root, key, fallback)
    }

    private fun isValidDependencyElement(element: JsonElement?): Boolean {
        if (element == null || element.isJsonNull) {
            return false
        }
        return element.isJsonPrimitive || element.isJsonArray || element.isJsonObject
    }

    private fun needsKeyMigration(root: JsonObject?): Boolean {
        if (root == null) {
            return false
        }
        if (DlcDcConfigIO.hasIgnoreCase(root, "dlc_name") || DlcDcConfigIO.hasIgnoreCase(root, "dlc_identifier")) {
            return true
        }
        return !DlcDcConfigIO.hasIgnoreCase(root, "file_name") || !DlcDcConfigIO.hasIgnoreCase(root, "identifier")
    }

    private fun hasLegacyDownloadKeys(root: JsonObject?): Boolean {
        if (root == null) {
            return false
        }
        return DlcDcConfigIO.hasIgnoreCase(root, "modrinth_projectid")
            || DlcDcConfigIO.hasIgnoreCase(root, "modrinth_versionid")
            || DlcDcConfigIO.hasIgnoreCase(root, "curseforge_projectid")
            || DlcDcConfigIO.hasIgnoreCase(root, "curseforge_fileid")
            || DlcDcConfigIO.hasIgnoreCase(root, "directUrl")
            || DlcDcConfigIO.hasIgnoreCase(root, "priority")
    }

    /**
     * Builds a fresh copy of a dependency or conflict value for writing: null becomes "",
     * primitives and arrays are copied item by item, and objects are normalized recursively.
     */
    private fun normalizeRelationElement(element: JsonElement?): JsonElement {
        if (element == null || element.isJsonNull) {
            return JsonPrimitive("")
        }
        if (element.isJsonPrimitive) {
            return element.deepCopy()
        }
        if (element.isJsonArray) {
            val arr = JsonArray()
            for (item in element.asJsonArray) {
                arr.add(normalizeRelationElement(item))
            }
            return arr
        }

        // An object whose only keys are identifier keys is cut down to a single "identifier"; an
        // unreadable value becomes "" so the key is always present.
        val obj = element.asJsonObject
        if (isIdentifierOnlyRelationObject(obj)) {
            val ref = JsonObject()
            var identifier = resolveRelationIdentifier(obj)
            if (identifier == null) {
                identifier = ""
            }
            ref.addProperty("identifier", identifier)
            return ref
        }

        // Map alias keys onto their canonical names; the first occurrence wins.
        val normalizedObj = JsonObject()
        for ((key, value) in obj.entrySet()) {
            if (key == null) {
                continue
            }
            var normalizedKey = key
            if (isIdentifierAlias(key)) {
                normalizedKey = "identifier"
            } else if (isFileNameAlias(key)) {
                normalizedKey = "file_name"
            }
            // For {"dlc_name":"a","file_name":"b"} both keys map to "file_name", and the result
            // keeps "a" because it came first.
            if (normalizedObj.has(normalizedKey)) {
                continue
            }
            normalizedObj.add(normalizedKey, normalizeRelationElement(value))
        }
        return normalizedObj
    }

    /**
     * True only when the object is non-empty and every key is an identifier key;
     * {"identifier":"x","note":"y"} gives false and goes through the general path.
     */
    private fun isIdentifierOnlyRelationObject(obj: JsonObject?): Boolean {
        if (obj == null || obj.entrySet().isEmpty()) {
            return false
        }
        var hasIdField = false
        for ((key) in obj.entrySet()) {
            if (key == null) {
                continue
            }
            if (isIdentifierAlias(key)) {
                hasIdField = true
                continue
            }
            return false
        }
        return hasIdField
    }

    private fun resolveRelationIdentifier(obj: JsonObject): String? {
        return getString(obj, "identifier")
    }

    /**
     * Only "identifier" is treated as an identifier alias here, so "dlc_identifier" inside a
     * relation object is copied under its own name.
     */
    private fun isIdentifierAlias(key: String): Boolean {
        return "identifier".equals(key, true)
    }

    /**
     * "dlc_name" inside relation objects is renamed to "file_name".
     */
    private fun isFileNameAlias(key: String): Boolean {
        return "file_name".equals(key, true) || "dlc_name".equals(key, true)
    }

    /**
     * Builds the object that is written to disk. Known keys are added first in a fixed order,
     * optional text keys only when non-blank, and then leftover keys from source, so repeated
     * saves give the same layout.
     */
    private fun buildOrderedTooltipObject(
        source: JsonObject?,
        dlcName: String?,
        dlcIdentifier: String?,
        displayName: JsonObject?,
        type: String?,
        appliedTarget: String?,
        redirectUrl: String?,
        inList: Boolean,
        hidden: Boolean,
        allowEnableByAll: Boolean,
        dependencies: JsonElement?,
        conflicts: JsonElement?,
        alarm: Boolean,
        tip: JsonObject?
    ): JsonObject {
        val newObj = JsonObject()
        newObj.addProperty("file_name", dlcName)
        // Missing identifier, display name, relations or tip fall back to the DLC name, an "en_us"
        // name, "" and {} respectively.
        var finalIdentifier = dlcIdentifier
        if (finalIdentifier == null) {
            finalIdentifier = dlcName
        }
        newObj.addProperty("identifier", finalIdentifier)
        var finalDisplayName = displayName
        if (finalDisplayName == null || finalDisplayName.entrySet().isEmpty()) {
            finalDisplayName = buildDefaultDisplayName(dlcName)
        }
        newObj.add("DisplayName", finalDisplayName)
        newObj.addProperty("type", type)
        // appliedTarget and RedirectUrl are left out instead of being written as blank values.
        if (!appliedTarget.isNullOrBlank()) {
            newObj.addProperty("appliedTarget", appliedTarget)
        }
        if (!redirectUrl.isNullOrBlank()) {
            newObj.addProperty("RedirectUrl", redirectUrl)
        }
        // The enabled state is always written under "isEnabled", whichever legacy key it was read
        // from.
        newObj.addProperty("isEnabled", inList)
        newObj.addProperty("isHidden", hidden)
        newObj.addProperty("AllowEnableByAll", allowEnableByAll)
        var finalDeps = dependencies
        if (finalDeps == null) {
            finalDeps = JsonPrimitive("")
        }
        newObj.add("dependencies", finalDeps)
        var finalConflicts = conflicts
        if (finalConflicts == null) {
            finalConflicts = JsonPrimitive("")
        }
        newObj.add("conflicts", finalConflicts)
        newObj.addProperty("alarm", alarm)
        var finalTip = tip
        if (finalTip == null) {
            finalTip = JsonObject()
        }
        newObj.add("tip", finalTip)

        // Carry over remaining keys from the source, dropping legacy aliases and download fields.
        if (source != null) {
            for ((key, value) in source.entrySet()) {
                if (key == null || newObj.has(key)) {
                    continue
                }
                if ("dlc_name".equals(key, true) || "dlc_identifier".equals(key, true)) {
                    continue
                }
                // Other spellings of the enabled keys are dropped, because "isEnabled" has already
                // been written from the resolved value.
                if ("isEnabled".equals(key, true) || "isInList".equals(key, true) || "isShownInList".equals(key, true)) {
                    continue
                }
                if ("modrinth_projectid".equals(key, true)
                    || "modrinth_versionid".equals(key, true)
                    || "curseforge_projectid".equals(key, true)
                    || "curseforge_fileid".equals(key, true)
                    || "directUrl".equals(key, true)
                    || "priority".equals(key, true)
                ) {
                    continue
                }
                // Any other key, such as a custom field, is copied over unchanged after the known
                // keys.
                newObj.add(key, value)
            }
        }
        return newObj
    }

    /**
     * Gives an empty object for a null name, so callers never receive null.
     */
    private fun buildDefaultDisplayName(dlcName: String?): JsonObject {
        val displayName = JsonObject()
        if (dlcName != null) {
            displayName.addProperty("en_us", dlcName)
        }
        return displayName
    }

    /**
     * Flattens a localized object to language-key to text, keeping only primitive values whose key
     * normalizeLangKey accepts.
     */
    private fun readLocalized(obj: JsonObject?): Map<String, String> {
        val values: MutableMap<String, String> = HashMap()
        if (obj == null) {
            return values
        }
        for ((key, value) in obj.entrySet()) {
            if (value.isJsonPrimitive) {
                val normalized = DlcDcConfigIO.normalizeLangKey(key)
                if (normalized != null) {
                    values[normalized] = value.asString
                }
            }
        }
        return values
    }

    /**
     * Same filtering as readLocalized but returns a JsonObject for writing;
     * {"en_us":"A","x":["b"]} keeps only "en_us", and two keys that normalize alike leave the
     * later value.
     */
    private fun sanitizeLocalized(obj: JsonObject?): JsonObject {
        val result = JsonObject()
        if (obj == null) {
            return result
        }
        for ((key, value) in obj.entrySet()) {
            if (value.isJsonPrimitive) {
                val normalized = DlcDcConfigIO.normalizeLangKey(key)
                if (normalized != null) {
                    result.addProperty(normalized, value.asString)
                }
            }
        }
        return result
    }

    /**
     * Accepts both forms of a localized field: an object of languages, or a plain string, which is
     * stored as "en_us"; {"DisplayName":"My Pack"} gives {"en_us":"My Pack"}.
     */
    private fun localizedObjectFromAny(root: JsonObject, key: String): JsonObject {
        val localizedObj = sanitizeLocalized(DlcDcConfigIO.getObjectIgnoreCase(root, key))
        if (localizedObj.entrySet().isNotEmpty()) {
            return localizedObj
        }
        val raw = DlcDcConfigIO.getStringIgnoreCase(root, key)
        if (!raw.isNullOrBlank()) {
            localizedObj.addProperty("en_us", raw)
        }
        return localizedObj
    }

    /**
     * The LinkedHashSet drops duplicates while keeping first-seen order, and the result is copied
     * to a list.
     */
    private fun parseDependencyNames(element: JsonElement?): List<String> {
        val result: MutableSet<String> = LinkedHashSet()
        collectDependencyNames(element, result)
        return ArrayList(result)
    }

    private fun parseFileNames(element: JsonElement?): List<String> {
        val result: MutableSet<String> = LinkedHashSet()
        collectFileNames(element, result)
        return ArrayList(result)
    }

    /**
     * Gathers file names from strings, arrays and object values at any depth; object keys are
     * ignored.
     */
    private fun collectFileNames(element: JsonElement?, result: MutableSet<String>) {
        if (element == null || element.isJsonNull) {
            return
        }
        if (element.isJsonPrimitive) {
            val raw = element.asString
            // Splits on runs of newlines, carriage returns and commas, so "a.jar,
            // b\\c.jar\n\na.jar" gives "a.jar" and "b/c.jar"; backslashes become slashes and blank
            // parts are dropped.
            val parts = raw.split("[\\n\\r,]+".toRegex())
            for (part in parts) {
                val trimmed = part.trim()
                if (trimmed.length > 0) {
                    result.add(trimmed.replace('\\', '/'))
                }
            }
            return
        }
        if (element.isJsonArray) {
            val arr = element.asJsonArray
            for (item in arr) {
                collectFileNames(item, result)
            }
            return
        }

        val obj = element.asJsonObject
        for ((key, value) in obj.entrySet()) {
            collectFileNames(value, result)
        }
    }

    /**
     * Gathers DLC names from strings split like file names, from arrays, and from objects,
     * recursing into nested values.
     */
    private fun collectDependencyNames(element: JsonElement?, result: MutableSet<String>) {
        if (element == null || element.isJsonNull) {
            return
        }
        if (element.isJsonPrimitive) {
            val raw = element.asString
            val parts = raw.split("[\\n\\r,]+".toRegex())
            for (part in parts) {
                val trimmed = part.trim()
                if (trimmed.length > 0) {
                    result.add(trimmed)
                }
            }
            return
        }
        if (element.isJsonArray) {
            val arr = element.asJsonArray
            for (item in arr) {
                collectDependencyNames(item, result)
            }
            return
        }

        val obj = element.asJsonObject
        // An object with an identifier adds it and then only its nested "dependencies", so
        // {"identifier":"core","dependencies":"lib"} gives "core" and "lib" and other keys are
        // ignored.
        val identifier = getString(obj, "identifier")
        if (!identifier.isNullOrBlank()) {
            result.add(identifier.trim())
            collectDependencyNames(DlcDcConfigIO.getIgnoreCase(obj, "dependencies"), result)
            return
        }

        // A nested object that yields no names contributes its own key as the name.
        for ((key, value) in obj.entrySet()) {
            val before = result.size
            collectDependencyNames(value, result)
            // For {"foo":{},"bar":"x,y"}, "foo" yields no names from its empty object, so "foo"
            // itself is added, and "bar" adds "x" and "y"; a string value that yields nothing adds
            // no key.
            if (result.size == before && value != null && value.isJsonObject && !key.isNullOrBlank()) {
                result.add(key.trim())
            }
        }
    }

    class TooltipData(
        val identifier: String?,
        tips: Map<String, String>?,
        displayName: Map<String, String>?,
        val type: DlcType?,
        @get:JvmName("isTypeValid") val typeValid: Boolean,
        @get:JvmName("hasTypeField") val hasTypeField: Boolean,
        @get:JvmName("isConfigType") val configType: Boolean,
        @get:JvmName("isInList") val inList: Boolean,
        @get:JvmName("isHidden") val hidden: Boolean,
        @get:JvmName("AllowEnableByAll") val allowEnableByAll: Boolean,
        dependencies: List<String>?,
        conflicts: List<String>?,
        val appliedTargetRaw: String?,
        val redirectUrl: String?,
        fileNames: List<String>?,
        @get:JvmName("isAlarm") val alarm: Boolean
    ) {
        /**
         * These are never null, so callers can iterate them without checks.
         */
        val tips: Map<String, String> = tips ?: emptyMap()
        val displayName: Map<String, String> = displayName ?: emptyMap()
        val dependencies: List<String> = dependencies ?: emptyList()
        val conflicts: List<String> = conflicts ?: emptyList()
        val fileNames: List<String> = fileNames ?: emptyList()
    }

    /**
     * Mutable scratch record filled by readEntry and then copied into TooltipData.
     */
    private class TooltipEntry {
        var dlcName: String? = null
        var dlcIdentifier: String? = null
        var displayName: Map<String, String> = emptyMap()
        /**
         * Stays null when the file has no usable tip.
         */
        var tip: Map<String, String>? = null
        var dependencies: List<String> = emptyList()
        var conflicts: List<String> = emptyList()
        var type: DlcType? = null
        var typeValid: Boolean = false
        var hasTypeField: Boolean = false
        var configType: Boolean = false
        /**
         * The defaults match the fallbacks readEntry uses when a key is missing, such as enabled
         * and enableable by all.
         */
        var inList: Boolean = true
        var hidden: Boolean = false
        var allowEnableByAll: Boolean = true
        var appliedTargetRaw: String? = null
        var redirectUrl: String? = null
        var fileNames: List<String> = emptyList()
        var alarm: Boolean = false
    }
}
