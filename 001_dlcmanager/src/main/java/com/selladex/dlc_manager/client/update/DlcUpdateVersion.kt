/*
 * Holds the installed base and DLC version strings plus rollback and changelog markers, persisted
 * under the DLC root's info folder. load starts from the default version, creates the file on
 * first use and reads keys case-insensitively. save writes the default for a blank version and
 * leaves out optional keys that are empty. The modpack accessors go to DlcConfig and are not
 * stored in this file.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class DlcUpdateVersion {
    var base: String? = null
    var dlc: String? = null

    var rollbackFrom: String? = null

    var changelogShown: String? = null
    fun getModpack(): String? {
        return DlcConfig.getModpack()
    }

    fun setModpack(value: String?) {
        DlcConfig.setModpack(value)
    }
    fun save(dlcRoot: Path?) {
        if (dlcRoot == null) return
        val path: Path = resolveVersionPath(dlcRoot)
        // An IOException from creating the folder or from writing is caught and not reported to
        // the caller.
        try {
            Files.createDirectories(path.parent)
            val obj = JsonObject()
            obj.addProperty("base", if (base.isNullOrBlank()) DEFAULT_VERSION else base)
            obj.addProperty("dlc", if (dlc.isNullOrBlank()) DEFAULT_VERSION else dlc)
            if (!rollbackFrom.isNullOrBlank()) {
                obj.addProperty("rollback_from", rollbackFrom)
            }
            if (!changelogShown.isNullOrBlank()) {
                obj.addProperty("changelog_shown", changelogShown)
            }
            DlcDcConfigIO.write(path, obj, DlcDcConfigIO.Layout.GENERIC)
        } catch (e: IOException) {
        }
    }

    companion object {
        private const val DEFAULT_VERSION = "1.0.0"

        @JvmStatic
        fun load(dlcRoot: Path?): DlcUpdateVersion {
            val version = DlcUpdateVersion()
            version.base = DEFAULT_VERSION
            version.dlc = DEFAULT_VERSION
            if (dlcRoot == null) return version
            val path: Path = resolveVersionPath(dlcRoot)
            if (!Files.exists(path)) {
                // The first load on a root writes a file holding the defaults, so later loads find
                // it.
                version.save(dlcRoot)
                return version
            }
            try {
                val obj: JsonObject? = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC)
                if (obj == null) {
                    return version
                }
                version.base = DlcDcConfigIO.getStringIgnoreCase(obj, "base")
                version.dlc = DlcDcConfigIO.getStringIgnoreCase(obj, "dlc")
                // The snake_case key is tried first, and the camelCase spelling is used only when
                // that value is null or blank.
                var rollback = DlcDcConfigIO.getStringIgnoreCase(obj, "rollback_from")
                if (rollback.isNullOrBlank()) {
                    rollback = DlcDcConfigIO.getStringIgnoreCase(obj, "rollbackFrom")
                }
                version.rollbackFrom = rollback
                var changelog = DlcDcConfigIO.getStringIgnoreCase(obj, "changelog_shown")
                if (changelog.isNullOrBlank()) {
                    changelog = DlcDcConfigIO.getStringIgnoreCase(obj, "changelogShown")
                }
                version.changelogShown = changelog
            } catch (ignored: Exception) {
            }
            // A base or dlc left null or blank falls back to 1.0.0 here, whether the key was
            // missing or the read threw partway. For example, a dlc value of "  " loads as 1.0.0.
            if (version.base.isNullOrBlank()) {
                version.base = DEFAULT_VERSION
            }
            if (version.dlc.isNullOrBlank()) {
                version.dlc = DEFAULT_VERSION
            }
            return version
        }

        // Falls back to the plain "version.dc" file when no .dc path can be derived.
        private fun resolveVersionPath(dlcRoot: Path): Path {
            val infoDir: Path = dlcRoot.resolve("info")
            return DlcDcConfigIO.toDcPath(infoDir.resolve("version")) ?: infoDir.resolve("version.dc")
        }
    }
}
