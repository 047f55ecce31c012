/*
 * Records one DLC pack operation so it can be saved to disk and read back: its status, identifier,
 * staging id, the relative paths it moved and wrote, the DLC and preset ids it enabled or
 * disabled, and a replacement flag. The constructor and the add methods pass every entry through
 * the same helpers. Paths go through DlcPackMeta.normalizeRelativePath, ids are trimmed, and blank
 * or repeated entries are dropped, so each list keeps first-insertion order without repeats. save
 * turns the state into a JSON object written by DlcPackDcFiles.writeAtomic. load reads the same
 * keys back through DlcDcConfigIO, ignoring key case, and rebuilds the object through the
 * constructor.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

class DlcPackTransaction @JvmOverloads constructor(
    @JvmField var status: Status,
    @JvmField var identifier: String,
    @JvmField var stagingId: String,
    movedPaths: Collection<String?>?,
    writtenPaths: Collection<String?>?,
    enabledDlc: Collection<String?>? = emptyList(),
    disabledDlc: Collection<String?>? = emptyList(),
    enabledPresets: Collection<String?>? = emptyList(),
    disabledPresets: Collection<String?>? = emptyList(),
    @JvmField var replacement: Boolean = false
) {

    /**
     * save stores the name in lowercase, e.g. ROLLED_BACK becomes "rolled_back", and parseStatus
     * matches it back regardless of case.
     */
    enum class Status {
        RUNNING,
        CANCELLED,
        COMMITTED,
        ROLLED_BACK
    }

    @JvmField
    val movedPaths: MutableList<String> = ArrayList<String>()

    @JvmField
    val writtenPaths: MutableList<String> = ArrayList<String>()

    @JvmField
    val enabledDlc: MutableList<String> = ArrayList<String>()

    @JvmField
    val disabledDlc: MutableList<String> = ArrayList<String>()

    @JvmField
    val enabledPresets: MutableList<String> = ArrayList<String>()

    @JvmField
    val disabledPresets: MutableList<String> = ArrayList<String>()

    /**
     * Runs after the list properties above are initialized, so the targets already exist when the
     * constructor arguments are copied in.
     */
    init {
        addAll(this.movedPaths, movedPaths)
        addAll(this.writtenPaths, writtenPaths)
        addAllTokens(this.enabledDlc, enabledDlc)
        addAllTokens(this.disabledDlc, disabledDlc)
        addAllTokens(this.enabledPresets, enabledPresets)
        addAllTokens(this.disabledPresets, disabledPresets)
    }

    /**
     * A path for which normalizeRelativePath returns null is ignored without any signal to the
     * caller.
     */
    fun addMovedPath(path: String?) {
        addPath(movedPaths, path)
    }

    fun addWrittenPath(path: String?) {
        addPath(writtenPaths, path)
    }

    fun addEnabledDlc(id: String?) {
        addToken(enabledDlc, id)
    }

    fun addDisabledDlc(id: String?) {
        addToken(disabledDlc, id)
    }

    fun addEnabledPreset(id: String?) {
        addToken(enabledPresets, id)
    }

    fun addDisabledPreset(id: String?) {
        addToken(disabledPresets, id)
    }

    /**
     * Returns false without writing when path is null, and otherwise returns whatever writeAtomic
     * reports. The keys written here are the ones load looks up.
     */
    fun save(path: Path?): Boolean {
        if (path == null) {
            return false
        }
        val obj = JsonObject()
        obj.addProperty("status", status.name.lowercase(Locale.ROOT))
        obj.addProperty("identifier", identifier)
        obj.addProperty("staging", stagingId)
        obj.add("moved", toArray(movedPaths))
        obj.add("written", toArray(writtenPaths))
        obj.add("enabled_dlc", toArray(enabledDlc))
        obj.add("disabled_dlc", toArray(disabledDlc))
        obj.add("enabled_presets", toArray(enabledPresets))
        obj.add("disabled_presets", toArray(disabledPresets))
        obj.addProperty("replacement", replacement)
        return DlcPackDcFiles.writeAtomic(path, obj)
    }

    companion object {
        @JvmStatic
        fun running(identifier: String, stagingId: String): DlcPackTransaction {
            // Starts with empty lists and replacement false, because the remaining constructor
            // defaults apply.
            return DlcPackTransaction(Status.RUNNING, identifier, stagingId, emptyList(), emptyList())
        }

        /**
         * Returns null when the path is null or missing, the file cannot be read, the status is
         * unknown, or the identifier fails isValidIdentifier. A missing "staging" becomes an empty
         * string, missing arrays become empty lists, and a missing "replacement" becomes false.
         */
        @JvmStatic
        fun load(path: Path?): DlcPackTransaction? {
            if (path == null || !Files.exists(path)) {
                return null
            }
            val obj = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return null
            val status = parseStatus(DlcDcConfigIO.getStringIgnoreCase(obj, "status"))
            val identifier = DlcDcConfigIO.getStringIgnoreCase(obj, "identifier")?.trim()
            val staging = DlcDcConfigIO.getStringIgnoreCase(obj, "staging")?.trim() ?: ""
            if (status == null || !DlcPackMetadata.isValidIdentifier(identifier)) {
                return null
            }
            return DlcPackTransaction(
                status,
                identifier!!,
                staging,
                readArray(DlcDcConfigIO.getArrayIgnoreCase(obj, "moved")),
                readArray(DlcDcConfigIO.getArrayIgnoreCase(obj, "written")),
                readTokenArray(DlcDcConfigIO.getArrayIgnoreCase(obj, "enabled_dlc")),
                readTokenArray(DlcDcConfigIO.getArrayIgnoreCase(obj, "disabled_dlc")),
                readTokenArray(DlcDcConfigIO.getArrayIgnoreCase(obj, "enabled_presets")),
                readTokenArray(DlcDcConfigIO.getArrayIgnoreCase(obj, "disabled_presets")),
                getBoolean(obj, "replacement")
            )
        }

        /**
         * The input is trimmed and compared ignoring case, e.g. " Committed " gives COMMITTED. A
         * blank or unrecognized value gives null, which makes load reject the file.
         */
        @JvmStatic
        fun parseStatus(value: String?): Status? {
            if (value == null || value.isBlank()) {
                return null
            }
            for (status in Status.entries) {
                if (status.name.equals(value.trim(), ignoreCase = true)) {
                    return status
                }
            }
            return null
        }

        private fun addAll(target: MutableList<String>, paths: Collection<String?>?) {
            if (paths == null) {
                return
            }
            for (path: String? in paths) {
                addPath(target, path)
            }
        }

        private fun addAllTokens(target: MutableList<String>, tokens: Collection<String?>?) {
            if (tokens == null) {
                return
            }
            for (token: String? in tokens) {
                addToken(target, token)
            }
        }

        /**
         * Duplicates are checked after normalization, using a linear contains scan on each add.
         */
        private fun addPath(target: MutableList<String>, path: String?) {
            val normalized = DlcPackMeta.normalizeRelativePath(path) ?: return
            if (!target.contains(normalized)) {
                target.add(normalized)
            }
        }

        /**
         * Stores the trimmed form, e.g. "  dlc_a " becomes "dlc_a". The comparison is
         * case-sensitive, so "A" and "a" are both kept.
         */
        private fun addToken(target: MutableList<String>, token: String?) {
            val value = token?.trim()
            if (!value.isNullOrBlank() && !target.contains(value)) {
                target.add(value)
            }
        }

        private fun toArray(values: List<String>): JsonArray {
            val array = JsonArray()
            for (value: String in values) {
                array.add(value)
            }
            return array
        }

        /**
         * Objects, arrays and JSON null elements are skipped. This method does not remove
         * duplicates, because the constructor's addAll does that when the list is passed in.
         */
        private fun readArray(array: JsonArray?): List<String> {
            if (array == null) {
                return emptyList()
            }
            val out: MutableList<String> = ArrayList<String>()
            for (element in array) {
                if (element == null || !element.isJsonPrimitive) {
                    continue
                }
                val normalized = DlcPackMeta.normalizeRelativePath(element.asString)
                if (normalized != null) {
                    out.add(normalized)
                }
            }
            return out
        }

        /**
         * Removes duplicates itself, and an element whose asString throws is treated as absent
         * rather than failing the whole load.
         */
        private fun readTokenArray(array: JsonArray?): List<String> {
            if (array == null) {
                return emptyList()
            }
            val out = ArrayList<String>()
            for (element in array) {
                if (element == null || !element.isJsonPrimitive) {
                    continue
                }
                val value = try {
                    element.asString?.trim()
                } catch (e: Exception) {
                    null
                }
                if (!value.isNullOrBlank() && !out.contains(value)) {
                    out.add(value)
                }
            }
            return out
        }

        /**
         * A missing key, a non-primitive value, or a primitive that Gson cannot convert all yield
         * false rather than an error.
         */
        private fun getBoolean(obj: JsonObject, key: String): Boolean {
            val value = DlcDcConfigIO.getIgnoreCase(obj, key)
            return value != null && value.isJsonPrimitive && try {
                value.asBoolean
            } catch (e: Exception) {
                false
            }
        }
    }
}
