/*
 * Stores each preset's On, Part or Off status in a "state" .dc file under the config directory's
 * dlc_manager folder, with preset names as keys under "presets". loadPresetStatus reads that map
 * and savePresetStatus replaces it, while any other top-level keys in the file are kept.
 */
package com.selladex.dlc_manager.client.preset

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashMap

object DlcPresetStateStore {
    private const val STATE_BASE_NAME = "state"
    private const val PRESETS_KEY = "presets"

    @JvmStatic
    fun getStatePath(): Path? {
        val configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager")
        return DlcDcConfigIO.toDcPath(configDir.resolve(STATE_BASE_NAME))
    }

    @JvmStatic
    fun loadPresetStatus(): Map<String, DlcPresetStatus> {
        val result = LinkedHashMap<String, DlcPresetStatus>()
        val path = getStatePath()
        // A missing state file gives an empty map, not an error.
        if (path == null || !Files.exists(path)) {
            return result
        }
        val root = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return result
        val presets = DlcDcConfigIO.getObjectIgnoreCase(root, PRESETS_KEY) ?: return result
        for ((key, value) in presets.entrySet()) {
            if (key == null || value == null || value.isJsonNull) continue
            try {
                // Nested objects or arrays throw here and are skipped; unknown strings become OFF
                // through fromString.
                val raw = value.asString
                val status = DlcPresetStatus.fromString(raw)
                result[key] = status
            } catch (_: Exception) {
            }
        }
        return result
    }

    @JvmStatic
    fun savePresetStatus(statuses: Map<String, DlcPresetStatus>?) {
        val safeStatuses = statuses ?: emptyMap()
        val path = getStatePath() ?: return
        try {
            // If the folder cannot be created, the save is dropped without notice.
            Files.createDirectories(path.parent)
        } catch (_: IOException) {
            return
        }
        // The existing file is read first so its other top-level keys survive the rewrite.
        val root = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: JsonObject()
        val presets = JsonObject()
        for ((key, value) in safeStatuses) {
            // Blank keys and null statuses are skipped, and an empty map writes an empty "presets"
            // object, which clears all stored states.
            if (key.isBlank() || value == null) continue
            presets.addProperty(key, value.toConfigValue())
        }
        // Removing ignoring case first means an old "Presets" key is not left beside the new one.
        DlcDcConfigIO.removeIgnoreCase(root, PRESETS_KEY)
        root.add(PRESETS_KEY, presets)
        DlcDcConfigIO.write(path, root, DlcDcConfigIO.Layout.GENERIC)
    }
}
