/*
 * Reads an update manifest file and turns it into a `DlcUpdateManifest`. The manifest holds
 * version info, file operations (delete, add, move, text modify), update-source entries, a
 * changelog keyed by language and an `UpdateDLCM` flag. `load` gets a `JsonObject` from either a
 * `.dc` file (JSON if it starts with "{", otherwise `DlcUpdateDcParser`) or lenient JSON, then
 * hands it to `fromJsonObject`. `fromJsonObject` fills each property through the private parse
 * helpers, looking up keys case-insensitively through `DlcDcConfigIO`. Most sections that are
 * missing or have an unexpected shape become empty collections or defaults instead of failing the
 * whole load.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.regex.Pattern

/**
 * Setters are private or internal, so only the companion's parsers fill a manifest. The
 * collections inside `FileOps`, `UpdateOps` and `UpdateEntry` stay mutable lists and maps.
 */
class DlcUpdateManifest {
    var version: VersionInfo? = null
        private set
    var fileOps: FileOps? = null
        private set
    @get:JvmName("isHidden")
    var hidden: Boolean = false
        private set
    @get:JvmName("isUpdateDLCM")
    var updateDLCM: Boolean = false
        private set
    var updateDLCMVersion: String? = null
        private set
    /**
     * Keys are language keys as returned by `DlcDcConfigIO.normalizeLangKey`. Insertion order is
     * kept, so the last fallback in `resolveChangelog` returns the first entry in manifest order.
     */
    private var changelogValues: MutableMap<String, String>? = LinkedHashMap()
    var updateOps: UpdateOps = UpdateOps()
        private set

    val changelog: Map<String, String>
        get() = changelogValues ?: emptyMap()

    /**
     * Lookup order is the normalized requested language, then "en_us", then the first stored
     * value, and finally the empty string when no changelog exists. Example: with entries for
     * de_de and fr_fr and a request for ja_jp, neither of the first two keys matches, so the de_de
     * text is returned.
     */
    fun resolveChangelog(lang: String?): String {
        val values = changelogValues
        if (values.isNullOrEmpty()) {
            return ""
        }
        val key = DlcDcConfigIO.normalizeLangKey(lang)
        if (key != null && values.containsKey(key)) {
            return values[key] ?: ""
        }
        if (values.containsKey("en_us")) {
            return values["en_us"] ?: ""
        }
        return values.values.firstOrNull() ?: ""
    }

    /**
     * `platform` never returns null or blank; it falls back to "universal". `parseVersion` only
     * passes values from `normalizePlatform`, which are "client", "server" or "universal".
     */
    class VersionInfo {
        private var platformValue: String? = "universal"
        val platform: String
            get() = platformValue?.takeIf { it.isNotBlank() } ?: "universal"
        var base: String? = null
            internal set
        var baseNew: String? = null
            internal set
        var dlcOld: String? = null
            internal set
        var dlcNew: String? = null
            internal set

        internal fun setPlatform(value: String?) {
            platformValue = value
        }
    }

    /**
     * `add` is keyed by source path and `move` maps source to destination, both exactly as written
     * in the manifest. `modify` is a flat list in manifest order, so several entries may target
     * the same path.
     */
    class FileOps {
        val del: MutableList<String> = ArrayList()
        val add: MutableMap<String, AddEntry> = LinkedHashMap()
        val move: MutableMap<String, String> = LinkedHashMap()
        val modify: MutableList<ModifyEntry> = ArrayList()
    }

    /**
     * The four maps are filled the same way by `parseUpdateOps`, each keyed by the entry name from
     * the matching "update" subsection.
     */
    class UpdateOps {
        val info: MutableMap<String, UpdateEntry> = LinkedHashMap()
        val remote: MutableMap<String, UpdateEntry> = LinkedHashMap()
        val required: MutableMap<String, UpdateEntry> = LinkedHashMap()
        val preset: MutableMap<String, UpdateEntry> = LinkedHashMap()
    }

    /**
     * `fields` holds every other key of the entry, flattened into dotted names such as
     * "download.directUrl". Values are deep copies of the parsed JSON.
     */
    class UpdateEntry {
        var curseforge: String? = null
            internal set
        var modrinth: String? = null
            internal set
        val fields: MutableMap<String, JsonElement> = LinkedHashMap()
    }

    /**
     * `sourcePath` is the key from the "add" object. `sourceIsDir` is true only when that key ends
     * with "/".
     */
    class AddEntry {
        var sourcePath: String? = null
            internal set
        var appliedTarget: String? = null
            internal set
        var overrideMode: OverrideMode = OverrideMode.TRUE
            internal set
        @get:JvmName("isSourceDir")
        var sourceIsDir: Boolean = false
            internal set
    }

    /**
     * `normalizedFind` is derived from `find` by `normalizeFind`. `which` defaults to all
     * occurrences when the manifest gives no selector.
     */
    class ModifyEntry {
        var targetPath: String? = null
            internal set
        var find: String? = null
            internal set
        var normalizedFind: String? = null
            internal set
        var replace: String? = null
            internal set
        var which: WhichSpec = WhichSpec.all()
            internal set
    }

    /**
     * Booleans map to `TRUE` or `FALSE`. The strings "all", "none" and "false" map to their
     * constants, and anything else, including a missing value, maps to `TRUE`.
     */
    enum class OverrideMode {
        TRUE,
        FALSE,
        ALL,
        NONE
    }

    /**
     * The private constructor limits instances to the three factory shapes, so `all` and `last`
     * are never both true and `indexes` is empty unless both flags are false.
     */
    class WhichSpec private constructor(
        @get:JvmName("isAll") val all: Boolean,
        @get:JvmName("isLast") val last: Boolean,
        val indexes: List<Int>
    ) {
        companion object {
            @JvmStatic
            fun all(): WhichSpec {
                return WhichSpec(true, false, emptyList())
            }

            @JvmStatic
            fun last(): WhichSpec {
                return WhichSpec(false, true, emptyList())
            }

            @JvmStatic
            fun indexes(indexes: List<Int>?): WhichSpec {
                return WhichSpec(false, false, indexes ?: emptyList())
            }
        }
    }

    /**
     * Carries the two results of `parseUpdateDLCM` back to `fromJsonObject`.
     */
    private class UpdateDLCMConfig {
        var enabled: Boolean = false
        var version: String? = null
    }

    companion object {
        private val GSON: Gson = GsonBuilder().create()
        /**
         * Matches a quoted string, a colon with optional spaces, then another quoted string. The
         * lazy quantifiers keep each match to a single pair instead of spanning several pairs.
         */
        private val LAST_JSON_PAIR: Pattern = Pattern.compile("\".*?\"\\s*:\\s*\".*?\"")

        @JvmStatic
        fun load(updateJson: Path?): DlcUpdateManifest? {
            if (updateJson == null || !Files.exists(updateJson)) {
                return null
            }
            var obj: JsonObject? = null
            val lowerName = updateJson.fileName?.toString()?.lowercase(Locale.ROOT) ?: ""
            // The extension test is case-insensitive, so "UPDATE.DC" also takes this branch.
            if (lowerName.endsWith(".dc")) {
                try {
                    val text = Files.readString(updateJson)
                    val trimmed = text.trimStart()
                    // Leading whitespace is ignored only for the JSON check. The custom parser
                    // receives the original untrimmed text.
                    obj = if (trimmed.startsWith("{")) {
                        GSON.fromJson(trimmed, JsonObject::class.java)
                    } else {
                        DlcUpdateDcParser.parse(text)
                    }
                } catch (ignored: IOException) {
                    return null
                } catch (ignored: JsonParseException) {
                    return null
                }
            }
            // Reached for files without a `.dc` extension, and also for a `.dc` file whose parse
            // yielded null, in which case the same file is read again as JSON.
            if (obj == null) {
                try {
                    Files.newBufferedReader(updateJson).use { reader ->
                        val jsonReader = JsonReader(reader)
                        // Lenient mode lets Gson accept relaxed JSON such as comments,
                        // single-quoted strings and unquoted names.
                        jsonReader.isLenient = true
                        // If Gson yields null here, for example for an empty document, `obj` stays
                        // null and `fromJsonObject` returns null.
                        obj = GSON.fromJson(jsonReader, JsonObject::class.java)
                    }
                } catch (ignored: IOException) {
                    return null
                } catch (ignored: JsonParseException) {
                    return null
                }
            }
            return fromJsonObject(obj)
        }

        @JvmStatic
        fun fromJsonObject(obj: JsonObject?): DlcUpdateManifest? {
            if (obj == null) {
                return null
            }
            val manifest = DlcUpdateManifest()
            // `parseVersion`, `parseFileOps` and `parseUpdateOps` return objects even for missing
            // sections, so `version`, `fileOps` and `updateOps` are non-null after this method.
            manifest.version = parseVersion(DlcDcConfigIO.getObjectIgnoreCase(obj, "version"))
            manifest.hidden = getBoolean(obj, "isHidden", false)
            val update = parseUpdateDLCM(DlcDcConfigIO.getIgnoreCase(obj, "UpdateDLCM"))
            manifest.updateDLCM = update.enabled
            manifest.updateDLCMVersion = update.version
            val fileObj = DlcDcConfigIO.getObjectIgnoreCase(obj, "file")
            manifest.fileOps = parseFileOps(fileObj)
            manifest.updateOps = parseUpdateOps(DlcDcConfigIO.getIgnoreCase(obj, "update"))
            manifest.changelogValues = parseChangelog(DlcDcConfigIO.getIgnoreCase(obj, "changelog"))
            val map = manifest.changelogValues
            // The top-level "changelog" wins. A "changelog" inside "file" is used only when the
            // top-level one yields no entries, for example when it is absent, blank or an array.
            if (map.isNullOrEmpty() && fileObj != null && DlcDcConfigIO.hasIgnoreCase(fileObj, "changelog")) {
                manifest.changelogValues = parseChangelog(DlcDcConfigIO.getIgnoreCase(fileObj, "changelog"))
            }
            return manifest
        }

        private fun parseVersion(obj: JsonObject?): VersionInfo {
            val info = VersionInfo()
            if (obj == null) {
                return info
            }
            info.setPlatform(normalizePlatform(getString(obj, "platform")))
            info.base = getString(obj, "base")
            info.baseNew = getString(obj, "base_new")
            // "dlc" is preferred. "dlc_old" is read only when "dlc" is missing or blank, and
            // either lands in `dlcOld`.
            var dlc = getString(obj, "dlc")
            if (dlc.isNullOrBlank()) {
                dlc = getString(obj, "dlc_old")
            }
            info.dlcOld = dlc
            info.dlcNew = getString(obj, "dlc_new")
            return info
        }

        private fun parseChangelog(element: JsonElement?): MutableMap<String, String> {
            val values: MutableMap<String, String> = LinkedHashMap<String, String>()
            if (element == null || element.isJsonNull) {
                return values
            }
            // A plain string is stored as the "en_us" text. A number or boolean is stored as its
            // string form.
            if (element.isJsonPrimitive) {
                val raw: String? = element.asString
                if (!raw.isNullOrBlank()) {
                    values["en_us"] = raw
                }
                return values
            }
            // In an object, each key is normalized and each value must be a non-blank primitive.
            // Keys that normalize to null are dropped, and when two keys normalize to the same key
            // the later one overwrites the earlier. Any other element type yields an empty map.
            if (element.isJsonObject) {
                val obj = element.asJsonObject
                for (entry in obj.entrySet()) {
                    val key: String = entry.key
                    val value = entry.value
                    if (value != null && value.isJsonPrimitive) {
                        val raw: String? = value.asString
                        val normalized = DlcDcConfigIO.normalizeLangKey(key)
                        if (!raw.isNullOrBlank() && normalized != null) {
                            values[normalized] = raw
                        }
                    }
                }
            }
            return values
        }

        private fun parseUpdateDLCM(element: JsonElement?): UpdateDLCMConfig {
            val config = UpdateDLCMConfig()
            if (element == null || element.isJsonNull) {
                return config
            }
            // A JSON boolean sets the flag directly. Any other primitive is read as a string, so
            // the number 2 becomes "2".
            if (element.isJsonPrimitive) {
                if (element.asJsonPrimitive.isBoolean) {
                    config.enabled = element.asBoolean
                    return config
                }
                val value = element.asString?.trim() ?: return config
                // Blank text and "false" (any case) leave the flag off, and "true" turns it on
                // without a version. Any other text, such as "1.4", turns it on and is kept as the
                // requested version.
                if (value.isNotBlank() && !value.equals("false", ignoreCase = true)) {
                    if (value.equals("true", ignoreCase = true)) {
                        config.enabled = true
                        return config
                    }
                    config.enabled = true
                    config.version = value
                }
            }
            return config
        }

        private fun parseFileOps(obj: JsonObject?): FileOps {
            val ops = FileOps()
            if (obj == null) {
                return ops
            }
            if (DlcDcConfigIO.hasIgnoreCase(obj, "del")) {
                // "del" accepts a single string or an array of strings. Array elements that are
                // null or non-primitive are skipped.
                ops.del.addAll(readStringArray(DlcDcConfigIO.getIgnoreCase(obj, "del")))
            }
            if (DlcDcConfigIO.hasIgnoreCase(obj, "add")) {
                val addEl = DlcDcConfigIO.getIgnoreCase(obj, "add")
                // Each "add" value must be an object. Non-object values are dropped by
                // `parseAddEntry`, and blank keys are skipped.
                if (addEl != null && addEl.isJsonObject) {
                    val addObj = addEl.asJsonObject
                    for (entry in addObj.entrySet()) {
                        val key: String = entry.key
                        val value = entry.value
                        if (key.isNullOrBlank()) {
                            continue
                        }
                        val addEntry = parseAddEntry(key, value)
                        if (addEntry != null) {
                            ops.add[key] = addEntry
                        }
                    }
                }
            }
            if (DlcDcConfigIO.hasIgnoreCase(obj, "move")) {
                val moveEl = DlcDcConfigIO.getIgnoreCase(obj, "move")
                if (moveEl != null && moveEl.isJsonObject) {
                    val moveObj = moveEl.asJsonObject
                    for (entry in moveObj.entrySet()) {
                        val from: String = entry.key
                        val value = entry.value
                        // A move needs a non-blank source key and a non-blank primitive
                        // destination. Anything else is skipped silently.
                        if (from.isNullOrBlank() || value == null || !value.isJsonPrimitive) {
                            continue
                        }
                        val to: String? = value.asString
                        if (to.isNullOrBlank()) {
                            continue
                        }
                        ops.move[from] = to
                    }
                }
            }
            if (DlcDcConfigIO.hasIgnoreCase(obj, "modify")) {
                val modEl = DlcDcConfigIO.getIgnoreCase(obj, "modify")
                // Object form: keys are target paths, and a value is one find/replace object or an
                // array of them. Each array element becomes its own `ModifyEntry` for that path.
                if (modEl != null && modEl.isJsonObject) {
                    val modObj = modEl.asJsonObject
                    for (entry in modObj.entrySet()) {
                        val key: String = entry.key
                        val value = entry.value
                        if (value != null && value.isJsonArray) {
                            val arr = value.asJsonArray
                            for (child in arr) {
                                val mod = parseModifyEntry(key, child)
                                if (mod != null) {
                                    ops.modify.add(mod)
                                }
                            }
                        } else {
                            val mod = parseModifyEntry(key, value)
                            if (mod != null) {
                                ops.modify.add(mod)
                            }
                        }
                    }
                } else if (modEl != null && modEl.isJsonArray) {
                    for (element in modEl.asJsonArray) {
                        if (!element.isJsonObject) {
                            continue
                        }
                        val modObj = element.asJsonObject
                        val path = getString(modObj, "path")
                        if (path.isNullOrBlank()) {
                            continue
                        }
                        val mod = parseModifyEntry(path, modObj)
                        if (mod != null) {
                            ops.modify.add(mod)
                        }
                    }
                }
            }
            return ops
        }

        private fun parseUpdateOps(element: JsonElement?): UpdateOps {
            val ops = UpdateOps()
            // A missing or non-object "update" section yields four empty maps.
            if (element == null || element.isJsonNull || !element.isJsonObject) {
                return ops
            }
            val obj = element.asJsonObject
            // The four subsections are parsed identically. Entries rejected by `parseUpdateEntry`
            // are left out of their map.
            val infoObj = DlcDcConfigIO.getObjectIgnoreCase(obj, "info")
            if (infoObj != null) {
                for (entry in infoObj.entrySet()) {
                    val key: String = entry.key
                    val value = entry.value
                    if (key.isNullOrBlank()) {
                        continue
                    }
                    val updateEntry = parseUpdateEntry(value)
                    if (updateEntry != null) {
                        ops.info[key] = updateEntry
                    }
                }
            }
            val remoteObj = DlcDcConfigIO.getObjectIgnoreCase(obj, "remote")
            if (remoteObj != null) {
                for (entry in remoteObj.entrySet()) {
                    val key: String = entry.key
                    val value = entry.value
                    if (key.isNullOrBlank()) {
                        continue
                    }
                    val updateEntry = parseUpdateEntry(value)
                    if (updateEntry != null) {
                        ops.remote[key] = updateEntry
                    }
                }
            }
            val requiredObj = DlcDcConfigIO.getObjectIgnoreCase(obj, "required")
            if (requiredObj != null) {
                for (entry in requiredObj.entrySet()) {
                    val key: String = entry.key
                    val value = entry.value
                    if (key.isNullOrBlank()) {
                        continue
                    }
                    val updateEntry = parseUpdateEntry(value)
                    if (updateEntry != null) {
                        ops.required[key] = updateEntry
                    }
                }
            }
            val presetObj = DlcDcConfigIO.getObjectIgnoreCase(obj, "preset")
            if (presetObj != null) {
                for (entry in presetObj.entrySet()) {
                    val key: String = entry.key
                    val value = entry.value
                    if (key.isNullOrBlank()) {
                        continue
                    }
                    val updateEntry = parseUpdateEntry(value)
                    if (updateEntry != null) {
                        ops.preset[key] = updateEntry
                    }
                }
            }
            return ops
        }

        private fun parseUpdateEntry(element: JsonElement?): UpdateEntry? {
            if (element == null || element.isJsonNull || !element.isJsonObject) {
                return null
            }
            val obj = element.asJsonObject
            val curseforge = getString(obj, "curseforge")
            val modrinth = getString(obj, "modrinth")
            // The three known keys are read case-insensitively and excluded from flattening. Their
            // values only reach the entry through the dedicated properties or the
            // "download.directUrl" field.
            val directUrl = DlcDcConfigIO.getIgnoreCase(obj, "directUrl")
            val extraFields: MutableMap<String, JsonElement> = LinkedHashMap()
            for (entry in obj.entrySet()) {
                val key: String = entry.key
                val value = entry.value
                if (key.isNullOrBlank()) {
                    continue
                }
                if (key.equals("curseforge", ignoreCase = true)
                    || key.equals("modrinth", ignoreCase = true)
                    || key.equals("directUrl", ignoreCase = true)
                ) {
                    continue
                }
                flattenUpdateField(key, value, extraFields)
            }
            // A top-level "directUrl" is stored as "download.directUrl" unless flattening already
            // produced that key from a nested download object. Example: with download
            // {"directUrl": "a"} and directUrl "b", the field keeps "a".
            if (directUrl != null && !extraFields.containsKey("download.directUrl")) {
                extraFields["download.directUrl"] = directUrl.deepCopy()
            }
            // An entry with no curseforge, no modrinth and no other fields is dropped. An extra
            // field holding JSON null still counts as a field.
            if (curseforge.isNullOrBlank() && modrinth.isNullOrBlank() && extraFields.isEmpty()) {
                return null
            }
            val entry = UpdateEntry()
            entry.curseforge = curseforge
            entry.modrinth = modrinth
            entry.fields.putAll(extraFields)
            return entry
        }

        // Nested objects are stored under dotted keys; the first value for a key wins.
        private fun flattenUpdateField(key: String?, value: JsonElement?, out: MutableMap<String, JsonElement>) {
            if (key.isNullOrBlank()) {
                return
            }
            if (value == null || value.isJsonNull) {
                out.putIfAbsent(key, JsonNull.INSTANCE)
                return
            }
            if (!value.isJsonObject) {
                out.putIfAbsent(key, value.deepCopy())
                return
            }
            val obj = value.asJsonObject
            if (obj.entrySet().isEmpty()) {
                out.putIfAbsent(key, JsonObject())
                return
            }
            for (entry in obj.entrySet()) {
                val childKey: String = entry.key
                val childValue = entry.value
                if (childKey.isNullOrBlank()) {
                    continue
                }
                flattenUpdateField("$key.$childKey", childValue, out)
            }
        }

        /**
         * The manifest key becomes `sourcePath`. A value that is not an object, even a plain
         * string, makes the entry invalid and returns null.
         */
        private fun parseAddEntry(key: String?, element: JsonElement?): AddEntry? {
            if (element == null || !element.isJsonObject) {
                return null
            }
            val obj = element.asJsonObject
            val entry = AddEntry()
            entry.sourcePath = key
            entry.appliedTarget = getString(obj, "appliedTarget")
            entry.overrideMode = parseOverride(DlcDcConfigIO.getIgnoreCase(obj, "override"))
            entry.sourceIsDir = key != null && key.endsWith("/")
            return entry
        }

        /**
         * Both "find" and "replace" must be present. Only null is rejected here, so whether empty
         * strings pass depends on what `getStringIgnoreCase` returns.
         */
        private fun parseModifyEntry(path: String?, element: JsonElement?): ModifyEntry? {
            if (path.isNullOrBlank() || element == null || !element.isJsonObject) {
                return null
            }
            val obj = element.asJsonObject
            val find = getString(obj, "find")
            val replace = getString(obj, "replace")
            if (find == null || replace == null) {
                return null
            }
            val entry = ModifyEntry()
            entry.targetPath = path
            entry.find = find
            entry.replace = replace
            entry.which = parseWhich(DlcDcConfigIO.getIgnoreCase(obj, "which"))
            entry.normalizedFind = normalizeFind(find)
            return entry
        }

        // Reduces the search text to its last "key": "value" pair, if it contains one.
        private fun normalizeFind(find: String?): String? {
            if (find == null) {
                return null
            }
            val matcher = LAST_JSON_PAIR.matcher(find)
            var last: String? = null
            while (matcher.find()) {
                last = matcher.group()
            }
            if (!last.isNullOrBlank()) {
                return last.trim()
            }
            return find.trim()
        }

        /**
         * Objects and arrays fall back to `TRUE`, like a missing value.
         */
        private fun parseOverride(element: JsonElement?): OverrideMode {
            if (element == null || element.isJsonNull) {
                return OverrideMode.TRUE
            }
            if (!element.isJsonPrimitive) {
                return OverrideMode.TRUE
            }
            if (element.asJsonPrimitive.isBoolean) {
                return if (element.asBoolean) OverrideMode.TRUE else OverrideMode.FALSE
            }
            // Text comparison is trimmed and case-insensitive. The string "true" and unrecognised
            // text such as "0" both fall to the default `TRUE`.
            val value = element.asString?.trim()?.lowercase(Locale.ROOT) ?: return OverrideMode.TRUE
            return when (value) {
                "all" -> OverrideMode.ALL
                "none" -> OverrideMode.NONE
                "false" -> OverrideMode.FALSE
                else -> OverrideMode.TRUE
            }
        }

        private fun parseWhich(element: JsonElement?): WhichSpec {
            if (element == null || element.isJsonNull) {
                return WhichSpec.all()
            }
            if (element.isJsonPrimitive) {
                // -1 means the last occurrence. Any other number becomes a single-element index
                // list, so 0 selects only index 0.
                if (element.asJsonPrimitive.isNumber) {
                    val value = element.asInt
                    return if (value == -1) WhichSpec.last() else WhichSpec.indexes(listOf(value))
                }
                return parseWhichString(element.asString)
            }
            // In an array, any -1 makes the whole spec `last`, discarding the collected indexes. A
            // string element meaning all, including a blank string, returns all immediately.
            // Example: [1, "3,4"] gives indexes [1, 3, 4], while [0, 2, -1] gives `last`.
            if (element.isJsonArray) {
                val indexes: MutableList<Int> = ArrayList<Int>()
                var last = false
                for (child in element.asJsonArray) {
                    if (child == null || child.isJsonNull || !child.isJsonPrimitive) {
                        continue
                    }
                    if (child.asJsonPrimitive.isNumber) {
                        val value = child.asInt
                        if (value == -1) {
                            last = true
                        } else {
                            indexes.add(value)
                        }
                        continue
                    }
                    val spec = parseWhichString(child.asString)
                    if (spec.all) {
                        return WhichSpec.all()
                    }
                    if (spec.last) {
                        last = true
                    }
                    indexes.addAll(spec.indexes)
                }
                if (last) {
                    return WhichSpec.last()
                }
                // An array with no usable numbers, such as one holding only objects, means all
                // occurrences.
                if (indexes.isEmpty()) {
                    return WhichSpec.all()
                }
                return WhichSpec.indexes(indexes)
            }
            // Objects and other unexpected shapes select all occurrences.
            return WhichSpec.all()
        }

        private fun parseWhichString(raw: String?): WhichSpec {
            if (raw == null) {
                return WhichSpec.all()
            }
            // Comparison is trimmed and case-insensitive, so " LAST " selects the last occurrence.
            val value = raw.trim().lowercase(Locale.ROOT)
            if (value.isBlank() || value == "all") {
                return WhichSpec.all()
            }
            if (value == "-1" || value == "last") {
                return WhichSpec.last()
            }
            // The value is a comma-separated index list. Non-numeric parts are ignored, and a -1
            // anywhere returns `last` at once. Example: "2, x, 5" gives [2, 5], while "x, y" falls
            // back to all.
            val indexes: MutableList<Int> = ArrayList<Int>()
            for (part in value.split(",".toRegex()).dropLastWhile { it.isEmpty() }) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) {
                    continue
                }
                try {
                    val parsed = trimmed.toInt()
                    if (parsed == -1) {
                        return WhichSpec.last()
                    }
                    indexes.add(parsed)
                } catch (ignored: NumberFormatException) {
                }
            }
            if (indexes.isEmpty()) {
                return WhichSpec.all()
            }
            return WhichSpec.indexes(indexes)
        }

        /**
         * A single primitive is wrapped into a one-element list. Primitives are kept as their
         * string form without further checks.
         */
        private fun readStringArray(element: JsonElement?): List<String> {
            val values: MutableList<String> = ArrayList<String>()
            if (element == null || element.isJsonNull) {
                return values
            }
            if (element.isJsonPrimitive) {
                values.add(element.asString)
                return values
            }
            if (element.isJsonArray) {
                for (child in element.asJsonArray) {
                    if (child == null || child.isJsonNull || !child.isJsonPrimitive) {
                        continue
                    }
                    values.add(child.asString)
                }
            }
            return values
        }

        private fun getString(obj: JsonObject, key: String): String? {
            return DlcDcConfigIO.getStringIgnoreCase(obj, key)
        }

        private fun getBoolean(obj: JsonObject, key: String, fallback: Boolean): Boolean {
            return DlcDcConfigIO.getBooleanIgnoreCase(obj, key, fallback)
        }

        /**
         * Comparison is trimmed and case-insensitive, and unknown or missing values become
         * "universal". Example: " Server " gives "server".
         */
        private fun normalizePlatform(value: String?): String {
            if (value == null) {
                return "universal"
            }
            val normalized = value.trim().lowercase(Locale.ROOT)
            return when (normalized) {
                "client", "server", "universal" -> normalized
                else -> "universal"
            }
        }
    }
}
