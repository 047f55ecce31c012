/*
 * Loads required-DLC definitions from files in the "required" folder under a DLC root and turns
 * them into DlcRequiredEntry objects. It can also rewrite a file into a fixed key layout when the
 * file still carries dlc_name or dlc_identifier keys, or when its text lacks "[basic]". load scans
 * the folder and keeps only entries whose isInList is true. loadSingle reads one file and tries a
 * .dc sibling if that file is missing. Each file goes through readConfigObject and then
 * normalizeRequiredObject, which fills the entry via fromJsonObject and rebuilds an ordered
 * JsonObject. Dependencies may be a comma string, an array or a keyed object, and nested config
 * objects are parsed recursively in the same way.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object DlcRequiredLoader {
    @JvmStatic
    fun load(dlcRoot: Path?): List<DlcRequiredEntry> {
        // The list is declared outside the try, so an IOException partway through the scan still
        // returns the entries gathered before it.
        val entries = ArrayList<DlcRequiredEntry>()
        if (dlcRoot == null) {
            return entries
        }
        // Only the direct children of required/ are read; subfolders are not walked.
        val requiredDir = dlcRoot.resolve("required")
        if (!Files.exists(requiredDir)) {
            return entries
        }
        try {
            Files.newDirectoryStream(requiredDir).use { stream ->
                for (path in stream) {
                    val name = path.fileName ?: continue
                    val fileName = name.toString()
                    // A file whose name DlcDcFormatUtil.isDcName rejects is skipped, and so is the
                    // notice config, which is not a required entry. For example "NOTICE.dc" is
                    // skipped if stripConfigExtension reduces it to "NOTICE", because the
                    // comparison ignores case.
                    if (!DlcDcFormatUtil.isDcName(fileName) || isNoticeConfig(fileName)) {
                        continue
                    }
                    val entry = readEntry(path, requiredDir)
                    // Files that fail to parse give null and are dropped. Entries with isInList
                    // false are also left out of the result, although readEntry may already have
                    // rewritten their file.
                    if (entry != null && entry.isInList) {
                        entries.add(entry)
                    }
                }
            }
        } catch (ignored: IOException) {
            // keep empty
        }
        return entries
    }

    @JvmStatic
    fun loadSingle(configPath: Path?, dlcRoot: Path?): DlcRequiredEntry? {
        if (configPath == null || dlcRoot == null) {
            return null
        }
        val requiredDir = dlcRoot.resolve("required")
        if (!Files.isDirectory(requiredDir)) {
            return null
        }
        // configPath is non-null here, so resolved is either configPath itself or an existing .dc
        // sibling.
        val resolved = resolveExistingConfigPath(configPath)
        if (!Files.exists(resolved)) {
            return null
        }
        return readEntry(resolved, requiredDir)
    }

    /**
     * Parses one file into an entry and writes the normalized layout back only when a migration is
     * needed. Files already in the expected layout are read but never written.
     */
    private fun readEntry(path: Path?, requiredDir: Path): DlcRequiredEntry? {
        if (path == null) {
            return null
        }
        val obj = readConfigObject(path) ?: return null
        // Normalization runs even when nothing will be written, because normalized.entry is the
        // value returned.
        val normalized = normalizeRequiredObject(obj, requiredDir, path, null) ?: return null
        if (path.fileName != null
            && DlcDcFormatUtil.isDcName(path.fileName.toString())
            && (needsKeyMigration(obj) || needsDcLayoutMigration(path))
        ) {
            // Overwrites the file at the path it was read from with the ordered object. Keys are
            // written in insertion order, because Gson's JsonObject preserves it.
            DlcDcFormatUtil.write(path, normalized.ordered)
        }
        return normalized.entry
    }

    private fun readConfigObject(path: Path?): JsonObject? {
        if (path == null || path.fileName == null) {
            return null
        }
        // Only names accepted by isDcName are read. Any other file, such as a .json config with no
        // .dc sibling, yields null, so loadSingle returns null for it.
        if (DlcDcFormatUtil.isDcName(path.fileName.toString())) {
            return DlcDcFormatUtil.read(path)
        }
        return null
    }

    /**
     * If the given path exists, or has no file name or parent, it is returned unchanged. Otherwise
     * the extension is swapped for ".dc". Example: a missing required/foo.json becomes
     * required/foo.dc when stripConfigExtension yields "foo" and that file exists; if not, the
     * original path comes back and the caller's exists check fails.
     */
    private fun resolveExistingConfigPath(configPath: Path?): Path? {
        if (configPath == null || configPath.fileName == null) {
            return configPath
        }
        if (Files.exists(configPath)) {
            return configPath
        }
        val fileName = configPath.fileName.toString()
        val base = DlcDcFormatUtil.stripConfigExtension(fileName)
        val parent = configPath.parent ?: return configPath
        val dcPath = parent.resolve(base + ".dc")
        return if (Files.exists(dcPath)) dcPath else configPath
    }

    /**
     * Null or blank names are never treated as the notice config.
     */
    private fun isNoticeConfig(fileName: String?): Boolean {
        if (fileName.isNullOrBlank()) {
            return false
        }
        return "notice".equals(DlcDcFormatUtil.stripConfigExtension(fileName), ignoreCase = true)
    }

    @JvmStatic
    fun fromJsonObject(
        obj: JsonObject?,
        requiredDir: Path?,
        configPath: Path?,
        defaultIdentifier: String?
    ): DlcRequiredEntry? {
        if (obj == null) {
            return null
        }
        val entry = DlcRequiredEntry(configPath, requiredDir)
        // defaultIdentifier is applied first so that an "identifier" key in the object overrides
        // it. For a dependency listed under key "libA" with no identifier of its own, the
        // identifier becomes "libA".
        if (!defaultIdentifier.isNullOrBlank()) {
            entry.setIdentifier(defaultIdentifier)
        }
        val identifier = getString(obj, "identifier")
        if (!identifier.isNullOrBlank()) {
            entry.setIdentifier(identifier)
        }
        val fileName = getString(obj, "file_name")
        if (!fileName.isNullOrBlank()) {
            entry.requiredFileName = fileName
        }

        // A non-empty directUrl string or array wins. The single-string fallback below only runs
        // when getDirectUrls found nothing usable.
        val directUrls = getDirectUrls(obj)
        if (directUrls.isNotEmpty()) {
            entry.setDirectUrls(directUrls)
        } else {
            val directUrl = getString(obj, "directUrl")
            if (!directUrl.isNullOrBlank()) {
                entry.directUrl = directUrl
            }
        }

        val modrinthProjectId = getString(obj, "modrinth_projectid")
        if (!modrinthProjectId.isNullOrBlank()) {
            entry.modrinthProjectId = modrinthProjectId
        }
        val modrinthVersionId = getString(obj, "modrinth_versionid")
        if (!modrinthVersionId.isNullOrBlank()) {
            entry.modrinthVersionId = modrinthVersionId
        }
        val curseProjectId = getString(obj, "curseforge_projectid")
        if (!curseProjectId.isNullOrBlank()) {
            entry.curseforgeProjectId = curseProjectId
        }
        val curseFileId = getString(obj, "curseforge_fileid")
        if (!curseFileId.isNullOrBlank()) {
            entry.curseforgeFileId = curseFileId
        }

        val priority = DlcDownloadCandidate.readPriority(obj)
        if (priority.isNotBlank()) {
            entry.setDownloadPriority(priority)
        }

        // isEnabled takes precedence over the older isInList key. With {"isEnabled": false,
        // "isInList": true} the entry ends up not in the list.
        var inList = getBoolean(obj, "isEnabled")
        if (inList == null) {
            inList = getBoolean(obj, "isInList")
        }
        if (inList != null) {
            entry.isInList = inList
        }
        val hidden = getBoolean(obj, "isHidden")
        if (hidden != null) {
            entry.isHidden = hidden
        }
        val userRemoved = getBoolean(obj, "UserRemoved")
        if (userRemoved != null) {
            entry.isUserRemoved = userRemoved
        }

        readDisplayNames(obj, entry)
        readTips(obj, entry)

        val applied = getString(obj, "appliedTarget")
        // A missing appliedTarget becomes an empty string rather than null.
        entry.appliedTargetRaw = applied ?: ""

        // RedirectUrl is assigned unconditionally, so a missing key sets it to whatever getString
        // returns for an absent key.
        entry.redirectUrl = getString(obj, "RedirectUrl")
        val depsElement = DlcDcConfigIO.getIgnoreCase(obj, "dependencies")
        if (depsElement != null) {
            parseDependencies(depsElement, entry, requiredDir)
        }
        return entry
    }

    /**
     * Fills display names by language key. When there is no display object, or no key survives
     * normalizeLangKey with a primitive value, a single en_us name is added from baseName, or from
     * the identifier if baseName is blank.
     */
    private fun readDisplayNames(obj: JsonObject?, entry: DlcRequiredEntry?) {
        if (obj == null || entry == null) {
            return
        }
        val display = DlcDcConfigIO.getObjectIgnoreCase(obj, "displayName")
            ?: DlcDcConfigIO.getObjectIgnoreCase(obj, "DisplayName")
        if (display == null) {
            var fallback = entry.baseName
            if (fallback.isNullOrBlank()) {
                fallback = entry.identifier
            }
            entry.putDisplayName("en_us", fallback)
            return
        }
        for ((key, value) in display.entrySet()) {
            // Nested objects or arrays under a language key are ignored; only primitive values are
            // read as strings.
            if (value != null && value.isJsonPrimitive) {
                val lang = DlcDcConfigIO.normalizeLangKey(key)
                if (lang != null) {
                    entry.putDisplayName(lang, value.asString)
                }
            }
        }
        if (entry.getDisplayNames().isEmpty()) {
            var fallback = entry.baseName
            if (fallback.isNullOrBlank()) {
                fallback = entry.identifier
            }
            entry.putDisplayName("en_us", fallback)
        }
    }

    /**
     * Same per-language reading as display names, but with no fallback: an absent or empty tip
     * object leaves the entry without tips.
     */
    private fun readTips(obj: JsonObject?, entry: DlcRequiredEntry?) {
        if (obj == null || entry == null) {
            return
        }
        val tip = DlcDcConfigIO.getObjectIgnoreCase(obj, "tip") ?: return
        for ((key, value) in tip.entrySet()) {
            if (value != null && value.isJsonPrimitive) {
                val lang = DlcDcConfigIO.normalizeLangKey(key)
                if (lang != null) {
                    entry.putTip(lang, value.asString)
                }
            }
        }
    }

    /**
     * Accepts three shapes. A comma string like "a, b,,c" gives dependencies a, b and c with no
     * nested entry. An array is handled element by element with no key. An object is handled per
     * key, so the key can serve as the identifier.
     */
    private fun parseDependencies(element: JsonElement?, entry: DlcRequiredEntry?, requiredDir: Path?) {
        if (element == null || entry == null) {
            return
        }
        if (element.isJsonPrimitive) {
            val raw: String? = element.asString
            if (raw != null) {
                for (name in raw.split(",")) {
                    val trim = name.trim()
                    if (trim.isNotBlank()) {
                        entry.addDependency(DlcRequiredDependency(trim, null))
                    }
                }
            }
            return
        }
        if (element.isJsonArray) {
            val array = element.asJsonArray
            for (value in array) {
                parseDependencyValue(null, value, entry, requiredDir)
            }
            return
        }
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            for ((key, value) in obj.entrySet()) {
                parseDependencyValue(key, value, entry, requiredDir)
            }
        }
    }

    /**
     * A primitive value is split on commas like the string form, and a blank value falls back to
     * the key. An object value is parsed as a full nested config via fromJsonObject, with the key
     * as the default identifier. Arrays and nulls at this level are ignored.
     */
    private fun parseDependencyValue(
        key: String?,
        value: JsonElement?,
        owner: DlcRequiredEntry?,
        requiredDir: Path?
    ) {
        if (value == null || owner == null) {
            return
        }
        if (value.isJsonPrimitive) {
            var identifier = value.asString
            if (identifier.isNullOrBlank() && key != null) {
                identifier = key
            }
            if (identifier != null) {
                for (name in identifier.split(",")) {
                    val trim = name.trim()
                    if (trim.isNotBlank()) {
                        owner.addDependency(DlcRequiredDependency(trim, null))
                    }
                }
            }
            return
        }
        if (!value.isJsonObject) {
            return
        }
        val obj = value.asJsonObject
        var identifier = key
        val resolved = getString(obj, "identifier")
        if (!resolved.isNullOrBlank()) {
            identifier = resolved
        }
        var depEntry = fromJsonObject(obj, requiredDir, null, identifier)
        // A nested config marked not in list is dropped as an entry, but its identifier is still
        // recorded as a plain dependency.
        if (depEntry != null && !depEntry.isInList) {
            depEntry = null
        }
        // Example: key "libA" with {"file_name": "x.jar"} yields dependency id "libA". With
        // {"identifier": "b"} it yields "b", taken from the parsed entry when one exists.
        val depId = if (depEntry == null || depEntry.identifier.isNullOrBlank()) identifier else depEntry.identifier
        owner.addDependency(DlcRequiredDependency(depId, depEntry))
    }

    /**
     * Reads directUrl as one string or an array of strings, trims each value and skips blanks.
     * Example: ["a", " b ", ""] gives ["a", "b"]. Any other JSON type gives an empty list.
     */
    private fun getDirectUrls(obj: JsonObject?): List<String> {
        if (obj == null) {
            return emptyList()
        }
        val element = DlcDcConfigIO.getIgnoreCase(obj, "directUrl") ?: return emptyList()
        val urls = ArrayList<String>()
        if (element.isJsonPrimitive) {
            val value = element.asString
            if (!value.isNullOrBlank()) {
                urls.add(value.trim())
            }
            return urls
        }
        if (element.isJsonArray) {
            for (item in element.asJsonArray) {
                if (item != null && item.isJsonPrimitive) {
                    val value = item.asString
                    if (!value.isNullOrBlank()) {
                        urls.add(value.trim())
                    }
                }
            }
            return urls
        }
        return urls
    }

    /**
     * Produces both the parsed entry and a rewritten object with a fixed key order. The main
     * fields come first, then extra keys from the source object. Values are taken from the entry,
     * so legacy key names and lowercase variants read by fromJsonObject are written back under
     * their canonical names.
     */
    private fun normalizeRequiredObject(
        obj: JsonObject?,
        requiredDir: Path?,
        configPath: Path?,
        defaultIdentifier: String?
    ): NormalizedRequired? {
        if (obj == null) {
            return null
        }
        val entry = fromJsonObject(obj, requiredDir, configPath, defaultIdentifier) ?: return null
        val curseProjectId = entry.curseforgeProjectId
        val curseFileId = entry.curseforgeFileId
        val modrinthProjectId = entry.modrinthProjectId
        val modrinthVersionId = entry.modrinthVersionId
        val directUrls = entry.getDirectUrls()
        val directUrl = if (directUrls.isEmpty()) "" else directUrls[0]
        val priority = entry.getDownloadPriority()
        val identifier = entry.identifier
        val fileName = entry.requiredFileName
        val appliedTarget = entry.appliedTargetRaw
        val redirectUrl = entry.redirectUrl

        // Dependencies are normalized separately from what fromJsonObject stored on the entry.
        // Only the resulting element is used here.
        val deps = normalizeDependencies(DlcDcConfigIO.getIgnoreCase(obj, "dependencies"), requiredDir)
        val display = JsonObject()
        entry.getDisplayNames().forEach(DlcRequiredLoaderNormalizeRequiredObjectClosure(display))
        val tip = JsonObject()
        entry.getTips().forEach(DlcRequiredLoaderNormalizeRequiredObjectClosure2(tip))

        val ordered = JsonObject()
        ordered.addProperty("curseforge_projectid", curseProjectId ?: "")
        ordered.addProperty("curseforge_fileid", curseFileId ?: "")
        ordered.addProperty("modrinth_projectid", modrinthProjectId ?: "")
        ordered.addProperty("modrinth_versionid", modrinthVersionId ?: "")
        // Layout rule: one or no URL is written as a string (empty when none), and two or more are
        // written as an array. So ["a", "b"] stays an array, while ["a", ""] collapses to "a".
        if (directUrls.size > 1) {
            val array = JsonArray()
            for (url in directUrls) {
                array.add(url)
            }
            ordered.add("directUrl", array)
        } else {
            ordered.addProperty("directUrl", directUrl)
        }
        // A blank priority is written as "curseforge", so rewritten files always carry an explicit
        // priority.
        ordered.addProperty("priority", if (priority.isNullOrBlank()) "curseforge" else priority)
        ordered.addProperty("identifier", identifier)
        if (!fileName.isNullOrBlank()) {
            ordered.addProperty("file_name", fileName)
        }
        ordered.addProperty("appliedTarget", appliedTarget ?: "")
        if (!redirectUrl.isNullOrBlank()) {
            ordered.addProperty("RedirectUrl", redirectUrl)
        }
        // isEnabled is always written, which replaces any older isInList key in the rewritten
        // file.
        ordered.addProperty("isEnabled", entry.isInList)
        ordered.addProperty("isHidden", entry.isHidden)
        // UserRemoved is only written when true, so a false value disappears on rewrite.
        if (entry.isUserRemoved) {
            ordered.addProperty("UserRemoved", true)
        }
        // A missing or null dependencies value becomes an empty string, so the key is always
        // present.
        ordered.add("dependencies", deps.element ?: JsonPrimitive(""))
        ordered.add("DisplayName", display)
        ordered.add("tip", tip)

        // Copies keys the layout above did not produce, such as custom fields, keeping their
        // original values. Case-insensitive matches of the listed legacy or variant names are
        // excluded, so, for example, isShownInList is dropped.
        for ((key, value) in obj.entrySet()) {
            if (key != null
                && !ordered.has(key)
                && !"displayName".equals(key, ignoreCase = true)
                && !"DisplayName".equals(key, ignoreCase = true)
                && !"tip".equals(key, ignoreCase = true)
                && !"isEnabled".equals(key, ignoreCase = true)
                && !"isInList".equals(key, ignoreCase = true)
                && !"isShownInList".equals(key, ignoreCase = true)
                && !"userRemoved".equals(key, ignoreCase = true)
            ) {
                ordered.add(key, value)
            }
        }
        return NormalizedRequired(entry, ordered)
    }

    /**
     * Pairs the parsed entry with the ordered object that readEntry may write back.
     */
    private class NormalizedRequired(
        var entry: DlcRequiredEntry,
        var ordered: JsonObject
    )

    /**
     * Rewrites a dependencies value into the layout used for writing. At the same time it collects
     * dependency names and nested parsed entries. Nulls become "", strings are kept as they are,
     * identifier-only objects are reduced to {"identifier": …}, and config-like objects are fully
     * normalized. Other containers are processed recursively.
     */
    private fun normalizeDependencies(element: JsonElement?, requiredDir: Path?): DependencyResult {
        val result = DependencyResult()
        if (element == null || element.isJsonNull) {
            result.element = JsonPrimitive("")
            return result
        }
        if (element.isJsonPrimitive) {
            val value = element.asString
            result.element = JsonPrimitive(value)
            // The string itself is kept unchanged in the output. Only the collected names are
            // split, so "a, b" is stored as "a, b" and yields the names a and b.
            result.names.addAll(splitNames(value))
            return result
        }
        if (element.isJsonArray) {
            val array = JsonArray()
            for (child in element.asJsonArray) {
                if (child == null || child.isJsonNull) {
                    continue
                }
                if (child.isJsonPrimitive) {
                    val value = child.asString
                    array.add(JsonPrimitive(value))
                    result.names.addAll(splitNames(value))
                    continue
                }
                if (child.isJsonObject) {
                    val obj = child.asJsonObject
                    // An object whose only key is a non-blank identifier is treated as a bare
                    // reference and rebuilt with just that key.
                    if (isIdentifierOnlyObject(obj)) {
                        val identifier = resolveIdentifier(obj, null)
                        val normalized = JsonObject()
                        normalized.addProperty("identifier", identifier ?: "")
                        array.add(normalized)
                        if (!identifier.isNullOrBlank()) {
                            result.names.add(identifier)
                        }
                        continue
                    }
                    // Any object with at least one known config key is normalized with the full
                    // required layout. This includes an identifier plus other fields, such as
                    // {"identifier": "x", "priority": "modrinth"}.
                    if (isRequiredConfigObject(obj)) {
                        val normalized = normalizeRequiredObject(obj, requiredDir, null, null)
                        if (normalized != null) {
                            array.add(normalized.ordered)
                            result.entries.add(normalized.entry)
                            val identifier = normalized.entry.identifier
                            if (identifier.isNotBlank()) {
                                result.names.add(identifier)
                            }
                        }
                        continue
                    }
                }
                // Array elements that fit none of the cases above are processed recursively,
                // including nested arrays and objects with no known keys. A non-config object then
                // goes through the keyed-object path below.
                val nested = normalizeDependencies(child, requiredDir)
                array.add(nested.element ?: JsonPrimitive(""))
                result.names.addAll(nested.names)
                result.entries.addAll(nested.entries)
            }
            result.element = array
            return result
        }
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            if (isIdentifierOnlyObject(obj)) {
                val identifier = resolveIdentifier(obj, null)
                val normalized = JsonObject()
                normalized.addProperty("identifier", identifier ?: "")
                result.element = normalized
                if (!identifier.isNullOrBlank()) {
                    result.names.add(identifier)
                }
                return result
            }
            if (isRequiredConfigObject(obj)) {
                val normalized = normalizeRequiredObject(obj, requiredDir, null, null)
                if (normalized != null) {
                    result.element = normalized.ordered
                    result.entries.add(normalized.entry)
                    val identifier = normalized.entry.identifier
                    if (identifier.isNotBlank()) {
                        result.names.add(identifier)
                    }
                } else {
                    result.element = JsonPrimitive("")
                }
                return result
            }
            // Keyed form: each key maps to its own dependency, and every output value ends up as
            // an object with an identifier, except non-string primitives. Example: {"libA": "idA",
            // "libC": {"foo": 1}} becomes {"libA": {"identifier": "idA"}, "libC": {"identifier":
            // "libC"}}.
            val ordered = JsonObject()
            for ((key, value) in obj.entrySet()) {
                if (value == null || value.isJsonNull) {
                    continue
                }
                if (value.isJsonPrimitive) {
                    if (value.asJsonPrimitive.isString) {
                        val identifier = value.asString
                        // A blank string value drops the whole key from the output.
                        if (identifier.isBlank()) {
                            continue
                        }
                        val normalized = JsonObject()
                        normalized.addProperty("identifier", identifier)
                        ordered.add(key, normalized)
                        result.names.add(identifier)
                    } else {
                        // Numbers and booleans are copied as they are and add no names.
                        ordered.add(key, value)
                    }
                    continue
                }
                if (value.isJsonObject) {
                    val childObj = value.asJsonObject
                    if (isIdentifierOnlyObject(childObj)) {
                        // The key is only a fallback here. isIdentifierOnlyObject already
                        // guarantees a non-blank identifier.
                        val identifier = resolveIdentifier(childObj, key)
                        val normalized = JsonObject()
                        normalized.addProperty("identifier", identifier ?: "")
                        ordered.add(key, normalized)
                        if (!identifier.isNullOrBlank()) {
                            result.names.add(identifier)
                        }
                        continue
                    }
                    if (isRequiredConfigObject(childObj)) {
                        // The key is passed as the default identifier, so a nested config without
                        // its own identifier takes the key's name.
                        val normalized = normalizeRequiredObject(childObj, requiredDir, null, key)
                        if (normalized != null) {
                            ordered.add(key, normalized.ordered)
                            result.entries.add(normalized.entry)
                            val identifier = normalized.entry.identifier
                            if (identifier.isNotBlank()) {
                                result.names.add(identifier)
                            }
                        }
                        continue
                    }
                    // An object with no known config keys is replaced by a bare reference named
                    // after its key, and its contents are discarded.
                    if (!key.isNullOrBlank()) {
                        val normalized = JsonObject()
                        normalized.addProperty("identifier", key)
                        ordered.add(key, normalized)
                        result.names.add(key)
                        continue
                    }
                }
                // Reached for arrays under a key, and for unknown objects under a blank key.
                val nested = normalizeDependencies(value, requiredDir)
                ordered.add(key, nested.element ?: JsonPrimitive(""))
                result.names.addAll(nested.names)
                result.entries.addAll(nested.entries)
            }
            result.element = ordered
            return result
        }
        /**
         * Any other element type normalizes to an empty string.
         */
        result.element = JsonPrimitive("")
        return result
    }

    /**
     * Returns true as soon as any key matches one of the listed names in lowercase. A single
     * recognized key is enough for an object to be treated as a full config.
     */
    private fun isRequiredConfigObject(obj: JsonObject?): Boolean {
        if (obj == null) {
            return false
        }
        for (key in obj.keySet()) {
            val lower = key.lowercase()
            when (lower) {
                "curseforge_projectid",
                "curseforge_fileid",
                "modrinth_projectid",
                "modrinth_versionid",
                "directurl",
                "displayname",
                "tip",
                "file_name",
                "identifier",
                "appliedtaget",
                "appliedtarget",
                "priority",
                "ishidden",
                "isinlist",
                "userremoved",
                "dependencies" -> return true
            }
        }
        return false
    }

    /**
     * True when either of the two legacy keys is present, in any letter case. This triggers a
     * rewrite in readEntry.
     */
    private fun needsKeyMigration(obj: JsonObject?): Boolean {
        if (obj == null) {
            return false
        }
        return DlcDcConfigIO.hasIgnoreCase(obj, "dlc_name") || DlcDcConfigIO.hasIgnoreCase(obj, "dlc_identifier")
    }

    /**
     * Reads the raw file text again and asks for a rewrite when it is non-blank but lacks the
     * "[basic]" marker. Read failures count as no migration, including undecodable text, which
     * Files.readString reports as an IOException.
     */
    private fun needsDcLayoutMigration(path: Path?): Boolean {
        if (path == null || path.fileName == null) {
            return false
        }
        if (!DlcDcFormatUtil.isDcName(path.fileName.toString())) {
            return false
        }
        try {
            val raw = Files.readString(path)
            return raw != null && !raw.isBlank() && !raw.contains("[basic]")
        } catch (ignored: IOException) {
            return false
        }
    }

    /**
     * Requires exactly one key, and that key must give a non-blank identifier. Adding any second
     * field makes the object fail this check.
     */
    private fun isIdentifierOnlyObject(obj: JsonObject?): Boolean {
        if (obj == null || obj.size() != 1) {
            return false
        }
        val value = getString(obj, "identifier")
        return !value.isNullOrBlank()
    }

    private fun resolveIdentifier(obj: JsonObject, fallback: String?): String? {
        val value = getString(obj, "identifier")
        if (!value.isNullOrBlank()) {
            return value
        }
        return fallback
    }

    /**
     * Splits on commas, trims each part and drops blank parts. Example: " a,,b " gives [a, b].
     * Null input gives an empty list.
     */
    private fun splitNames(raw: String?): List<String> {
        val names = ArrayList<String>()
        if (raw == null) {
            return names
        }
        for (name in raw.split(",")) {
            val trim = name.trim()
            if (trim.isNotBlank()) {
                names.add(trim)
            }
        }
        return names
    }

    private fun getString(obj: JsonObject, key: String?): String? {
        return DlcDcConfigIO.getStringIgnoreCase(obj, key)
    }

    private fun getBoolean(obj: JsonObject, key: String?): Boolean? {
        return DlcDcConfigIO.getBooleanIgnoreCase(obj, key)
    }

    /**
     * Accumulates the normalized element along with the names and entries found while walking
     * dependencies. element stays null until a branch sets it, and callers substitute "" for null.
     */
    private class DependencyResult {
        var element: JsonElement? = null
        val names: MutableList<String> = ArrayList()
        val entries: MutableList<DlcRequiredEntry> = ArrayList()
    }
}
