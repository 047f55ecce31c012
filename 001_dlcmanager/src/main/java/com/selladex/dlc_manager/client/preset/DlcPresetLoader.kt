/*
 * Scans each DLC root's "preset" folder for .dc files, parses each one into a DlcPresetEntry, and
 * returns the entries sorted by file name, ignoring case. loadAll walks the folders, and readEntry
 * pulls out language maps, relation lists, the alarm flag and an identifier. If a file still uses
 * the legacy layout, migrateIfNeeded rewrites it before the entry is built. Relation lists accept
 * strings, arrays or objects, and merge the new and legacy keys in order without duplicates. Every
 * entry starts with status OFF.
 */
package com.selladex.dlc_manager.client.preset

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

object DlcPresetLoader {
    @JvmStatic
    fun loadAll(): List<DlcPresetEntry> = loadAll(getDlcRoots())

    @JvmStatic
    fun loadAll(roots: List<Path>?): List<DlcPresetEntry> {
        val entries = ArrayList<DlcPresetEntry>()
        // Null or empty roots give an empty list rather than an error.
        if (roots == null || roots.isEmpty()) {
            return entries
        }
        // A repeated root is skipped so the same preset folder is not walked twice, which would
        // add each of its entries twice.
        val seen = HashSet<Path>()
        for (root in roots) {
            if (seen.contains(root)) continue
            seen.add(root)
            // ensurePresetRoot may create the folder as a side effect, and the isDirectory check
            // then skips roots where creation failed or where "preset" is a plain file.
            val presetRoot = ensurePresetRoot(root) ?: continue
            if (!Files.isDirectory(presetRoot)) continue
            // An IOException or UncheckedIOException stops the walk of this root, keeps the
            // entries already collected, and moves on to the next root.
            try {
                // Files.walk recurses, so presets nested at any depth are picked up; use closes
                // the stream.
                Files.walk(presetRoot).use { stream ->
                    stream.filter { p ->
                        val name = p.fileName
                        // A path with no file name, such as a filesystem root, is rejected before
                        // isDc sees it.
                        name != null && DlcDcConfigIO.isDc(p)
                    }.forEach { p ->
                        readEntry(p)?.let { entries.add(it) }
                    }
                }
            } catch (_: IOException) {
            } catch (_: UncheckedIOException) {
            }
        }
        // Only the stripped file name is compared, ignoring case, so "beta" sorts after "Alpha";
        // null names compare as empty strings.
        entries.sortWith { a, b -> a.fileName.orEmpty().compareTo(b.fileName.orEmpty(), ignoreCase = true) }
        return entries
    }

    @JvmStatic
    fun ensurePresetRoot(dlcRoot: Path?): Path? {
        // A null root gives null. Otherwise <root>/preset is returned whether or not creating it
        // worked, so callers must check that it exists.
        val root = dlcRoot ?: return null
        val presetRoot = root.resolve("preset")
        if (!Files.exists(presetRoot)) {
            try {
                Files.createDirectories(presetRoot)
            } catch (_: IOException) {
            }
        }
        return presetRoot
    }

    private fun readEntry(path: Path): DlcPresetEntry? {
        // Returns null only when the file cannot be read as JSON. Any migration writes the file,
        // but the entry is built from the values parsed before that write.
        val obj = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return null
        val basic = DlcDcConfigIO.getObjectIgnoreCase(obj, "basic")
        val displayName = readLangMap(DlcDcConfigIO.getObjectIgnoreCase(obj, "DisplayName"))
        val tip = readLangMap(DlcDcConfigIO.getObjectIgnoreCase(obj, "tip"))
        // "dependencies" is read before the legacy "enable" key, so its names come first in the
        // merged list.
        val enable = readRelationList(
            DlcDcConfigIO.getIgnoreCase(obj, "dependencies"),
            DlcDcConfigIO.getIgnoreCase(obj, "enable")
        )
        val conflicts = readRelationList(DlcDcConfigIO.getIgnoreCase(obj, "conflicts"), null)
        // An alarm inside "basic" wins; the root-level alarm is used only when basic has none, and
        // the default is false.
        val alarm = DlcDcConfigIO.getBooleanIgnoreCase(basic, "alarm")
            ?: DlcDcConfigIO.getBooleanIgnoreCase(obj, "alarm", false)
        // The file name without ".dc" is stored on the entry and is the last fallback for the
        // identifier.
        val fileName = stripExtension(path.fileName.toString())
        val id = readIdentifier(basic, obj, fileName)
        migrateIfNeeded(path, obj, id, alarm, enable, conflicts)
        return DlcPresetEntry(id, fileName, path, displayName, tip, enable, conflicts, alarm, DlcPresetStatus.OFF)
    }

    private fun readLangMap(obj: JsonObject?): Map<String, String> {
        if (obj == null || obj.isJsonNull) return emptyMap()
        // Keys go through normalizeLangKey; if two keys normalize to the same value, the later one
        // in iteration order overwrites the earlier.
        val map = HashMap<String, String>()
        for (entry in obj.entrySet()) {
            val value = entry.value
            if (value == null || value.isJsonNull) continue
            try {
                // asString throws for objects and arrays, and the catch below drops only that
                // entry rather than the whole map.
                val text = value.asString ?: continue
                val key = DlcDcConfigIO.normalizeLangKey(entry.key) ?: continue
                map[key] = text
            } catch (_: Exception) {
            }
        }
        return map
    }

    private fun readRelationList(primary: JsonElement?, legacy: JsonElement?): List<String> {
        // LinkedHashSet keeps first-seen order and drops duplicates, e.g. primary ["a","b"] and
        // legacy "b,c" give [a, b, c].
        val result = LinkedHashSet<String>()
        collectRelationNames(primary, result)
        collectRelationNames(legacy, result)
        return ArrayList(result)
    }

    private fun collectRelationNames(element: JsonElement?, result: MutableSet<String>) {
        if (element == null || element.isJsonNull) return
        // Numbers and booleans are taken in their string form and split like text.
        if (element.isJsonPrimitive) {
            addSplitNames(element.asString, result)
            return
        }
        if (element.isJsonArray) {
            for (child in element.asJsonArray) {
                collectRelationNames(child, result)
            }
            return
        }
        // An object with a non-blank "identifier" counts as that one name. Otherwise each value is
        // recursed, and a key is added itself when its value adds no new name: {"foo":{}} adds
        // "foo", while {"foo":"bar"} adds "bar".
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            val identifier = DlcDcConfigIO.getStringIgnoreCase(obj, "identifier")
            if (!identifier.isNullOrBlank()) {
                result.add(identifier.trim())
                return
            }
            for ((key, value) in obj.entrySet()) {
                val before = result.size
                collectRelationNames(value, result)
                if (result.size == before && key.isNotBlank()) {
                    result.add(key.trim())
                }
            }
        }
    }

    private fun addSplitNames(value: String?, result: MutableSet<String>) {
        if (value.isNullOrBlank()) return
        // Newlines, carriage returns and commas all separate names, so "a, b\nc" gives a, b and c.
        for (part in value.split(Regex("[\\n\\r,]+"))) {
            val trimmed = part.trim()
            if (trimmed.isNotEmpty()) {
                result.add(trimmed)
            }
        }
    }

    private fun readIdentifier(basic: JsonObject?, obj: JsonObject, fallback: String): String {
        // The order is basic.identifier, then the root-level identifier, then the file name;
        // values blank after trimming fall through.
        val identifier = DlcDcConfigIO.getStringIgnoreCase(basic, "identifier")?.trim()
        if (!identifier.isNullOrEmpty()) return identifier
        val legacyIdentifier = DlcDcConfigIO.getStringIgnoreCase(obj, "identifier")?.trim()
        if (!legacyIdentifier.isNullOrEmpty()) return legacyIdentifier
        return fallback
    }

    // Rewrites legacy preset files into the basic/dependencies/conflicts layout.
    private fun migrateIfNeeded(
        path: Path,
        obj: JsonObject,
        identifier: String,
        alarm: Boolean,
        enable: List<String>,
        conflicts: List<String>
    ) {
        val basic = DlcDcConfigIO.getObjectIgnoreCase(obj, "basic")
        val hasMissingIdentifier = DlcDcConfigIO.getStringIgnoreCase(basic, "identifier").isNullOrBlank()
        val hasRootIdentifier = DlcDcConfigIO.hasIgnoreCase(obj, "identifier")
        val hasRootAlarm = DlcDcConfigIO.hasIgnoreCase(obj, "alarm")
        val hasLegacyEnable = DlcDcConfigIO.hasIgnoreCase(obj, "enable")
        val conflictsElement = DlcDcConfigIO.getIgnoreCase(obj, "conflicts")
        // Conflicts stored as a string or an array count as legacy; only the object form is
        // current.
        val hasLegacyConflicts = conflictsElement != null && !conflictsElement.isJsonObject
        // A file already in the new layout is left untouched, so a normal load does not rewrite
        // it.
        if (!hasMissingIdentifier && !hasRootIdentifier && !hasRootAlarm && !hasLegacyEnable && !hasLegacyConflicts) {
            return
        }
        val migrated = JsonObject()
        val migratedBasic = JsonObject()
        // The resolved identifier and alarm are used, so root-level values move into basic. Other
        // basic keys are copied after them, while their original identifier and alarm keys are
        // dropped.
        migratedBasic.addProperty("identifier", identifier)
        migratedBasic.addProperty("alarm", alarm)
        if (basic != null) {
            for ((key, value) in basic.entrySet()) {
                if (key.equals("identifier", ignoreCase = true) || key.equals("alarm", ignoreCase = true)) {
                    continue
                }
                migratedBasic.add(key, value)
            }
        }
        migrated.add("basic", migratedBasic)
        // Dependencies now hold the merged names from both "dependencies" and the legacy "enable".
        migrated.add("dependencies", relationObject(enable))
        migrated.add("conflicts", relationObject(conflicts))
        // Other top-level keys such as DisplayName and tip are copied unchanged; the identity and
        // relation keys were rebuilt above.
        for ((key, value) in obj.entrySet()) {
            if (key.equals("basic", ignoreCase = true)
                || key.equals("identifier", ignoreCase = true)
                || key.equals("alarm", ignoreCase = true)
                || key.equals("enable", ignoreCase = true)
                || key.equals("dependencies", ignoreCase = true)
                || key.equals("conflicts", ignoreCase = true)
            ) {
                continue
            }
            migrated.add(key, value)
        }
        DlcDcConfigIO.write(path, migrated, DlcDcConfigIO.Layout.GENERIC)
    }

    private fun relationObject(values: List<String>): JsonObject {
        // Each name becomes a key that maps to itself, e.g. ["x"] gives {"x":"x"}, and names equal
        // after trimming collapse to one.
        val out = JsonObject()
        for (value in values) {
            if (value.isNotBlank()) {
                out.add(value.trim(), JsonPrimitive(value.trim()))
            }
        }
        return out
    }

    private fun stripExtension(name: String?): String {
        if (name == null) return ""
        // The suffix check ignores case, so "Pack.DC" becomes "Pack"; other names are returned as
        // given.
        return if (name.lowercase(Locale.ROOT).endsWith(".dc")) {
            name.substring(0, name.length - 3)
        } else {
            name
        }
    }

    private fun getDlcRoots(): List<Path> {
        return DlcConfig.getDlcRoots()
    }
}
