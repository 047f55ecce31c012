/*
 * Builds paths under the tmp and legacy update_tmp directories of a given base, returning null
 * whenever the base is null.
 */
package com.selladex.dlc_manager.core

import java.nio.file.Path
import kotlin.jvm.JvmStatic

object DlcTmpPaths {
    const val TMP_DIR = "tmp"
    const val LEGACY_TMP_DIR = "update_tmp"

    @JvmStatic
    fun root(base: Path?): Path? {
        if (base == null) return null
        return base.toAbsolutePath().normalize().resolve(TMP_DIR)
    }

    @JvmStatic
    fun legacyRoot(base: Path?): Path? {
        if (base == null) return null
        return base.toAbsolutePath().normalize().resolve(LEGACY_TMP_DIR)
    }

    @JvmStatic
    fun resolve(base: Path?, first: String?, vararg more: String): Path? {
        var path = root(base)
        if (path == null) return null
        if (first != null && first.isNotBlank()) {
            path = path.resolve(first)
        }
        for (part in more) {
            if (!part.isBlank()) {
                path = path!!.resolve(part)
            }
        }
        return path
    }
}
