/*
 * Records the old and new DLC and base versions of one update, with its timestamp, hidden flag,
 * per-language changelog and two path lists, and round-trips them through a file written by
 * DlcDcConfigIO in the GENERIC layout. save writes null DLC versions and timestamp as empty
 * strings and leaves out blank base versions. load reads keys ignoring case and skips
 * non-primitive elements and blank changelog texts. Changelog keys pass through normalizeLangKey
 * in both setChangelog and load, so resolveChangelog can match a normalized language, then fall
 * back to en_us and then to the first stored entry.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class DlcUpdateMeta {
    var dlcOld: String? = null
    var dlcNew: String? = null
    var baseOld: String? = null
    var baseNew: String? = null
    var timestamp: String? = null
    var isHidden: Boolean = false
    /**
     * Keeps insertion order, so the last-resort fallback in resolveChangelog is the first entry
     * stored, and save writes the entries in that same order.
     */
    private val changelog: MutableMap<String, String> = LinkedHashMap()
    val restorePaths: MutableList<String> = ArrayList()
    val createdPaths: MutableList<String> = ArrayList()

    /**
     * Returns the live map, so entries a caller puts in directly skip the blank checks and key
     * normalization that setChangelog applies.
     */
    fun getChangelog(): MutableMap<String, String> = changelog

    /**
     * Replaces the contents rather than merging: the map is cleared first, so null input leaves it
     * empty. Entries with a blank key or text, or a key that normalizeLangKey maps to null, are
     * dropped, and if two keys normalize to the same value the later one wins.
     */
    fun setChangelog(values: Map<String, String>?) {
        changelog.clear()
        if (values == null) {
            return
        }
        for ((key, value) in values) {
            if (key.isNullOrBlank() || value.isNullOrBlank()) {
                continue
            }
            val langKey = DlcDcConfigIO.normalizeLangKey(key)
            if (langKey != null) {
                changelog[langKey] = value
            }
        }
    }

    /**
     * Example: with entries for de_de and en_us, a request for fr_fr returns the en_us text, while
     * with only de_de stored it returns the de_de text; an empty map gives "".
     */
    fun resolveChangelog(lang: String?): String {
        if (changelog.isEmpty()) {
            return ""
        }
        val langKey = DlcDcConfigIO.normalizeLangKey(lang)
        if (langKey != null && changelog.containsKey(langKey)) {
            return changelog[langKey].orEmpty()
        }
        if (changelog.containsKey("en_us")) {
            return changelog["en_us"].orEmpty()
        }
        return changelog.values.firstOrNull().orEmpty()
    }

    /**
     * A null path does nothing, and any IOException from creating the parent directories or
     * writing is caught here, so the caller gets no error back.
     */
    fun save(metaPath: Path?) {
        if (metaPath == null) {
            return
        }
        try {
            Files.createDirectories(metaPath.parent)
            val obj = JsonObject()
            // Null values become "", so the dlc_old, dlc_new and timestamp keys are present in
            // every written file.
            obj.addProperty("dlc_old", dlcOld?.let { it } ?: "")
            obj.addProperty("dlc_new", dlcNew?.let { it } ?: "")
            // The base versions are optional: when null or blank they are left out entirely
            // instead of being written as empty strings.
            if (!baseOld.isNullOrBlank()) {
                obj.addProperty("base_old", baseOld)
            }
            if (!baseNew.isNullOrBlank()) {
                obj.addProperty("base_new", baseNew)
            }
            obj.addProperty("timestamp", timestamp?.let { it } ?: "")
            obj.addProperty("hidden", isHidden)
            // The changelog object is omitted when the map is empty, while the restore and created
            // arrays are written even when empty.
            if (changelog.isNotEmpty()) {
                val logObj = JsonObject()
                for ((key, value) in changelog) {
                    logObj.addProperty(key, value)
                }
                obj.add("changelog", logObj)
            }
            val restore = JsonArray()
            for (path in restorePaths) {
                restore.add(path)
            }
            val created = JsonArray()
            for (path in createdPaths) {
                created.add(path)
            }
            obj.add("restore", restore)
            obj.add("created", created)
            DlcDcConfigIO.write(metaPath, obj, DlcDcConfigIO.Layout.GENERIC)
        } catch (ignored: IOException) {
        }
    }

    companion object {
        /**
         * Returns null when the path is null, the file is missing or the read yields null; fields
         * absent from the file stay null, false or empty.
         */
        @JvmStatic
        fun load(metaPath: Path?): DlcUpdateMeta? {
            if (metaPath == null || !Files.exists(metaPath)) {
                return null
            }
            val obj = DlcDcConfigIO.read(metaPath, DlcDcConfigIO.Layout.GENERIC) ?: return null

            val meta = DlcUpdateMeta()
            meta.dlcOld = DlcDcConfigIO.getStringIgnoreCase(obj, "dlc_old")
            meta.dlcNew = DlcDcConfigIO.getStringIgnoreCase(obj, "dlc_new")
            meta.baseOld = DlcDcConfigIO.getStringIgnoreCase(obj, "base_old")
            meta.baseNew = DlcDcConfigIO.getStringIgnoreCase(obj, "base_new")
            meta.timestamp = DlcDcConfigIO.getStringIgnoreCase(obj, "timestamp")
            meta.isHidden = DlcDcConfigIO.getBooleanIgnoreCase(obj, "hidden", false)
            val logObj = DlcDcConfigIO.getObjectIgnoreCase(obj, "changelog")
            if (logObj != null) {
                for ((key, value) in logObj.entrySet()) {
                    // JSON null, objects and arrays are skipped; number and boolean primitives are
                    // kept as their string form through asString.
                    if (value == null || !value.isJsonPrimitive) {
                        continue
                    }
                    val raw = value.asString
                    if (raw.isNullOrBlank()) {
                        continue
                    }
                    val langKey = DlcDcConfigIO.normalizeLangKey(key)
                    if (langKey != null) {
                        meta.changelog[langKey] = raw
                    }
                }
            }

            val restoreArray = DlcDcConfigIO.getArrayIgnoreCase(obj, "restore")
            if (restoreArray != null) {
                for (element in restoreArray) {
                    // Non-string primitives such as numbers are stored as their text, and JSON
                    // null or nested values are skipped.
                    if (element != null && element.isJsonPrimitive) {
                        meta.restorePaths.add(element.asString)
                    }
                }
            }
            val createdArray = DlcDcConfigIO.getArrayIgnoreCase(obj, "created")
            if (createdArray != null) {
                for (element in createdArray) {
                    if (element != null && element.isJsonPrimitive) {
                        meta.createdPaths.add(element.asString)
                    }
                }
            }

            return meta
        }
    }
}
