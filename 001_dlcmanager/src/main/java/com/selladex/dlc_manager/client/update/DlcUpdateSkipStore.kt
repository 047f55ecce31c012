/*
 * Keeps named JSON sections, one per update kind, in a single store file in the config directory's
 * dlc_manager folder. Every read and write holds the same lock and re-reads the whole file, so
 * writing one section keeps the others. Sections are deep-copied both in and out, so callers never
 * hold the stored objects.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path

object DlcUpdateSkipStore {
    const val SECTION_SELF_UPDATE: String = "self_update"
    const val SECTION_HOT_UPDATE: String = "hot_update"
    const val SECTION_PACK_UPDATE: String = "pack_update"

    private const val STORE_BASENAME: String = "update_skip"
    private val lock = Any()

    @JvmStatic
    fun readSection(sectionKey: String?): JsonObject? {
        synchronized(lock) {
            val root: JsonObject = readStoreLocked()
            if (sectionKey == null || !root.has(sectionKey) || !root[sectionKey].isJsonObject) {
                return null
            }
            return root.getAsJsonObject(sectionKey).deepCopy()
        }
    }

    @JvmStatic
    fun writeSection(sectionKey: String?, section: JsonObject?) {
        if (sectionKey == null) return
        synchronized(lock) {
            val root: JsonObject = readStoreLocked()
            // An empty object counts as no section, so writing {} deletes the key instead of
            // storing it.
            if (section == null || section.entrySet().isEmpty()) {
                root.remove(sectionKey)
            } else {
                root.add(sectionKey, section.deepCopy())
            }
            writeStoreLocked(root)
        }
    }

    @JvmStatic
    fun removeSection(sectionKey: String?) {
        writeSection(sectionKey, null)
    }

    private fun readStoreLocked(): JsonObject {
        val storePath: Path? = resolveStorePath(STORE_BASENAME)
        // A path that cannot be resolved, a missing file or a null read all give an empty root.
        val root: JsonObject? = if (storePath != null && Files.exists(storePath)) {
            DlcDcConfigIO.read(storePath, DlcDcConfigIO.Layout.GENERIC)
        } else {
            null
        }
        return root ?: JsonObject()
    }

    private fun writeStoreLocked(root: JsonObject?) {
        // When no path can be resolved, the write is dropped without notice.
        val storePath: Path = resolveStorePath(STORE_BASENAME) ?: return
        val obj: JsonObject = root ?: JsonObject()
        DlcDcConfigIO.write(storePath, obj, DlcDcConfigIO.Layout.GENERIC)
    }

    private fun resolveStorePath(baseName: String): Path? {
        val dir: Path = CrossPlatformRuntime.configDir().resolve("dlc_manager")
        return DlcDcConfigIO.toDcPath(dir.resolve(baseName))
    }
}
