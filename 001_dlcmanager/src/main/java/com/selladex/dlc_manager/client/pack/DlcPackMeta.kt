/*
 * Holds the record of one installed pack: its identifier, version, format, timestamp and the
 * relative paths it installed. load reads the record through DlcDcConfigIO with case-insensitive
 * keys and rejects it when the identifier or version fails DlcPackMetadata validation. save writes
 * the same "basic" and "installed" shape back through DlcPackDcFiles.writeAtomic.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPathUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.nio.file.Files
import java.nio.file.Path

class DlcPackMeta(
    @JvmField var identifier: String,
    @JvmField var version: String,
    @JvmField var format: String,
    @JvmField var timestamp: String,
    installedPaths: Collection<String>?
) {
    /**
     * This field is declared before the init block so the list exists when the constructor's paths
     * are added; swapping the two would make addInstalledPaths run on an uninitialized field.
     */
    @JvmField
    val installedPaths: MutableList<String> = ArrayList()

    init {
        addInstalledPaths(installedPaths)
    }

    fun addInstalledPath(path: String?) {
        // Paths that DlcPathUtil cannot normalize are ignored, and a path already present is not
        // added twice, so insertion order is kept without duplicates.
        val s = normalizeRelativePath(path) ?: return
        if (!installedPaths.contains(s)) {
            installedPaths.add(s)
        }
    }

    fun addInstalledPaths(paths: Collection<String>?) {
        paths?.forEach { addInstalledPath(it) }
    }

    fun save(path: Path?): Boolean {
        // A null path returns false without writing; otherwise the result is whatever the atomic
        // write reports.
        if (path == null) return false

        val obj = JsonObject()
        val basic = JsonObject()
        basic.addProperty("identifier", identifier)
        basic.addProperty("version", version)
        basic.addProperty("format", format)
        basic.addProperty("timestamp", timestamp)
        obj.add("basic", basic)

        val files = JsonArray()
        for (installed in installedPaths) {
            files.add(installed)
        }
        obj.add("installed", files)

        return DlcPackDcFiles.writeAtomic(path, obj)
    }

    companion object {

        @JvmStatic
        fun load(path: Path?): DlcPackMeta? {
            if (path == null || !Files.exists(path)) {
                return null
            }

            val obj = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return null
            val basic = DlcDcConfigIO.getObjectIgnoreCase(obj, "basic")

            val identifier = DlcDcConfigIO.getStringIgnoreCase(basic, "identifier")
                ?.trim()
            val version = DlcDcConfigIO.getStringIgnoreCase(basic, "version")
                ?.trim()

            if (
                !DlcPackMetadata.isValidIdentifier(identifier)
                || !DlcPackMetadata.isValidVersion(version)
            ) return null

            // Format and timestamp are optional and fall back to empty strings.
            val format = DlcDcConfigIO.getStringIgnoreCase(basic, "format")
                ?.trim()
                .orEmpty()
            val timestamp = DlcDcConfigIO.getStringIgnoreCase(basic, "timestamp")
                ?.trim()
                .orEmpty()
            val installed = ArrayList<String>()
            // Array elements that are not primitives are skipped; the constructor then normalizes
            // and deduplicates the list again.
            DlcDcConfigIO.getArrayIgnoreCase(obj, "installed")?.forEach { element ->
                if (element != null && element.isJsonPrimitive) {
                    val s = normalizeRelativePath(element.asString)
                    if (s != null) installed.add(s)
                }
            }

            // The non-null assertions depend on the validity checks above having rejected null
            // values.
            return DlcPackMeta(identifier!!, version!!, format, timestamp, installed)
        }

        @JvmStatic
        fun normalizeRelativePath(path: String?): String? {
            return DlcPathUtil.normalizeRelativePath(path)
        }
    }
}
