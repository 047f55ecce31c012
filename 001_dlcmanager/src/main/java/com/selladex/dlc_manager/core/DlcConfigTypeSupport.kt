/*
 * Builds fixed backup locations for config targets under the first DLC root, or under the game
 * directory when there are no roots, and checks whether a backup exists. Each backup name joins a
 * SHA-1 hex digest of the normalized absolute target path with a sanitized file name, so targets
 * with the same leaf name do not collide. A sibling marker ending in .missing also counts as a
 * backup. The item check needs both an UNKNOWN type and the item's config flag.
 */
package com.selladex.dlc_manager.core

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

object DlcConfigTypeSupport {
    private val dlcRoots: List<Path>
        get() = DlcConfig.getDlcRoots()

    @JvmStatic
    fun isConfigType(item: DlcItem?): Boolean {
        return item != null && item.type == DlcType.UNKNOWN && item.isConfigType
    }

    @JvmStatic
    fun backupRoot(): Path {
        val roots = dlcRoots
        val base = if (roots.isNotEmpty()) roots[0] else gameDir()
        // When the temp-path resolver yields null, the backup root falls back to
        // base/tmp/config_backup.
        return DlcTmpPaths.resolve(base, "config_backup")
            ?: base.resolve("tmp").resolve("config_backup")
    }

    @JvmStatic
    fun backupRootForItem(itemId: String?): Path {
        // Null and blank ids share the same unknown folder.
        val key = if (itemId.isNullOrBlank()) "unknown" else sanitizeFilePart(itemId)
        return backupRoot().resolve(key)
    }

    @JvmStatic
    fun backupPathForItemTarget(itemId: String?, target: Path): Path {
        // Normalizing before hashing gives equivalent spellings one backup, e.g.
        // /g/cfg/../cfg/a.json and /g/cfg/a.json.
        val normalized = target.toAbsolutePath().normalize()
        val digest = sha1(normalized.toString())
        // A root path has no file name, so the leaf becomes root.
        val leaf = normalized.fileName?.let { sanitizeFilePart(it.toString()) } ?: "root"
        return backupRootForItem(itemId).resolve("${digest}_${leaf}.bak")
    }

    @JvmStatic
    fun backupPathForTarget(target: Path): Path {
        val normalized = target.toAbsolutePath().normalize()
        val digest = sha1(normalized.toString())
        val leaf = normalized.fileName?.let { sanitizeFilePart(it.toString()) } ?: "root"
        return backupRoot().resolve("${digest}_${leaf}.bak")
    }

    @JvmStatic
    fun missingMarkerPath(backupPath: Path): Path {
        // For example, abc_a.json.bak gets the marker abc_a.json.bak.missing in the same folder.
        return backupPath.resolveSibling("${backupPath.fileName}.missing")
    }

    @JvmStatic
    fun hasBackupForItemTarget(itemId: String?, target: Path): Boolean {
        val backup = backupPathForItemTarget(itemId, target)
        return Files.exists(backup) || Files.exists(missingMarkerPath(backup))
    }

    @JvmStatic
    fun hasBackupForTarget(target: Path): Boolean {
        val backup = backupPathForTarget(target)
        return Files.exists(backup) || Files.exists(missingMarkerPath(backup))
    }

    private fun sha1(value: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-1")
            val bytes = md.digest(value.toByteArray(StandardCharsets.UTF_8))
            HexFormat.of().formatHex(bytes)
        } catch (_: Exception) {
            // If SHA-1 is unavailable, the hex string of hashCode is used, which can start with a
            // minus sign.
            value.hashCode().toString(16)
        }
    }

    private fun sanitizeFilePart(raw: String): String {
        // Every character outside the allowed set becomes an underscore, e.g. my config!.json
        // turns into my_config_.json; only empty input yields target.
        val cleaned = raw.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return if (cleaned.isBlank()) "target" else cleaned
    }

    private fun gameDir(): Path {
        return DlcPaths.gameDir()
    }
}
